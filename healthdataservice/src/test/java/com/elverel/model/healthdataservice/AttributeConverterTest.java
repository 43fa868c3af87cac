/*
 * Checks how AttributeConverter turns a value into string entries of a map. Nested maps and
 * collections become dotted keys, with collection elements numbered from 1. A plain value keeps
 * its key, and an empty collection adds nothing. A value of a type it does not handle raises
 * HealthDataException naming that type and leaves the map unchanged.
 */
package com.elverel.model.healthdataservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.healthdata.HealthDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class AttributeConverterTest {

	private final AttributeConverter m_converter = new AttributeConverter();

	@Test
	void nestedCollectionsAndMapsAreFlattenedToDottedKeys() {
		Map<String, Object> usage = new LinkedHashMap<String, Object>();
		usage.put("used", 5L);
		usage.put("pools", new ArrayList<Object>(Arrays.asList("eden", new HashMap<String, Object>(
			Map.of("size", 7)))));
		// A TreeMap sorts the keys, so containsExactly checks an order: "heap.pools.1" comes
		// before "heap.used" because 'p' sorts before 'u'.
		Map<String, String> data = new TreeMap<String, String>();

		m_converter.convert(data, "heap", usage);
		m_converter.convert(data, "name", "memory");
		// The empty list adds no key, so only four entries are expected.
		m_converter.convert(data, "empty", new ArrayList<Object>());

		assertThat(data).containsExactly(Map.entry("heap.pools.1", "eden"),
										 Map.entry("heap.pools.2.size", "7"),
										 Map.entry("heap.used", "5"),
										 Map.entry("name", "memory"));
	}

	@Test
	void valueOfAnUnsupportedTypeIsRefused() {
		Map<String, String> data = new HashMap<String, String>();

		assertThatThrownBy(() -> m_converter.convert(data, "flag", Boolean.TRUE))
			.isInstanceOf(HealthDataException.class).hasMessageContaining("java.lang.Boolean");
		// Only classes are searched, so a list that does not extend AbstractCollection is refused.
		assertThatThrownBy(() -> m_converter.convert(data, "list", Collections.unmodifiableList(new ArrayList<Object>())))
			.isInstanceOf(HealthDataException.class);
		// Both refused calls wrote nothing, not even a partial entry.
		assertThat(data).isEmpty();
	}
}
