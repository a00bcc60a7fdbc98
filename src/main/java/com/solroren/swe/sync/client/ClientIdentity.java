/*
 * Serializes and parses a client device's connection credentials for a sync server: database name,
 * a GUID, an expiry day, a salt and a signature. load checks the "CID" marker and then hands off
 * to loadBody, while getData writes the same marker and fields in the same order, so getData
 * output can be fed back to load(byte[]). The expiry is stored as a whole-day offset from a fixed
 * base date. The salt and the signature each carry a length prefix that holds one less than the
 * byte count. The uppercase hex form of the signature serves as the password.
 */
package com.solroren.swe.sync.client;

import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Параметры подключения клиентского устройства за сервером
 */
public class ClientIdentity {
    private String mDbName;
    private UUID mId;
    private Calendar mValidTill;

    private byte[] mSalt;
    private byte[] mSignature;

    private static final String BASE_START_DATE = "2015-04-29";

    public static ClientIdentity load(byte[] data) throws IOException, SyncException {
        return load(new BinaryReader(new ByteArrayInputStream(data)));
    }

    /**
     * Only the marker is checked here; callers that have already read it call loadBody directly.
     */
    public static ClientIdentity load(BinaryReader reader) throws IOException, SyncException {
        String sign = reader.readString();
        if (!sign.equals("CID"))
            throw new SyncException(ErrorCode.InvalidDataException, "wrong signature");
        return loadBody(reader);
    }

    public static ClientIdentity loadBody(BinaryReader reader) throws IOException, SyncException {
        ClientIdentity ret = new ClientIdentity();
        ret.mDbName = reader.readString();
        if (ret.mDbName.length() == 0)
            throw new SyncException(ErrorCode.InvalidDataException, "db name is empty");
        ret.mId = reader.readGuid();

        // A fresh Calendar is built on each call, so adding days never changes a shared base
        // value.
        ret.mValidTill = getBaseBeginDate();
        // The int read is the day count from the base date, so 0 means the base day itself.
        ret.mValidTill.add(Calendar.DATE, reader.readInt());

        int size = reader.readByte();
        if (size < 0)
            throw new SyncException(ErrorCode.InvalidDataException, "Salt is empty");
        // The stored byte is the length minus one, so a stored 15 yields a 16-byte salt and an
        // empty salt cannot be encoded.
        ret.mSalt = reader.readBytes(++size);

        size = reader.readShort();
        // Same minus-one convention: a stored 63 gives a 64-byte signature.
        ret.mSignature = reader.readBytes(++size);
        return ret;
    }

    /**
     * Parses the base date in the default time zone; on a parse error it prints the trace and
     * returns null.
     */
    private static Calendar getBaseBeginDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar baseStart = null;
        try {
            Date beginDate = format.parse(BASE_START_DATE);
            baseStart = Calendar.getInstance();
            baseStart.setTime(beginDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return baseStart;
    }

    public byte[] getData() throws IOException, SyncException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(stream);

        writer.writeString("CID");

        if (mDbName == null || mDbName.length() == 0)
            throw new SyncException(ErrorCode.InvalidDataException, "db name is empty");
        if (mDbName.length() > 255)
            throw new SyncException(ErrorCode.InvalidDataException, "db name is to long");


        writer.writeString(mDbName);
        writer.writeGuid(mId);

        // Дельта в днях от базовой даты,
        // дробная часть обрезается
        long deltaDays = (mValidTill.getTimeInMillis() - getBaseBeginDate().getTimeInMillis()) / (1000 * 60 * 60 * 24);
        // For example, an expiry 36 hours after the base day writes 1.
        writer.writeInt((int) deltaDays);

        int size = mSalt.length;
        if (size > 256 || size < 1)
            throw new SyncException(ErrorCode.InvalidDataException, "Invalid Salt length");

        // Writing the length minus one lets a full 256-byte salt fit in one byte; 16 bytes are
        // written as 15.
        writer.writeByte((byte) (size - 1));
        writer.write(mSalt);

        size = mSignature.length;
        if (size > 65536 || size < 1)
            throw new SyncException(ErrorCode.InvalidDataException, "Invalid Signature length");

        // Signatures of 1 to 65536 bytes are encoded as their length minus one in a short.
        writer.writeShort((short) (size - 1));
        writer.write(mSignature);

        return stream.toByteArray();
    }

    /**
     * @param bytes - массив байтов
     * @return хекс-дамп массива байтов
     */
    static String bin2hex(byte[] bytes) {
        // Each byte becomes two hex digits, high nibble first; masking with 15 drops sign
        // extension, so byte -1 gives 15 and 15, which becomes "FF" after upper-casing.
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            ret.append(Integer.toHexString((item >> 4) & 15));
            ret.append(Integer.toHexString(item & 15));
        }
        return ret.toString().toUpperCase();
    }

    public byte[] getPassword() {
        // The hex string holds only ASCII digits and letters, so the default charset yields one
        // byte per character.
        return getStrPassword().getBytes();
    }

    public String getStrPassword() {
        return bin2hex(mSignature);
    }

}
