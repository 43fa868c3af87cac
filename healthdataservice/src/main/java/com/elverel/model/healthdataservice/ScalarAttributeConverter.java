package com.elverel.model.healthdataservice;

import java.util.Map;

/**
 * The Scalar / String Attribute Converter converts scalar / string values to a string
 * representation.
 * 
 */
public final class ScalarAttributeConverter implements IAttributeConverter {

	@Override
	public void convert(Map<String, String> data, String name, Object value) {
		// An existing entry with the same name is overwritten.
		data.put(name, convertObjectToString(value));
	}

	private static String convertObjectToString(Object obj) {
		// A null value is stored as the text "null".
		return obj == null ? "null" : obj.toString();
	}
}
