/*
 * Converts between java.util.UUID and the Windows GUID byte layout. In that layout the first three
 * fields (4, 2 and 2 bytes) are little-endian and the last 8 bytes are in order. A UUID is first
 * laid out big-endian, then convertArray reverses the three leading fields. That swap is its own
 * inverse, so both directions use it.
 */
package com.solroren.swe.sync.utils;

import java.util.UUID;

public class TypeConvector {
    public static int GUID_SIZE = 16;

    public static UUID windowsGuidByteArrayToUUID(byte[] arr) {
        // Arrays longer than 16 bytes are accepted, and toUUID reads only the first 16.
        if (arr.length < GUID_SIZE)
            throw new IllegalArgumentException("Guid byte array must have 16 elemetns");
        return toUUID(convertArray(arr));
    }

    public static byte[] guidToWindowsByteArray(UUID guid) {
        return convertArray(asByteArray(guid));
    }

    private static byte[] asByteArray(UUID uuid) {
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();

        byte[] buffer = new byte[GUID_SIZE];

        for (int i = 0; i < 8; i++) {
            // Big-endian layout: buffer[0] holds the top byte of the most significant bits.
            buffer[i] = (byte) (mostSigBits >>> 8 * (7 - i));
        }

        for (int i = 8; i < 16; i++) {
            // For i from 8 to 15 the shift distance is negative. Java uses only its low 6 bits, so
            // i=8 shifts by 56 and i=15 by 0, which keeps the same big-endian order.
            buffer[i] = (byte) (leastSigBits >>> 8 * (7 - i));
        }

        return buffer;
    }

    private static byte[] convertArray(byte[] arr) {
        byte[] result = new byte[arr.length];
        // For example, 00 11 22 33 | 44 55 | 66 77 becomes 33 22 11 00 | 55 44 | 77 66.
        result[0] = arr[3];
        result[1] = arr[2];
        result[2] = arr[1];
        result[3] = arr[0];
        result[4] = arr[5];
        result[5] = arr[4];
        result[6] = arr[7];
        result[7] = arr[6];

        for (int i = 8; i < arr.length; i++) {
            result[i] = arr[i];
        }

        return result;
    }

    private static UUID toUUID(byte[] byteArray) {
        long msb = 0;
        long lsb = 0;

        for (int i = 0; i < 8; i++)
            msb = (msb << 8) | (byteArray[i] & 0xff);

        for (int i = 8; i < 16; i++)
            lsb = (lsb << 8) | (byteArray[i] & 0xff);

        return new UUID(msb, lsb);
    }
}
