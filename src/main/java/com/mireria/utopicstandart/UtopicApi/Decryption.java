/*
 * Turns a stored device key string into a 16-character key. Keys without "X" are copied as plain
 * text; keys containing "X" are decoded by XOR with a one-byte mask.
 */
package com.mireria.utopicstandart.UtopicApi;

public class Decryption {

    public static String decryptDeviceKey(String key) {
        String deviceKey = "";
        char[] keyCharArray = key.toCharArray();

        // Plain form copies characters 1 to 16 and skips character 0, so the key must be at least
        // 17 characters long.
        if (!key.contains("X")) {
            for (int index = 1; index < 16 + 1; index++)
                deviceKey += keyCharArray[index];
        }
        else {
            // Masked form reads a hex mask from characters 2 and 3 and eight hex bytes from
            // characters 4 to 19. For example, mask "0F" with byte "A5" gives 0xAA, output as
            // "AA". Shorter input throws ArrayIndexOutOfBoundsException, and non-hex input throws
            // NumberFormatException.
            final int KEY_DATA_LENGTH = 8;

            int[] encryptionKey = new int[KEY_DATA_LENGTH];
            int[] decryptedKey = new int[KEY_DATA_LENGTH];

            String encryptKeyHalf1 = String.valueOf(keyCharArray[2]) + String.valueOf(keyCharArray[3]);

            encryptionKey[0] = Integer.parseInt(encryptKeyHalf1, 16);

            for (int index = 0; index < KEY_DATA_LENGTH; index++) {
                String  half1 = String.valueOf(keyCharArray[4 + 2*index]);
                String  half2 = String.valueOf(keyCharArray[5 + 2*index]);

                decryptedKey[index] = Integer.parseInt(half1 + half2, 16);
            }

            // each key byte is XORed with the byte at positions 2-3
            for (int index = 0; index < KEY_DATA_LENGTH; index++) {
                decryptedKey[index] ^= encryptionKey[0];
            }

            for (int index = 0; index < KEY_DATA_LENGTH; index++)
                deviceKey += String.format("%02X", decryptedKey[index]);
        }

        return (deviceKey);
    }

}
