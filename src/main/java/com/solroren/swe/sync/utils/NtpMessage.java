/*
 * Builds and parses 48-byte SNTP packets. The no-argument constructor plus toByteArray give a
 * client request, and the array constructor reads a reply. Both use the same three timestamp
 * offsets, 24, 32 and 40, and keep timestamps as doubles of seconds since 1900.
 */
package com.solroren.swe.sync.utils;

/**
 * An SNTP packet (RFC 4330): 48 bytes, timestamps in seconds since 1900 as
 * 32-bit seconds and 32-bit fraction, big-endian.
 */
class NtpMessage {
    private static final int SIZE = 48;
    private static final int VERSION = 3;
    private static final int MODE_CLIENT = 3;

    public double originateTimestamp;
    public double receiveTimestamp;
    public double transmitTimestamp;

    /** A client request. */
    NtpMessage() {
    }

    /** A server's answer. */
    NtpMessage(byte[] array) {
        originateTimestamp = decodeTimestamp(array, 24);
        receiveTimestamp = decodeTimestamp(array, 32);
        transmitTimestamp = decodeTimestamp(array, 40);
    }

    byte[] toByteArray() {
        byte[] array = new byte[SIZE];
        // 3 << 3 | 3 = 0x1B: the leap-indicator bits are 0, version 3 and mode 3 (client).
        array[0] = (byte) (VERSION << 3 | MODE_CLIENT);
        encodeTimestamp(array, 24, originateTimestamp);
        encodeTimestamp(array, 32, receiveTimestamp);
        encodeTimestamp(array, 40, transmitTimestamp);
        return array;
    }

    static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        long seconds = (long) timestamp;
        // The fraction is in units of 2^-32 seconds. For example, 0.5 s gives 0x80000000, so 100.5
        // encodes as 100 << 32 | 0x80000000.
        long fraction = (long) ((timestamp - seconds) * 0x100000000L);
        long value = seconds << 32 | fraction;
        for (int i = 0; i < 8; i++) {
            array[pointer + i] = (byte) (value >>> 8 * (7 - i));
        }
    }

    private static double decodeTimestamp(byte[] array, int pointer) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xFF keeps each byte unsigned. The array must hold pointer + 8 bytes, or an index
            // exception is thrown.
            seconds = seconds << 8 | (array[pointer + i] & 0xFF);
            fraction = fraction << 8 | (array[pointer + 4 + i] & 0xFF);
        }
        return seconds + fraction / (double) 0x100000000L;
    }
}
