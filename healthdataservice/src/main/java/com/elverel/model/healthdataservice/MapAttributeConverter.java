/*
 * Flattens a map into the data dictionary by appending each key to the attribute name after a dot.
 * Each value is handed back to the shared AttributeConverter, so nested maps and collections
 * recurse. For example, name "mem" with {"used": 5} yields "mem.used" mapped to "5".
 */
package com.elverel.model.healthdataservice;

import java.util.AbstractMap;
import java.util.Map;

/**
 * The Map Attribute Converter converts a map to a string key-value representation.
 * 
 */
public final class MapAttributeConverter implements IAttributeConverter {

	private final AttributeConverter m_attributeConverter;

	public MapAttributeConverter(AttributeConverter attributeConverter) {
		m_attributeConverter = attributeConverter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void convert(Map<String, String> data, String name, Object value) {
		AbstractMap<String, Object> valueMap = (AbstractMap<String, Object>) value;
		for (String key : valueMap.keySet()) {
			String newName = String.format("%s.%s", name, key);
			Object newValue = valueMap.get(key);
			m_attributeConverter.convert(data, newName, newValue);
		}
	}
}
