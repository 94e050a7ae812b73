/*
 * Computes a request signature. The entries of params are sorted by key and joined with prefix and
 * appKey using underscores. The whole string is then URL-encoded as UTF-8, and the encoded text is
 * passed to HashUtils.hash.
 */
package com.priratia.svwentrynaviapp.util;

import com.priratia.svwentrynaviapp.about.upload.HashUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RequestSigner {

	public static String sign(final String prefix, final Map<String, String> params, String appKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// 根据key进行排序

		List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(params.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
			// 升序排序

			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				// Case-sensitive ordering by char code, so "Z" sorts before "a".
				return o1.getKey().compareTo(o2.getKey());
			}

		});

		StringBuilder ret = new StringBuilder();
		ret.append(prefix).append('_');

		for (Map.Entry<String, String> entry : list)
			ret.append(entry.getKey()).append('=').append(entry.getValue()).append('_');

		ret.append(appKey);

		// The hash is taken over the encoded text, so '=' is hashed as %3D and a space as +.
		String s = URLEncoder.encode(ret.toString(), "UTF-8");

		return HashUtils.hash(s);
	}

}
