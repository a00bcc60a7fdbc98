/*
 * Splits outgoing bytes into chunks, each preceded by its varint length, so SubStreamReader can
 * read them back. Closing a stream that owns its writer adds a zero byte, which the reader takes
 * as the end marker.
 */
package com.solroren.swe.sync.transport;

import com.solroren.swe.sync.utils.BinaryWriter;

import java.io.IOException;
import java.io.OutputStream;

public class SubStreamWriter extends OutputStream {
	private BinaryWriter mBW;
	private boolean mOwnBaseStream;

	// Writes a variable-length unsigned integer (7 bits per byte, low bits first)
	// and returns the number of bytes written.
	public static int writeUIntNV(int value, BinaryWriter bw)
			throws IOException {
		int result = 0;

		// Example: 300 writes 0xAC (the low seven bits 0x2C with the high bit set), then 0x02, and
		// returns 2.
		while (value >= 128) {
			bw.writeByte((byte) ((byte) value | 0x80));
			value >>= 7;
			result++;
		}
		bw.writeByte((byte) value);
		result++;
		return result;
	}

	public SubStreamWriter(BinaryWriter bw) {
		this(bw, false);
	}

	public SubStreamWriter(BinaryWriter bw, boolean ownBaseStream) {
		mBW = bw;
		mOwnBaseStream = ownBaseStream;
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The zero terminator and the close reach the underlying writer only when this stream owns
		// it; otherwise neither happens here.
		if (mOwnBaseStream) {
			if (mBW != null) {
				mBW.writeByte((byte) 0);
				mBW.close();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		mBW.flush();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (count > 0) {
			writeUIntNV(count, mBW);
			mBW.write(buffer, offset, count);
		}
	}

	@Override
	public void write(int i) throws IOException {
		// Each single byte becomes its own one-byte chunk, so it costs two bytes on the wire.
		writeUIntNV(1, mBW);
		mBW.writeByte((byte) i);
	}

}
