/*
 * Converts strings to and from a reversed hexadecimal form. encrypt writes two hex digits per
 * character and reverses the result; decrypt reverses it back and parses the pairs. For "AB",
 * toHex builds "4142" and returns "2414"; fromHex reverses that to "4142" and yields bytes 0x41
 * and 0x42, which is "AB" again.
 */
package com.zenrilix.election.knockout.billing;

public class SimpleObfuscation {
    private static void appendHexChar(StringBuffer buffer, char ch) {
        // Only the low eight bits of the char are written, high nibble first and then low nibble.
        buffer.append(
                "0123456789ABCDEF".charAt(
                        (ch >> 4) & 0xF
                )
        );
        buffer.append(
                "0123456789ABCDEF".charAt(
                        (ch & 0xF)
                )
        );
    }

    public static String decrypt(String value) {
        return fromHex(value);
    }

    public static String encrypt(String value) {
        return toHex(value);
    }

    public static String fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        StringBuffer stringBuffer = (new StringBuffer(hex)).reverse();

        for (int index = 0; index < bytes.length; index++) {
            int startIndex = 2 * index;
            bytes[index] = Integer.valueOf(stringBuffer.substring(startIndex, startIndex + 2), 16).byteValue();
        }

        return new String(bytes);
    }

    public static String toHex(String str) {
        StringBuffer buffer = new StringBuffer();

        char[] charArray = str.toCharArray();

        for (char subCh : charArray) {
            appendHexChar(buffer, subCh);
        }

        buffer.reverse();
        return buffer.toString();
    }
}
