/*
 * Converts 16-bit values to and from two bytes, low byte first. For example, 0x1234 becomes {0x34,
 * 0x12}.
 */
package de.tellero.viwi.mib3.library.internal.proxy.channel;

class Utils {
	static byte[] getUInt16Bytes(int value) {
		return new byte[]{(byte) value, (byte) (value >> 8)};
	}

	static int getUInt16Value(byte[] portBytes) {
		return (portBytes[1] & 0xFF) << 8 | (portBytes[0] & 0xFF);
	}
}
