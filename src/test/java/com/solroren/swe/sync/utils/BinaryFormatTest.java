package com.solroren.swe.sync.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solroren.swe.sync.client.ClientIdentity;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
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
        cert.name = "Продажи — Zürich 東京";
        cert.mmuId = "";
        cert.orgsId = UUID.randomUUID().toString();
        cert.cert = new byte[300];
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
        byte[] identity = bytes.toByteArray();
        assertArrayEquals(identity, ClientIdentity.load(identity).getData());
        // GUIDs in Windows byte order, numbers little-endian
        assertArrayEquals(new byte[] {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99},
                Arrays.copyOfRange(identity, 13, 23));
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x0F, 0, 0}, Arrays.copyOfRange(identity, 29, 33));

        bytes.reset();
        Msg.ServerTaskStatus.writeTo(writer, ServerTaskStatus.Done, 0xFFFFFFF0L);
        BinaryReader reader = reader();
        assertEquals(MessageType.TaskStatus, MessageType.fromId(reader.readShort()));
        Msg.ServerTaskStatus status = new Msg.ServerTaskStatus();
        status.readFrom(reader);
        assertEquals(ServerTaskStatus.Done, status.mStatus);
        assertEquals(0xFFFFFFF0L, status.offset);
        assertEquals(-1, reader.readByte());
        assertEquals(bytes.size(), reader.getTotal());
    }

    @Test
    public void readStreamStopsWhenTheListenerIsCanceled() throws Exception {
        writer.write(new byte[100000]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
}
