/*
 * Small shared helpers: closing a resource while ignoring close errors, and rendering bytes as
 * uppercase hexadecimal, two characters per byte.
 */
package de.tellero.viwi.mib3.library.internal.utils;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Closes without throwing exception
	 */
	public static void closeSilently(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
				;
			}
		}
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns the signed byte into 0 to 255; e.g. byte -1 gives 255, whose high and
			// low nibbles are both 15, so "FF".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Converts only the first length bytes; a length greater than the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String bytesToHex(byte[] bytes, int length) {
		char[] hexChars = new char[length * 2];
		int v;
		for (int j = 0; j < length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
}
