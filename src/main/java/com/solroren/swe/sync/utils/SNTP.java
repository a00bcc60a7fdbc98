package com.solroren.swe.sync.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class SNTP {

    private static final Logger LOG = Logger.getLogger(SNTP.class);

    /**
     * Seconds between the NTP era start and the Unix epoch: (365 × 70 + 17 leap days) × 86400 =
     * 2,208,988,800.
     */
    static final double OFFSET_1900_TO_1970 = ((365.0 * 70.0) + 17.0) * 24.0 * 60.0 * 60.0;

    static String[] NtpServers = new String[] {
            "0.europe.pool.ntp.org",
            "1.europe.pool.ntp.org",
            "2.europe.pool.ntp.org",
            "3.europe.pool.ntp.org"
    };

    /// <summary>
    /// Returns the time-span in milliseconds between the local system UTC and the true UTC from an SNTP server, or -1 on failure.
    /// </summary>
    public static long getDeltaTime(String ntpAddress)
    {
        DatagramSocket ntpSocket = null;
        long deltaS = 0;
        try {

            try {

                ntpSocket = new DatagramSocket();
                // Waits 1 s for a reply. A timeout ends in the catch and returns -1.
                ntpSocket.setSoTimeout(1000);
                InetAddress ntpServer = InetAddress.getByName(ntpAddress);

                // Create a datagram packet to use in requesting NTP information.
                NtpMessage sntpMessage = new NtpMessage();
                byte[] sntpBuffer = sntpMessage.toByteArray();
                DatagramPacket sntpRequest = new DatagramPacket(sntpBuffer, sntpBuffer.length, ntpServer, 123);
                // Set the transmit timestamp (seconds since 1/1/1900).
                NtpMessage.encodeTimestamp(sntpRequest.getData(), 40, (System.currentTimeMillis() / 1000.0) + OFFSET_1900_TO_1970);

                // Send the request to the NTP server.
                ntpSocket.send(sntpRequest);
                LOG.debug("SNTP.getDeltaTime(String): NTP request sent(" + ntpAddress + "), waiting for response...");
                // Receive the response from the NTP server.
                ntpSocket.receive(new DatagramPacket(sntpBuffer, sntpBuffer.length));
                long endTicks = System.currentTimeMillis();

                NtpMessage sntpResponse = new NtpMessage(sntpBuffer);

                // Local receive time in seconds since 1/1/1900
                double systemTimeS = endTicks/1000.0 + OFFSET_1900_TO_1970;

                // Half of the round-trip delay
                double halfDelay =
                        ((sntpResponse.receiveTimestamp - sntpResponse.originateTimestamp) +
                         (systemTimeS - sntpResponse.transmitTimestamp)) / 2.0;

                // Server time at the moment of receipt minus local receive time.
                deltaS = (long)(sntpResponse.transmitTimestamp + halfDelay - OFFSET_1900_TO_1970) * 1000 - endTicks;
                LOG.debug("SNTP.getDeltaTime(String): delta time is " + deltaS);
            } finally {
                if (ntpSocket != null) {
                    ntpSocket.close();
                }
            }
        }
        catch (Exception e) {
            // Any exception, including DNS failure or timeout, yields -1.
            return -1;
        }

        return deltaS;
    }

    /**
     * Queries the pool servers one after another, each allowed up to 1 s, and averages the
     * results, e.g. 120 and 80 give 100. Only results ≥ 0 count, so a negative delta is treated
     * like a failure. Returns 0, meaning local time, when none count.
     */
    public static long getDeltaTime()
    {
        long deltaS = 0;
        int n = 0;

        for (int i = 0; i < NtpServers.length; i++) {
            long d = getDeltaTime(NtpServers[i]);
            if (d >= 0) {
                n++;
                deltaS += d;
            }
        }

        if (n > 0) {
            deltaS /= n;
            LOG.debug("getDeltaTime: delta time: " + deltaS);
        } else {
            LOG.debug("getDeltaTime: use local time");
        }

        return deltaS;
    }
}
