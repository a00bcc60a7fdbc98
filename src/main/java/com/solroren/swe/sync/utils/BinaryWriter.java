/*
 * Encodes values in the wire format that BinaryReader decodes: little-endian numbers built in
 * short-lived ByteBuffers, and strings as a 7-bit-group length followed by UTF-8 bytes. mTotal
 * counts bytes handed to the stream, so callers can measure what they wrote. Most writes go
 * through write(byte[], int, int); writeByte and copy update mTotal themselves. Bytes only leave a
 * buffered underlying stream on flush.
 */
package com.solroren.swe.sync.utils;

import com.solroren.swe.sync.transport.SubStreamWriter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes the sync wire format that BinaryReader reads.
 */
public class BinaryWriter implements Closeable, Flushable {
    private final OutputStream mOut;
    private long mTotal;

    public BinaryWriter(OutputStream out) {
        mOut = out;
    }

    /**
     * @return the number of bytes written so far
     */
    public long getTotal() {
        return mTotal;
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int count) throws IOException {
        mOut.write(data, offset, count);
        mTotal += count;
    }

    public void writeByte(byte value) throws IOException {
        // OutputStream.write(int) keeps the low 8 bits, so a negative byte is written unchanged.
        mOut.write(value);
        mTotal++;
    }

    private ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void writeShort(short value) throws IOException {
        // Little-endian: writeShort((short) 0x1234) writes the bytes 34 12.
        write(buffer(2).putShort(value).array());
    }

    public void writeInt(int value) throws IOException {
        write(buffer(4).putInt(value).array());
    }

    public void writeLong(long value) throws IOException {
        write(buffer(8).putLong(value).array());
    }

    public void writeGuid(UUID guid) throws IOException {
        write(TypeConvector.guidToWindowsByteArray(guid));
    }

    /**
     * Writes an unsigned number in 7-bit groups, low bits first.
     */
    public void writeLebUInt(int value) throws IOException {
        SubStreamWriter.writeUIntNV(value, this);
    }

    /**
     * Writes the UTF-8 length, then the bytes; null is written as an empty string.
     */
    public void writeString(String value) throws IOException {
        // The prefix is the UTF-8 byte count, not the char count: "é" is one char but two bytes,
        // so 2 is written.
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeLebUInt(data.length);
        write(data);
    }

    /**
     * Copies in to its end.
     */
    public long copy(InputStream in) throws IOException {
        // Long.MAX_VALUE means copy until in returns -1. With no listener, there is no progress
        // and no cancel.
        long done = BinaryReader.copyStream(in, mOut, Long.MAX_VALUE);
        mTotal += done;
        return done;
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

    @Override
    public void close() throws IOException {
        mOut.close();
    }
}
