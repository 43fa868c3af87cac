package com.elverel.model.healthdataservice;

import com.google.common.collect.Maps;
import com.elverel.healthdata.HealthDataException;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Attribute Converter class is responsible for converting attribute values to string pairs.
 * 
 */
public final class AttributeConverter implements IAttributeConverter {

	private Map<Class<?>, IAttributeConverter> m_dataConverter = Maps.newHashMap();

	private final Log m_logger = LogFactory.getLog(getClass());

	/**
	 * Creates a new instance
	 */
	public AttributeConverter() {
		m_dataConverter.put(Number.class, new ScalarAttributeConverter());
		m_dataConverter.put(String.class, new ScalarAttributeConverter());
		// Collections and maps get converters that call back into this instance, so nested values
		// are flattened recursively.
		m_dataConverter.put(AbstractCollection.class, new CollectionAttributeConverter(
				this));
		m_dataConverter.put(AbstractMap.class, new MapAttributeConverter(this));
	}

	/**
	 * Converts an attribute value to string value pairs.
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
	@Override
	public void convert(Map<String, String> data, String name, Object value) {
		// The lookup is by the runtime class of the value, so a null value fails here before any
		// converter is tried.
		IAttributeConverter converter = findConverter(value.getClass());
		// No converter was found on the value's class or any superclass; interfaces are not
		// searched, so a List that does not extend AbstractCollection is rejected.
		if (converter == null) {
			String errorMessage = String.format(
					"The AttributeConverter can not convert attribute value: %s"
							+ " since type: %s is unsupported", value.toString(), value
							.getClass().getName());
			m_logger.error(errorMessage);
			throw new HealthDataException(errorMessage);
		}

		converter.convert(data, name, value);
	}

	/**
	 * Returns the converter registered for the closest class in the superclass chain, or null if
	 * none matches up to Object.
	 */
	private IAttributeConverter findConverter(Class<?> classType) {
		IAttributeConverter converter = null;

		// Walk up the class hierarchy as an attribute of a super class might not
		// be explicitly registered
		// e.g. an attribute of value type HashMap might not be registered, but
		// AbstractMap will be
		Class<?> currClassType = classType;
		while (currClassType != null) {
			converter = m_dataConverter.get(currClassType);
			if (converter != null) {
				break;
			}
			currClassType = currClassType.getSuperclass();
		}

		return converter;
	}
}
