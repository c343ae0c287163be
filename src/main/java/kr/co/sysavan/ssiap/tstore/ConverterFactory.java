/*
 * Hands out Converter instances by ID from a read-only map built once at class load. Its one entry
 * maps JSON_SIMPLE to a single shared JsonConverter, so any other ID yields null.
 */
package kr.co.sysavan.ssiap.tstore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final public class ConverterFactory {
	public static final String JSON_SIMPLE = "json"; 
	private static final Map<String, Converter> converterMap;
	
	static {
		final Map<String, Converter> m = new HashMap<String, Converter>();
		m.put(JSON_SIMPLE, new JsonConverter());
		converterMap = Collections.unmodifiableMap(m);
	}
	
	public static Converter getConverter() {
		return getConverter(JSON_SIMPLE);
	}
	
	public static Converter getConverter(String converterID) {
		return converterMap.get(converterID);
	}
}
