/*
 * Builds a signature by joining a base string, key-sorted parameters and a system key, then
 * hashing the URL-encoded result with HashUtils.hash.
 */
package com.priratia.svwentrynaviapp.about.upload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SignUtils {

	// 按参数名排序后拼接 base、参数与 sysKey，URL 编码后计算签名
	public static String sign(String base, Map<String, String> params, String sysKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {

		List<Map.Entry<String, String>> infoIds = new LinkedList<Map.Entry<String, String>>(params.entrySet());
		// Natural String order of keys, so uppercase letters sort before lowercase ones; a null
		// key would throw during comparison.
		Collections.sort(infoIds, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				return ((Comparable<String>) ((Map.Entry<String, String>) (o1)).getKey())
						.compareTo(((Map.Entry<String, String>) (o2)).getKey());
			}

		});

		StringBuilder sb = new StringBuilder();
		sb.append(base).append("_");
		for (Map.Entry<String, String> entry : infoIds) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("_");
		}
		// For base "b", params {y=2, x=1} and sysKey "k", the string is "b_x=1_y=2_k".
		sb.append(sysKey);
		// The UTF-8 URL encoding keeps "_" but turns "=" into "%3D", so the hash input for the
		// example is "b_x%3D1_y%3D2_k".
		String baseStr = URLEncoder.encode(sb.toString(), "UTF-8");
		return HashUtils.hash(baseStr);
	}
}
