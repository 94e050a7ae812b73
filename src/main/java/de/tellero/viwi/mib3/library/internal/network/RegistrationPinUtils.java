/*
 * Derives an eight-character registration PIN from a TLS session's client and server write keys.
 * The keys are joined client first and hashed with SHA-256; the first eight digest bytes are kept,
 * and each of them picks one character of a 32-symbol alphabet by its low five bits.
 */
package de.tellero.viwi.mib3.library.internal.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class RegistrationPinUtils {

  private static final String HA_SHA256 = "SHA-256";
  private static final String ALPHABET_WITH_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234579";
  private static final int VERIFIC_VAL_LENGTH = 8;

  /**
   * Both keys must be non-empty; swapping their order changes the hash and therefore the PIN.
   */
  public static String computeRegistrationPin(final byte[] clientWriteKey, final byte[] serverWriteKey) {
    if (clientWriteKey == null || clientWriteKey.length == 0 || serverWriteKey == null || serverWriteKey.length == 0) {
      throw new IllegalArgumentException("ClientWriteKey or ServerWriteKey is null or empty");
    }

    byte[] gtwKey = computeSha256Hash(concatByteArrays(clientWriteKey, serverWriteKey));

    final byte[] verificationValue = new byte[VERIFIC_VAL_LENGTH];
    // Truncates the 32-byte digest to VERIFIC_VAL_LENGTH bytes, one per PIN character.
    System.arraycopy(gtwKey, 0, verificationValue, 0, VERIFIC_VAL_LENGTH);

    return mapVerificationValue(verificationValue);
  }

  private static byte[] concatTwoByteArrays(final byte[] array1, final byte[] array2) {
    if (array1 == null || array2 == null) {
      throw new IllegalArgumentException("First or/and second array is null!");
    }

    int size1 = array1.length;
    int size2 = array2.length;
    byte[] result = new byte[size1 + size2];
    System.arraycopy(array1, 0, result, 0, size1);
    System.arraycopy(array2, 0, result, size1, size2);

    return result;
  }

  private static byte[] concatByteArrays(final byte[]... byteArrays) {
    if (byteArrays == null) {
      throw new IllegalArgumentException("Byte array is null");
    }

    // Starts from an empty array and appends each argument in order, so (a, b) yields a's bytes
    // followed by b's; a null element throws.
    byte[] result = new byte[0];
    for (byte[] byteArr : byteArrays) {
      result = concatTwoByteArrays(result, byteArr);
    }

    return result;
  }

  private static byte[] computeSha256Hash(final byte[] byteArray) {
    if (byteArray == null || byteArray.length == 0) {
      throw new IllegalArgumentException("Array is null or empty");
    }

    byte[] result = null;
    try {
      MessageDigest digest = MessageDigest.getInstance(HA_SHA256);
      digest.update(byteArray);
      result = digest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return result;
  }

  private static String mapVerificationValue(final byte[] verificationValueArray) {
    if (verificationValueArray == null || verificationValueArray.length == 0) {
      throw new IllegalArgumentException("Byte array is null or empty");
    }

    StringBuilder result = new StringBuilder();
    for (byte element : verificationValueArray) {
      // The mask keeps bits 0 to 4, an index from 0 to 31 that matches the alphabet's 32
      // characters; for example, byte 0x05 gives 'F', and byte 0xFF (-1) gives index 31, the final
      // '9'.
      result.append(ALPHABET_WITH_NUMBERS.charAt(element & 0xFF & 0x1F));
    }

    return result.toString();
  }
}
