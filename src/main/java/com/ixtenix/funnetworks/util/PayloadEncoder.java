/*
 * Scrambles a string for transport. A random printable character is inserted at each configured
 * index, working from the last index to the first so earlier positions do not shift. The text is
 * then turned into ISO-8859-1 bytes, the byte order is reversed, the leading bytes are XORed with
 * the key, and the result is Base64-encoded URL-safe with no padding or line breaks. If any step
 * throws, the input string is returned unchanged.
 */
package com.ixtenix.funnetworks.util;

import android.util.Base64;

import java.util.Random;

/**
 * Obfuscates a payload: inserts filler characters, reverses and XORs the bytes, then Base64-encodes them.
 */
public final class PayloadEncoder {

    private static int[] insertIndices = {};

    private static int[] xorKey = { 
        0x00,
    };

    public static String encodePayload(String jsonPayloadString) {
        StringBuilder payload = new StringBuilder(jsonPayloadString);
        Random r = new Random();
        int charIncrement;
        for (int i = insertIndices.length - 1; i >= 0; i--) {
            // 33 + nextInt(94) gives 33 to 126, which is the printable ASCII range from '!' to
            // '~'.
            charIncrement = 33 + r.nextInt(94);
            // An index past the current length is skipped, and an index equal to the length
            // appends the character.
            if (insertIndices[i] <= payload.length()) {
                char inChar = (char) charIncrement;
                payload.insert(insertIndices[i], inChar);
            }
        }

        try {
            byte[] bytes = payload.toString().getBytes("ISO-8859-1");
            int temp;
            int i = 0;

            // Reverse bytes
            while (i < bytes.length / 2) {
                temp = bytes[i];
                bytes[i] = bytes[bytes.length - i - 1];
                bytes[bytes.length - i - 1] = (byte) temp;
                i++;
            }

            // XOR bytes
            i = 0;
            // Only the first min(byte count, key length) bytes are XORed. Because this runs after
            // the reversal, the key covers the end of the original text.
            while (i < bytes.length && i < xorKey.length) {
                bytes[i] = (byte) (bytes[i] ^ xorKey[i]);
                i++;
            }

            jsonPayloadString = Base64.encodeToString(bytes, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception ignore) {
        }

        return jsonPayloadString;
    }

}
