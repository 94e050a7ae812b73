/*
 * Keeps one shared Jackson ObjectMapper that reads and writes fields directly, skips unknown keys
 * and leaves out nulls, and turns objects into JSON strings with it. Code that reads JSON takes
 * the same mapper from objectMapper(), so reading and writing follow one configuration.
 */
package de.tellero.viwi.mib3.library.internal.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class JsonUtils {

	/**
	 * Fields are read and written directly, whatever their visibility, so message classes need no
	 * getters. Unknown keys from the MIB are skipped and null values are not written.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	/**
	 * Returns the shared instance itself, so any change a caller makes to it applies to every
	 * later read and write.
	 */
	public static ObjectMapper objectMapper() {
		return OBJECT_MAPPER;
	}

	/**
	 * Returns null when the object cannot be written.
	 */
	public static String toJson(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// The failure is logged and swallowed, so callers test the result for null rather than
			// catch an exception.
			L.e(e, "Could not write object as json");
			return null;
		}
	}
}
