/*
 * Defines the sync protocol's wire messages, each nested class tied to one MessageType. Static
 * writeTo methods send a message: first the type id as a short, then the fields through
 * BinaryWriter. Instance readFrom methods fill public fields from a BinaryReader, starting at the
 * first field after the type id, so the caller must already have read the id. The file-transfer
 * messages stream file bodies, some as raw deflate data framed by SubStreamWriter and
 * SubStreamReader, with resume offsets and progress callbacks. LicenseCert also has its own
 * byte-array form, separate from the License message layout.
 */
package com.solroren.swe.sync.transport;

import android.text.TextUtils;

import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.RequestType;
import com.solroren.swe.sync.transport.enums.ServerTaskName;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;
import com.solroren.swe.sync.utils.IProgressListener;
import com.solroren.swe.sync.utils.InstallApkUtils;
import com.solroren.swe.sync.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Msg {
	/**
	 * Pairs a message's type tag with its parser; in the implementations here, readFrom either
	 * returns a newly created Error with no code or message or throws
	 * UnsupportedOperationException.
	 */
	public interface IMessage {
		MessageType id();

		Error readFrom(BinaryReader reader) throws IOException, SyncException;
	}

	/**
	 * On the wire an error is the type id as a short, the code's id as an int, then a string.
	 */
	public static class Error implements IMessage {
		public static final MessageType ID = MessageType.Error;
		public ErrorCode    code;
		public String       message;

		public Error() { }

		public Error(ErrorCode code, String message) {
			this.code = code;
			this.message = message;
		}

		@Override
		public MessageType id() { return ID; }

		/**
		 * The message slot is still written, from null, so every Error on the wire has a string
		 * field after the code.
		 */
		public static void writeTo(BinaryWriter writer, ErrorCode code) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(code.id);
			writer.writeString(null);
		}

		public void writeTo(BinaryWriter writer) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(code.id);
			writer.writeString(message);
		}

		public static void writeTo(BinaryWriter writer, ErrorCode code, String message) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(code.id);
			writer.writeString(message);
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			// The int read is used as an index into ErrorCode.values(), in declaration order; an
			// index outside that range throws ArrayIndexOutOfBoundsException.
			code = ErrorCode.values()[reader.readInt()];
			message = reader.readString();
			// The decoded code and text stay in this instance; the returned Error is a separate,
			// empty object.
			return new Error();
		}

		/**
		 * Puts the string forms of both types into the message text, actual first, then expected.
		 */
		public static Error getUnexpectedMessage(MessageType actual, MessageType expected) {
			return new Error(ErrorCode.UnexpectedMessageType, "Unexpected message type: " + actual + ", must be: " + expected);
		}

		public static Error getOther(String message) {
			return new Error(ErrorCode.Other, message);
		}
	}

	/**
	 * Body is the status id as an int, followed by the offset in four bytes.
	 */
	public static class ServerTaskStatus implements IMessage {
		private static final MessageType mId = MessageType.TaskStatus;
		public long offset;

		@Override
		public MessageType id() { return mId; }

		public static void writeTo(BinaryWriter writer, com.solroren.swe.sync.transport.enums.ServerTaskStatus status, long offset) throws IOException {
			writer.writeShort(mId.id);
			writer.writeInt(status.getId());
			// The offset is cast to int for the four-byte slot; readFrom takes that slot back
			// through readUInt into a long.
			writer.writeInt((int)offset);
		}

		public com.solroren.swe.sync.transport.enums.ServerTaskStatus mStatus;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			mStatus = com.solroren.swe.sync.transport.enums.ServerTaskStatus.fromId(reader.readInt());
			offset = reader.readUInt();
			return new Error();
		}
	}

	/**
	 * Has no body; only the type id is written, and readFrom consumes nothing.
	 */
	public static class Done implements IMessage {
		private static final MessageType ID = MessageType.Done;

		@Override
		public MessageType id() { return ID; }

		public static void writeTo(BinaryWriter writer) throws IOException {
			writer.writeShort(ID.id);
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			return new Error();
		}
	}

	public static class TaskWaitTimeout implements IMessage {
		private static final MessageType mId = MessageType.TaskWaitTimeout;

		@Override
		public MessageType id() { return mId; }

		/**
		 * Body is a single int holding the wait in seconds, which readFrom stores in mTimeout.
		 */
		public static void writeTo(BinaryWriter writer, int secondsToWait) throws IOException {
			writer.writeShort(mId.id);
			writer.writeInt(secondsToWait);
		}

		public int mTimeout;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			mTimeout = reader.readInt();
			return new Error();
		}
	}



	/**
	 * Like Done, carries only the type id and has no body to read.
	 */
	public static class Close implements IMessage {
		private static final MessageType ID = MessageType.Close;

		@Override
		public MessageType id() { return ID; }

		public static void writeTo(BinaryWriter writer) throws IOException {
			writer.writeShort(ID.id);
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			return new Error();
		}
	}

	public static class CreateTask implements IMessage {
		private static final MessageType ID = MessageType.CreateTask;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Body is the session number as an int plus one flag byte, 1 for a new session and 0
		 * otherwise.
		 */
		public static void writeTo(BinaryWriter writer, int sessNo, boolean isNewSession) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(sessNo);
			writer.writeByte(isNewSession ? (byte)1 : (byte)0);
		}

		public int sessNo;
		public boolean isNewSession;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			sessNo = reader.readInt();
			// Any nonzero byte counts as true, not only 1.
			isNewSession = reader.readByte() != 0;
			return new Error();
		}
	}

	public static class CreateTask2 implements IMessage {
		private static final MessageType ID = MessageType.CreateTask2;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Layout is task name id as an int, client task id as a long, session number as an int,
		 * then a length-prefixed block of device-time bytes.
		 */
		public static void writeTo(BinaryWriter writer, ServerTaskName taskName, long clientTaskId, int sessNo, byte[] mobileDeviceTime) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(taskName.id);
			writer.writeLong(clientTaskId);
			writer.writeInt(sessNo);
			// A null or empty array is sent as length 0 with no bytes after it, so the reader can
			// tell both cases apart from data by the length alone.
			if(mobileDeviceTime == null || mobileDeviceTime.length <= 0)
				writer.writeInt(0);
			else{
				writer.writeInt(mobileDeviceTime.length);
				writer.write(mobileDeviceTime);
			}
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			// This message can only be written; reading it throws UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Body is the task status id as an int, then a 64-bit value.
	 */
	public static class CreateTaskResp implements IMessage {
		private static final MessageType ID = MessageType.CreateTaskResp;
		public com.solroren.swe.sync.transport.enums.ServerTaskStatus taskStatus;
		public long value;

		@Override
		public MessageType id() { return ID; }

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			taskStatus = com.solroren.swe.sync.transport.enums.ServerTaskStatus.fromId(reader.readInt());
			value = reader.readLong();
			return new Error();
		}
	}

	/**
	 * Body is only the task status id as an int.
	 */
	public static class CreateTaskResp2 implements IMessage {
		private static final MessageType ID = MessageType.CreateTaskResp2;

		public com.solroren.swe.sync.transport.enums.ServerTaskStatus taskStatus;

		@Override
		public MessageType id() { return ID; }

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			taskStatus = com.solroren.swe.sync.transport.enums.ServerTaskStatus.fromId(reader.readInt());
			return new Error();
		}
	}

	public static class GetTaskResult implements IMessage {
		private static final MessageType ID = MessageType.GetTaskResult;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Sends the session number and the file offset, both in four-byte slots; readFrom reads
		 * the offset with readUInt.
		 */
		public static void writeTo(BinaryWriter writer, int sessNo, long fileOffset) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(sessNo);
			writer.writeInt((int)fileOffset);
		}

		public int sessNo;
		public long fileOffset;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			sessNo = reader.readInt();
			fileOffset = reader.readUInt();
			return new Error();
		}
	}

	public static class GetTaskResult2 implements IMessage {
		private static final MessageType ID = MessageType.GetTaskResult2;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Unlike GetTaskResult, the offset here goes out as a full long after the task name id and
		 * client task id.
		 */
		public static void writeTo(BinaryWriter writer, ServerTaskName taskName, long clientTaskId, long fileOffset) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(taskName.id);
			writer.writeLong(clientTaskId);
			writer.writeLong(fileOffset);
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			throw new UnsupportedOperationException();
		}
	}

	public static class DataFile implements IMessage {
		private static final MessageType ID = MessageType.DataFile;

		@Override
		public MessageType id() { return ID; }

		/**
		 * An existing file is sent as its length through writeLebUInt, its name, then its raw
		 * bytes; a missing file is sent as a four-byte int 0.
		 */
		public static void writeTo(BinaryWriter writer, File file) throws IOException {
			writer.writeShort(ID.id);
			if( file.exists() ) {

				FileInputStream fileStream = null;

				try {
					fileStream = new FileInputStream(file);
					writer.writeLebUInt((int) file.length());
					writer.writeString(file.getName());
					writer.copy(fileStream);
				} finally {
					// The input stream is closed even when copy throws.
					if (fileStream != null) fileStream.close();
				}
			} else {
				writer.writeInt(0);
			}
		}

		/**
		 * Consumes nothing beyond the type id.
		 */
		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			return new Error();
		}
	}

	/**
	 * Sends a file or buffer as raw deflate data behind an int size and an int offset, and on
	 * receipt writes the inflated bytes into mFile starting at that offset.
	 */
	public static class DataFileZip implements IMessage {
		private static final MessageType mType = MessageType.DataFileZip;
		private File mFile;
		private long mSize;
		/**
		 * mFile, mSize and mProgressListener are used only by readFrom; the static writeTo methods
		 * take their inputs as arguments.
		 */
		IProgressListener mProgressListener;

		public DataFileZip(File file, IProgressListener progressListener) {
			mFile = file;
			mProgressListener = progressListener;
		}

		@Override
		public MessageType id() { return mType; }

		public static void writeTo(BinaryWriter writer, File file, long fileOffset, IProgressListener progressListener) throws IOException, SyncException {

			writer.writeShort(mType.id);

			if( file != null && file.exists() ) {

				// The size and offset travel as ints and the progress counters are ints, so larger
				// files raise FileTooLong after only the type id has been written.
				if ( file.length() > Integer.MAX_VALUE ) {
					throw new SyncException(ErrorCode.FileTooLong, "File too long: " + file.getName()
							+ ", size:" + Long.toString(file.length()));
				}
				int fileSize = (int)file.length();

				DeflaterOutputStream zipStream = null;
				FileInputStream fileStream = null;
				try {
					// send file size
					writer.writeInt(fileSize);
					// send file offset
					writer.writeInt((int) (fileOffset));

					fileStream = new FileInputStream(file);
					SubStreamWriter subStream = new SubStreamWriter(writer);
					// Passing true to Deflater gives raw deflate data with no zlib header or
					// checksum; readFrom has to match it with Inflater(true).
					zipStream = new DeflaterOutputStream(subStream,
							new Deflater(Deflater.DEFAULT_COMPRESSION, true));

					// Only bytes after the offset are compressed. For example, a 10000-byte file
					// with offset 4000 compresses 6000 bytes, and progress is measured against a
					// totalLength of 6000.
					fileStream.skip(fileOffset);

					// same buffer size as used for reading in DataFileZip.readFrom
					final int cBufferSize = 0x2000;
					byte[] buffer = new byte[cBufferSize];

					// read buffer length
					int read;
					// summary count of read data
					int length = 0;
					// file length what need to read
					int totalLength = (int) (file.length() - fileOffset);

					// Reads the file in 8192-byte chunks and feeds each chunk to the compressor
					// until end of file.
					while ((read = fileStream.read(buffer)) != -1) {
						zipStream.write(buffer, 0, read);
						// store length of read data and calculate progress
						if (progressListener != null) {
							length += read;
							// Reports cumulative percent. With totalLength 16384, the first full
							// chunk gives 100*8192/16384 = 50.
							progressListener.onProgress((100 * length) / totalLength);
						}
					}

				} finally {
					// Closing zipStream finishes the deflate stream, pushing the last compressed
					// block through subStream, and then closes subStream; the file stream is
					// closed after that.
					if (zipStream != null) zipStream.close();
					if (fileStream != null) fileStream.close();
				}

			} else {
				// A null or missing file is sent as size 0 with no offset or body; readFrom stops
				// as soon as it sees a size of 0.
				writer.writeInt(0);
			}
		}

		/**
		 * The header carries the full array length, but only the bytes from dataOffset onward are
		 * compressed. For example, a 100-byte array with offset 30 sends size 100, offset 30, and
		 * 70 compressed bytes.
		 */
		public static void writeTo(BinaryWriter writer, byte[] data, long dataOffset) throws IOException {

			writer.writeShort(mType.id);

			// send data size
			writer.writeInt(data.length);
			// send data offset
			writer.writeInt((int) (dataOffset));

			DeflaterOutputStream zipStream = null;
			try {

				SubStreamWriter subStream = new SubStreamWriter(writer);
				zipStream = new DeflaterOutputStream(subStream,
						new Deflater(Deflater.DEFAULT_COMPRESSION, true));
				zipStream.write(data, (int) dataOffset, data.length - (int) dataOffset);

			} finally {
				if (zipStream != null) zipStream.close();
			}
		}

		/**
		 * dataOffset only goes into the header; this method does not skip data, so the caller must
		 * hand over a stream already at that position.
		 */
		public static void writeTo(final BinaryWriter writer, InputStream data, long dataOffset, long dataSize) throws IOException, SyncException {

			writer.writeShort(mType.id);
			writer.writeInt((int) dataSize);
			writer.writeInt((int) dataOffset);
			// This check runs after the size and offset have been written.
			if ( dataSize > Integer.MAX_VALUE ) {
				throw new SyncException(ErrorCode.FileTooLong, "File too long: size = " + Long.toString(dataSize));
			}
			DeflaterOutputStream zipStream = null;
			try {
				zipStream = new DeflaterOutputStream(new SubStreamWriter(writer), new Deflater(Deflater.DEFAULT_COMPRESSION, true));
				// dataSize is passed to BinaryReader.copyStream as the amount to move from data
				// into the compressor.
				BinaryReader.copyStream(data, zipStream, dataSize);
			} finally {
				if (zipStream != null) zipStream.close();
			}
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			// Reads in the order the file writer sends: size with readUInt, then the offset, then
			// the raw deflate body.
			mSize =	reader.readUInt();

			// A size of 0 means nothing more follows, and the destination file is left untouched.
			if( mSize > 0 ) {

				if( !mFile.exists() )
					mFile.createNewFile();

				InflaterInputStream zipStream = null;
				RandomAccessFile fileStream = null;
				try {
					final int cBufferSize = 0x2000;
					byte[] buffer = new byte[cBufferSize];

					long fileOffset = reader.readUInt();
					// Inflater(true) matches the writers' raw deflate; the 8192-byte buffer size
					// is also used as the inflater's input buffer size.
					zipStream = new InflaterInputStream(new SubStreamReader(reader),
							new Inflater(true), buffer.length);

					fileStream = new RandomAccessFile(mFile, "rw");
					// Cuts the file to exactly the offset, so a resumed transfer keeps the earlier
					// bytes and drops any stale tail from a failed attempt.
					fileStream.setLength(fileOffset); // keeps what was received before the offset

					// Moving the channel position also moves the RandomAccessFile pointer, so the
					// writes below start at the offset.
					fileStream.getChannel().position(fileOffset);

					// read buffer length
					int read;
					// summary count of read data
					int length = 0;
					// network data length what need to read
					int totalLength = (int)(mSize - fileOffset);

					// Stops when the inflater reports no more bytes.
					while ((read = zipStream.read(buffer, 0, cBufferSize)) > 0) {

						fileStream.write(buffer, 0, read);

						// store length of read data and calculate progress
						if (mProgressListener != null) {
							length += read;
							mProgressListener.onProgress((100 * length) / totalLength);
						}
					}

				} finally {
					// The file is closed before the inflater stream, and both are closed even if a
					// read or write throws.
					if (fileStream != null) fileStream.close();
					if (zipStream != null) zipStream.close();
				}
			}
			return new Error();
		}
	}

	/**
	 * Body is a version string; on read, an empty string leaves mVersion null.
	 */
	public static class InstallVersion implements IMessage {
		private static final MessageType ID = MessageType.InstallVersion;

		@Override
		public MessageType id() { return ID; }

		public static void writeTo(BinaryWriter writer, Version ver) throws IOException {
			writer.writeShort(ID.id);
			writer.writeString(ver.toString());
		}

		public Version mVersion;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			String ver = reader.readString();
			if (!TextUtils.isEmpty(ver))
				mVersion = new Version(ver);
			return new Error();
		}
	}

	public static class InstallFile implements IMessage {
		private static final MessageType ID = MessageType.InstallFile;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Sends the version string, then, for an existing file, its length through writeLebUInt,
		 * its name and its bytes; for a missing file nothing follows the version.
		 */
		public static void writeTo(BinaryWriter writer, Version installVersion, File file) throws IOException {
			writer.writeShort(ID.id);
			writer.writeString(installVersion.toString());
			if( file.exists() ) {

				FileInputStream fileStream = null;

				try {
					fileStream = new FileInputStream(file);
					writer.writeLebUInt((int) file.length());
					writer.writeString(file.getName());
					writer.copy(fileStream);
				} finally {
					if (fileStream != null) fileStream.close();
				}
			}
		}

		public File mDstFile;
		private IProgressListener mProgress;

		public InstallFile(File dstFile, IProgressListener progress) {
			mDstFile = dstFile;
			mProgress = progress;
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			// Reads the size with readUInt, then copies that many bytes into mDstFile with
			// progress reporting; the FileOutputStream is not in append mode, so the destination
			// is overwritten from the start.
			long fileSize =	reader.readUInt();

			if( fileSize > 0 ) {

				// Creates only the immediate parent directory, and only when the destination file
				// does not exist yet.
				if (!mDstFile.exists())
					mDstFile.getParentFile().mkdir();

				FileOutputStream stream = null;
				try {
					stream = new FileOutputStream(mDstFile);
					reader.readStream(stream, fileSize, mProgress);
				} finally {
					if (stream != null) stream.close();
				}
			}

			return new Error();
		}
	}

	public static class DbList implements IMessage {
		private static final MessageType ID = MessageType.DbList;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Sends a count and then each name as a string; a null list is sent as count 0.
		 */
		public static void writeTo(BinaryWriter writer, String[] dbList) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(dbList == null ? 0 : dbList.length);
			if(dbList != null)
				for (String file : dbList)
					writer.writeString(file);
		}

		public String[] mDbList;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			// A count of 0 gives an empty array, not null.
			mDbList = new String[reader.readInt()];

			for (int i = 0; i < mDbList.length; i++)
				mDbList[i] = reader.readString();

			return new Error();
		}
	}

	public static class DeviceData implements IMessage {
		private static final MessageType ID = MessageType.DeviceData;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Body is one string; readFrom stores an empty string as null.
		 */
		public static void writeTo(BinaryWriter writer, String data) throws IOException {
			writer.writeShort(ID.id);
			writer.writeString(data);
		}

		public String mData;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			String data = reader.readString();
			mData = TextUtils.isEmpty(data) ? null : data;
			return new Error();
		}
	}

	public static class NewRequest implements IMessage {
		private static final MessageType ID = MessageType.NewRequest;
		public RequestType requestType;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Body is the request type's id as an int, which readFrom maps back through
		 * RequestType.fromId.
		 */
		public static void writeTo(BinaryWriter writer, RequestType requestType) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(requestType.id);
		}

		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			requestType = RequestType.fromId(reader.readInt());
			return new Error();
		}
	}

	public static class AvailableVersions implements IMessage {
		public static final MessageType ID = MessageType.AvailableVersions;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Sends a count followed by each version's string form; a null array is sent as count 0.
		 */
		public static void writeTo(BinaryWriter writer, Version[] versions) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(versions == null ? 0 : versions.length);
			if (versions != null)
				for (Version ver : versions) {
					writer.writeString(ver.toString());
				}
		}

		public Version[] availableVersions;
		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			availableVersions = new Version[reader.readInt()];
			for (int i = 0; i < availableVersions.length; i++)
				availableVersions[i] = new Version(reader.readString());
			return new Error();
		}
	}

	/**
	 * Uses the InstallFile type tag. Its layout is a version string and an int size, then, if the
	 * size is positive, an int offset and the file bytes from that offset.
	 */
	public static class InstallFile2 implements IMessage {
		private static final MessageType ID = MessageType.InstallFile;

		@Override
		public MessageType id() { return ID; }

		public File mDstFile;
		private IProgressListener mProgress;

		public InstallFile2(File dstFile, IProgressListener progress) {
			mDstFile = dstFile;
			mProgress = progress;
		}

		public Version mVersion;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {

			String ver = reader.readString();
			// The version is parsed unconditionally, unlike in InstallVersion, which skips empty
			// strings.
			mVersion = new Version(ver);
			long fileSize = reader.readInt();

			if (fileSize > 0) {
				if( !mDstFile.exists() )
					mDstFile.getParentFile().mkdir();

				// Called with the destination, version and total size before any file bytes
				// arrive.
				InstallApkUtils.writeInstallData(mDstFile, mVersion, fileSize);

				FileOutputStream stream = null;
				try {
					// The offset is present on the wire only when the size is positive.
					long offset = reader.readInt();

					// A positive offset opens the file for append so earlier bytes are kept. For
					// example, size 5000 with offset 2000 appends the 3000 bytes that follow;
					// offset 0 truncates the file instead.
					stream = new FileOutputStream(mDstFile, offset > 0);
					reader.readStream(stream, fileSize - offset, mProgress);

				} finally {
					if (stream != null) stream.close();
				}
			} else {
				// A size of 0 removes any existing destination file.
				mDstFile.delete();
			}

			return new Error();
		}
	}

	public static class InstallVersion2 implements IMessage {
		private static final MessageType ID = MessageType.InstallVersion2;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Writes the file length as a long before the version string, while readFrom reads only a
		 * string.
		 */
		public static void writeTo(BinaryWriter writer, Version ver, File file) throws IOException {
			writer.writeShort(ID.id);
			writer.writeLong(file.length());
			writer.writeString(ver.toString());
		}

		public Version mVersion;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			String ver = reader.readString();
			if (!TextUtils.isEmpty(ver))
				mVersion = new Version(ver);
			return new Error();
		}
	}

	public static class ByteArray implements IMessage {
		private static final MessageType ID = MessageType.ByteArray;

		@Override
		public MessageType id() { return ID; }

		/**
		 * Body is an int length followed by the raw bytes, which readFrom reads back with
		 * readBytes.
		 */
		public static void writeTo(BinaryWriter writer, byte[] bytes) throws IOException {
			writer.writeShort(ID.id);
			writer.writeInt(bytes.length);
			writer.write(bytes);
		}

		public byte[] data;

		@Override
		public Error readFrom(BinaryReader reader) throws IOException, SyncException {
			int dataSize = reader.readInt();
			data = reader.readBytes(dataSize);
			return new Error();
		}
	}

	public static class License implements IMessage {
		private static final MessageType ID = MessageType.License;

		@Override
		public MessageType id() { return ID; }

		/**
		 * A null certificate is sent as a short 0. Otherwise the cert length goes as a short, then
		 * the cert bytes, orgsId as a GUID (UUID.fromString throws if the text is not in UUID
		 * form), and the name.
		 */
		public static void writeTo(BinaryWriter writer, LicenseCert lc) throws IOException {
			writer.writeShort(ID.id);
			if (lc == null)
				writer.writeShort((short)0);
			else {
				writer.writeShort((short)lc.cert.length);
				writer.write(lc.cert);
				writer.writeGuid(UUID.fromString(lc.orgsId));
				writer.writeString(lc.name);
			}
		}

		public LicenseCert lic;
		@Override
		public Error readFrom(BinaryReader reader) throws IOException {
			// A size of 0 sets lic to null. Otherwise it reads the cert bytes, two GUIDs taken as
			// orgsId and then mmuId, and the name.
			short certSize = reader.readShort();
			if (certSize == 0)
				lic = null;
			else {
				lic = new LicenseCert();
				lic.cert = reader.readBytes(certSize);
				lic.orgsId = reader.readGuid().toString();
				lic.mmuId = reader.readGuid().toString();
				lic.name = reader.readString();
			}
			return new Error();
		}
	}

	/**
	 * Holds a license's certificate bytes and identifiers; its byte-array form keeps every field
	 * as a string or length-prefixed bytes, unlike the GUID layout of the License message.
	 */
	public static class LicenseCert {
		public String orgsId;
		public String mmuId;
		public String name;
		public byte[] cert;

		/**
		 * Reads name, mmuId, orgsId, an int cert length and the cert bytes; toByteArray writes the
		 * same order, so a round trip restores all four fields.
		 */
		public static LicenseCert fromByteArray(byte[] data) throws IOException {

			try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
				BinaryReader reader = new BinaryReader(bais);
				LicenseCert lc = new LicenseCert();
				lc.name = reader.readString();
				lc.mmuId = reader.readString();
				lc.orgsId = reader.readString();
				int certSize = reader.readInt();
				lc.cert = reader.readBytes(certSize);
				return lc;
			}
		}

		public byte[] toByteArray() throws IOException {
			try (ByteArrayOutputStream baos=new ByteArrayOutputStream()) {
				BinaryWriter writer = new BinaryWriter(baos);
				writer.writeString(name);
				writer.writeString(mmuId);
				writer.writeString(orgsId);
				writer.writeInt(cert.length);
				writer.write(cert);
				// Flushes so that any bytes held by the writer reach baos before the array is
				// copied out.
				writer.flush();
				return baos.toByteArray();
			}
		}
	}
}
