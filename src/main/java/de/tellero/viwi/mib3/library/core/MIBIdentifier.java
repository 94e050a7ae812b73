/*
 * Builds the MIB identifier from a backend response by reading its first data element as JSON;
 * every other case yields null.
 */
package de.tellero.viwi.mib3.library.core;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;

public class MIBIdentifier extends XObject {

	public static MIBIdentifier fromResponseObject(ResponseObject responseObject) {
		if (responseObject.isSuccessful()) {
			String[] data = responseObject.getData();
			// Only data[0] is parsed. An empty data array gives null, and so does an error status,
			// after its code and message are logged.
			if (data.length >= 1) {
				try {
					return JsonUtils.objectMapper().readValue(data[0], MIBIdentifier.class);
				} catch (IOException e) {
					L.e(e, "Could not extract MIB identifier from backend response.");
					return null;
				}
			}
		} else {
			L.e("Received error response with code '%s'. Details: %s", responseObject.getErrorCode(), responseObject.getErrorMessage());
		}
		return null;
	}
}
