package com.elverel.model.healthdataservice;

import java.util.Map;

/**
 * The Attribute Converter interface is responsible for converting attribute values to string
 * pairs.
 * 
 */
public interface IAttributeConverter {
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
	void convert(Map<String, String> data, String name, Object value);
}
