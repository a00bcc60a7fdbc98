/*
 * Reads a chunked byte stream from a BinaryReader, in the format SubStreamWriter produces, and
 * reports end of stream when a zero-length chunk header arrives. read(byte[],int,int) reads each
 * chunk header through readUIntNV. It tracks the bytes left in the current chunk in mDataLength,
 * so a caller gets at most the rest of one chunk per call.
 */
package com.solroren.swe.sync.transport;

import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.utils.BinaryReader;

import java.io.IOException;
import java.io.InputStream;

public class SubStreamReader extends InputStream {
	private BinaryReader mBR;
	/**
	 * 0 means the next chunk header must be read, a positive value is the unread rest of the
	 * current chunk, and -1 means the zero terminator has been seen.
	 */
	private long mDataLength;

	public SubStreamReader(BinaryReader br) {
		mBR = br;
		mDataLength = 0;
	}

	@Override
	public int read() throws IOException {
		return mBR.readByte();
	}

	// Data arrives in chunks, each prefixed with its length; a zero length marks the end.
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (mBR != null && count > 0 && mDataLength >= 0) {
			if (mDataLength == 0) {
				try {
					mDataLength = readUIntNV(mBR, 9);
				} catch (SyncException e) {
					e.printStackTrace();
					return 0;
				}
				if (mDataLength == 0) {
					// Once the terminator is seen, later calls fail the guard above and return -1
					// without touching the reader.
					mDataLength = -1;
					return -1;
				}
			}
			if (count > mDataLength)
				count = (int) mDataLength;
			int result = mBR.readBytes(buffer, offset, count);
			mDataLength -= result;
			return result;
		}
		return count > 0 ? -1 : 0;
	}

	@Override
	public void close() throws IOException {
	}

	// Reads a variable-length unsigned integer: 7 bits per byte, low bits first,
	// high bit set on every byte except the last.
	private static long readUIntNV(BinaryReader br, int maxLength)
			throws IOException, SyncException {
		int base = 128;
		long result = 0;
		long shift = 0;
		int len = 0;
		int b;

		// Example: bytes 0x96 0x01 give 0x16 from the first byte, then 1 shifted by 7, for 22 +
		// 128 = 150. If the reader runs out first, the bits gathered so far are returned.
		while ((b = br.readByte()) >= 0) {
			if (b >= base) {
				result |= ((long) (b & (base - 1)) << shift);
				shift += 7;
				len++;
				continue;
			}
			// len counts continuation bytes. With maxLength 9 the tenth byte may only be 0 or 1,
			// because 9 * 7 = 63 bits are already filled and one more bit reaches 64; the message
			// reports (9 - 1) * 8 = 64 bits.
			if (len <= maxLength && !(len == maxLength && b > 1)) {
				result |= ((long) b << shift);
				return result;
			}
			throw new SyncException(ErrorCode.FileDownload,
					"readUIntNV: variant overflows a "
							+ ((maxLength - 1) * 8) + "-bit integer");
		}
		return result;
	}
}
