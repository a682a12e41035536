/*
 * Asks a device for its name with a single UDP request and returns the name as US-ASCII text, or
 * null. The port picks one of two fixed request packets and the matching expected response header:
 * 8611 uses the first pair and any other port uses the second. The method sends once, then waits
 * on a 1000 ms receive timeout, allowing up to five timeouts. It reads only the first packet that
 * arrives; if that packet's header does not match, no name is returned. The socket is closed
 * before returning whenever one was opened.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.fenrovex.android.print.ij.util.NetUtils;

public class UdpPrinterQuery {

    /**
     * Request sent and response header expected when the port is 8611.
     */
    private static final byte nameQueryPacket[] = {
            0x42, 0x4A, 0x4E, 0x50, 0x01, 0x30, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
            0x00, 0x00, 0x00, 0x00
    };
    private static final byte nameQueryHeader[] = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x30, 0x00, 0x00
    };

    /**
     * Request sent and response header expected on every port other than 8611.
     */
    private static final byte nameQueryPacketV2[] = {
        0x42, 0x4A, 0x4E, 0x50, 0x02, 0x30, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
        0x00, 0x00, 0x00, 0x00
    };
    private static final byte nameQueryHeaderV2[] = {
        0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x30, 0x00, 0x00
    };

    private static final byte statusPacket[] = {
        0x42, 0x4A, 0x4E, 0x50, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x00, 0x00
    };
    private static final byte pingHeader[] = {
        0x42, 0x4A, 0x4E, 0x50, (byte) 0x80, 0x00, 0x00, 0x00
    };

    // queries the device name on the default port 8611
    public String queryName(String host) {
        return queryNameOnPort(host, 8611);
    }

    // any port other than 8611 uses the second request/response header pair
    public String queryNameOnPort(String host, int port) {
        String ret = null;
        byte[] rcvPayload;
        DatagramPacket pk;
        DatagramPacket rcvPk;
        DatagramSocket sock = null;

        if (host != null) {
            // A single 4096-byte buffer receives the reply, so longer datagrams are cut to 4096
            // bytes.
            rcvPayload = new byte[4096];

            try {
                sock = new DatagramSocket();

                // A receive that waits longer than 1000 ms throws an InterruptedIOException, and
                // the loop below counts it.
                sock.setSoTimeout(1000);

                if (port == 8611){
                    pk = new DatagramPacket(nameQueryPacket, nameQueryPacket.length,
                            InetAddress.getByName(host),
                            port);
                } else {
                    pk = new DatagramPacket(nameQueryPacketV2, nameQueryPacketV2.length,
                            InetAddress.getByName(host),
                            port);
                }

                rcvPk = new DatagramPacket(rcvPayload, rcvPayload.length);

                sock.send(pk);

                // A 100 ms pause follows the send before the first receive.
                Thread.sleep(100);
                int reqcnt = 0;
                // Up to five timeouts are allowed, so the wait can reach about five seconds before
                // giving up with null.
                while (reqcnt < 5) {
                    try {
                        sock.receive(rcvPk);
                        rcvPayload = rcvPk.getData();
                        if (port == 8611){
                            // compareBytes is checked against the first 8 bytes, and only a result
                            // of 0 is taken as a match.
                            if (0 == NetUtils.compareBytes(rcvPayload, nameQueryHeader, nameQueryHeader.length)) {
                                // Bytes 12 to 15 form an unsigned big-endian length. For example,
                                // 0,0,0,10 gives 10.
                                int payloadSize = NetUtils.toUnsigned(rcvPayload[12]) * 16777216 +
                                        NetUtils.toUnsigned(rcvPayload[13]) * 65536 +
                                        NetUtils.toUnsigned(rcvPayload[14]) * 256 +
                                        NetUtils.toUnsigned(rcvPayload[15]);
                                // The size must lie between 2 and 1024 and fit in the received
                                // length. With size 10, the datagram needs at least 26 bytes.
                                if (payloadSize >= 2 && payloadSize <= (rcvPayload.length - 1) && payloadSize <= 1024
                                        && 16 + payloadSize <= rcvPk.getLength()) {
                                    byte[] tmp = new byte[payloadSize - 2];
                                    // The name starts at offset 18, skipping the first two payload
                                    // bytes, so size 10 copies bytes 18 to 25, which is 8
                                    // characters.
                                    System.arraycopy(rcvPayload, 18, tmp, 0, payloadSize - 2);
                                    ret =
                                            new String(tmp, 0, payloadSize - 2, "US-ASCII");
                                }
                            }
                            // The loop stops after the first received packet, whether or not its
                            // header matched.
                            break;
                        }
                        else{
                            if (0 == NetUtils.compareBytes(rcvPayload, nameQueryHeaderV2, nameQueryHeaderV2.length)){
                                int payloadSize = NetUtils.toUnsigned(rcvPayload[12]) * 16777216 +
                                        NetUtils.toUnsigned(rcvPayload[13]) * 65536 +
                                        NetUtils.toUnsigned(rcvPayload[14]) * 256 +
                                        NetUtils.toUnsigned(rcvPayload[15]);
                                if (payloadSize >= 2 && payloadSize <= (rcvPayload.length - 1) && payloadSize <= 1024
                                        && 16 + payloadSize <= rcvPk.getLength()) {
                                    byte[] tmp = new byte[payloadSize - 2];
                                    System.arraycopy(rcvPayload, 18, tmp, 0, payloadSize - 2);
                                    ret =
                                            new String(tmp, 0, payloadSize - 2, "US-ASCII");
                                }
                            }
                            // Same stop rule for the second header pair.
                            break;
                        }
                    } catch (InterruptedIOException e) {
                        reqcnt++;
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                // ignored
            } catch (IOException ignored) {
                // ignored
            }

            // Reached after the send path completes or after a caught IOException or
            // InterruptedException.
            if (sock != null) {
                sock.close();
            }
        }
        return ret;
    }
}
