/*
 * Checks the sync wire format by writing with BinaryWriter and reading back with BinaryReader and
 * the message classes: UTF-8 strings with a length prefix, GUIDs in Windows byte order,
 * little-endian numbers, exact byte counts, cancelable stream copies, resumed zipped files and the
 * end of a sub-stream.
 */
package com.solroren.swe.sync.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solroren.swe.sync.client.ClientIdentity;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.SubStreamReader;
import com.solroren.swe.sync.transport.SubStreamWriter;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BinaryFormatTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final BinaryWriter writer = new BinaryWriter(bytes);

    private BinaryReader reader() {
        return new BinaryReader(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void messagesWrittenAreReadBackTheSame() throws Exception {
        Msg.LicenseCert cert = new Msg.LicenseCert();
        // Text in several scripts and an empty string check the length prefix against multi-byte
        // UTF-8 characters.
        cert.name = "Продажи — Zürich 東京";
        cert.mmuId = "";
        cert.orgsId = UUID.randomUUID().toString();
        cert.cert = new byte[300];
        // A last byte of -1 shows all 300 bytes come back, non-zero tail included.
        cert.cert[299] = -1;
        Msg.LicenseCert back = Msg.LicenseCert.fromByteArray(cert.toByteArray());
        assertEquals(cert.name, back.name);
        assertEquals(cert.mmuId, back.mmuId);
        assertEquals(cert.orgsId, back.orgsId);
        assertArrayEquals(cert.cert, back.cert);

        writer.writeString("CID");
        writer.writeString("база");
        writer.writeGuid(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
        writer.writeInt(4000);
        writer.writeByte((byte) 1);
        writer.write(new byte[] {7, 8});
        writer.writeShort((short) 199);
        writer.write(new byte[200]);
        // With one-byte length prefixes, "CID" fills bytes 0 to 3 and "база", 8 bytes in UTF-8,
        // fills 4 to 12, so the GUID takes 13 to 28 and the int 29 to 32.
        byte[] identity = bytes.toByteArray();
        // ClientIdentity.load must keep the bytes as given, so its data equals what was written.
        assertArrayEquals(identity, ClientIdentity.load(identity).getData());
        // GUIDs in Windows byte order, numbers little-endian
        assertArrayEquals(new byte[] {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99},
                Arrays.copyOfRange(identity, 13, 23));
        // 4000 is 0x0FA0, so little-endian it reads A0 0F 00 00.
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x0F, 0, 0}, Arrays.copyOfRange(identity, 29, 33));

        bytes.reset();
        // 0xFFFFFFF0 is above Integer.MAX_VALUE, so a signed 32-bit read would not give it back.
        Msg.ServerTaskStatus.writeTo(writer, ServerTaskStatus.Done, 0xFFFFFFF0L);
        BinaryReader reader = reader();
        assertEquals(MessageType.TaskStatus, MessageType.fromId(reader.readShort()));
        Msg.ServerTaskStatus status = new Msg.ServerTaskStatus();
        status.readFrom(reader);
        assertEquals(ServerTaskStatus.Done, status.mStatus);
        assertEquals(0xFFFFFFF0L, status.offset);
        // readByte gives -1 at the end without counting it, so getTotal equals every byte written
        // only if the message was read exactly.
        assertEquals(-1, reader.readByte());
        assertEquals(bytes.size(), reader.getTotal());
    }

    @Test
    public void readStreamStopsWhenTheListenerIsCanceled() throws Exception {
        writer.write(new byte[100000]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads here are 8192 bytes each: after one, progress is about 8.2 percent, after two
        // 16.4, so the cancel check before the third read stops the copy at 16384 bytes.
        long copied = reader().readStream(out, 100000, new IProgressListener() {
            double progress;

            @Override
            public void onProgress(double progress) {
                this.progress = progress;
            }

            @Override
            public boolean isCanceled() {
                return progress > 10;
            }
        });
        assertTrue(copied > 0 && copied < 100000);
        assertEquals(copied, out.size());
    }

    @Test
    public void aZippedFileResumesAfterTheBytesAlreadyReceivedAndItsSubStreamEnds() throws Exception {
        byte[] data = new byte[50000];
        new Random(3).nextBytes(data);
        File sent = File.createTempFile("sent", ".bin");
        File received = File.createTempFile("received", ".bin");
        Files.write(sent.toPath(), data);
        Files.write(received.toPath(), Arrays.copyOf(data, 1000));
        // The receiver already holds the first 1000 bytes; the message is written from offset
        // 1000, and reading it must complete the file to all 50000.
        Msg.DataFileZip.writeTo(writer, sent, 1000, null);
        BinaryReader reader = reader();
        assertEquals(MessageType.DataFileZip, MessageType.fromId(reader.readShort()));
        new Msg.DataFileZip(received, null).readFrom(reader);
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));

        bytes.reset();
        // The writer is closed by try-with-resources before reading; the reader must then give the
        // 3000 bytes and report the end.
        try (SubStreamWriter out = new SubStreamWriter(writer, true)) {
            out.write(data, 0, 3000);
        }
        SubStreamReader in = new SubStreamReader(reader());
        assertArrayEquals(Arrays.copyOf(data, 3000), in.readNBytes(3000));
        assertEquals(-1, in.read(new byte[10], 0, 10));
        // A second read after the end must again give -1, neither blocking nor failing.
        assertEquals(-1, in.read(new byte[10], 0, 10));
    }
}
