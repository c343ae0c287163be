package kr.co.sysavan.ssiap.tstore;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the T store payment parameters "k=v&k=v", in the order they were put. */
public class ParamsBuilder {
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public ParamsBuilder put(String key, String value) {
		// Putting a key again replaces its value but keeps its first position.
		mParams.put(key, value);
		return this;
	}

	public String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mParams.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			// Keys and values are written unencoded, and a null value prints as "null".
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
