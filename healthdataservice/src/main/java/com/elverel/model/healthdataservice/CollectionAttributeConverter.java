package com.elverel.model.healthdataservice;

import java.util.AbstractCollection;
import java.util.Map;

/**
 * The Collection Attribute Converter converts a collection to a string key-value representation.
 * 
 */
public final class CollectionAttributeConverter implements IAttributeConverter {

	private final AttributeConverter m_attributeConverter;

	public CollectionAttributeConverter(AttributeConverter attributeConverter) {
		m_attributeConverter = attributeConverter;
	}

	/**
	 * Converts a collection instance to string value pairs.
	 * 
	 * @param data
	 *            The data dictionary that is populated upon conversion.
	 * @param name
	 *            The name of the attribute.
	 * @param value
	 *            The attribute value.
	 * @throws HealthDataException
	 *             When an error occurs during conversion
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void convert(Map<String, String> data, String name, Object value) {
		AbstractCollection values = (AbstractCollection) value;
		int index = 0;
		// Indices start at 1: a collection [a, b] under name "x" yields keys "x.1" and "x.2". An
		// empty collection adds no entries.
		for (Object newValue : values) {
			index++;
			String newName = String.format("%s.%d", name, index);
			// Each element goes back through the top-level converter, so nested collections and
			// maps produce keys such as "x.2.y".
			m_attributeConverter.convert(data, newName, newValue);
		}
	}
}
