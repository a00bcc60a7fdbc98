package com.solroren.swe.sync.utils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the sync wire format: little-endian numbers, strings as a 7-bit-group
 * length then UTF-8 bytes, GUIDs in Windows byte order.
 */
public class BinaryReader implements Closeable {
    private static final int BUFFER_SIZE = 0x2000;

    private final InputStream mIn;
    private long mTotal;

    public BinaryReader(InputStream in) {
        mIn = in;
    }

    /**
     * @return the number of bytes read so far
     */
    public long getTotal() {
        return mTotal;
    }

    /**
     * @return the next byte, 0..255, or -1 at the end of the stream
     */
    public int readByte() throws IOException {
        int b = mIn.read();
        if (b >= 0)
            mTotal++;
        return b;
    }

    /**
     * Reads exactly count bytes into buffer.
     */
    public int readBytes(byte[] buffer, int offset, int count) throws IOException {
        int done = 0;
        while (done < count) {
            int n = mIn.read(buffer, offset + done, count - done);
            if (n < 0)
                throw new EOFException();
            done += n;
        }
        mTotal += count;
        return count;
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        readBytes(data, 0, count);
        return data;
    }

    private ByteBuffer read(int count) throws IOException {
        return ByteBuffer.wrap(readBytes(count)).order(ByteOrder.LITTLE_ENDIAN);
    }

    public short readShort() throws IOException {
        return read(2).getShort();
    }

    public int readInt() throws IOException {
        return read(4).getInt();
    }

    public long readUInt() throws IOException {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() throws IOException {
        return read(8).getLong();
    }

    public UUID readGuid() throws IOException {
        return TypeConvector.windowsGuidByteArrayToUUID(readBytes(TypeConvector.GUID_SIZE));
    }

    public String readString() throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = readByte();
            if (b < 0)
                throw new EOFException();
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return new String(readBytes(length), StandardCharsets.UTF_8);
    }

    /**
     * Copies the next count bytes to out, unless the listener cancels first.
     *
     * @return the number of bytes copied
     */
    public long readStream(OutputStream out, long count, IProgressListener listener) throws IOException {
        long done = copyStream(mIn, out, count, listener);
        mTotal += done;
        return done;
    }

    public static long copyStream(InputStream in, OutputStream out, long count) throws IOException {
        return copyStream(in, out, count, null);
    }

    /**
     * Copies count bytes, or to the end of in, reporting progress in percent,
     * and stops when the listener is canceled.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, long count, IProgressListener listener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        while (done < count && (listener == null || !listener.isCanceled())) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count - done));
            if (n < 0)
                break;
            out.write(buffer, 0, n);
            done += n;
            if (listener != null)
                listener.onProgress(100.0 * done / count);
        }
        return done;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
