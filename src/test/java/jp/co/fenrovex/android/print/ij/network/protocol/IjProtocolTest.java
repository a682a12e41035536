/*
 * Runs a fake printer on a loopback address. A UDP thread answers every datagram with a
 * header-only reply and records session opens. A TCP server echoes the length of each write packet
 * and answers each read packet with the next scripted body. Tests drive BjnpClient,
 * PrinterInfoFetcher and ResponseParser against it. start and stop open and close the sockets
 * around each test, and the closing makes the server threads' blocking calls throw, which ends
 * them.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IJ protocol's session, packet and reply rules, against a printer whose replies a test scripts. */
@RunWith(RobolectricTestRunner.class)
public class IjProtocolTest {
    /**
     * Every 127.x.x.x address is loopback, so the fake printer needs no network.
     */
    private static final String HOST = "127.0.0.9";

    /** Session opens received, each datagram whole. */
    private final List<byte[]> opens = new ArrayList<>();
    /** Bodies of the next read replies, in order. */
    private final LinkedBlockingQueue<String> reads = new LinkedBlockingQueue<>();
    /**
     * Volatile because a test thread changes it while connection threads read it.
     */
    private volatile boolean answerWrites = true;
    private DatagramSocket udp;
    private ServerSocket tcp;

    /**
     * The reply keeps the request's other header bytes, including the sequence number in bytes 8
     * and 9, and writes the body length big-endian; a 4-byte body gives bytes 12 to 15 of 0, 0, 0,
     * 4.
     */
    private static byte[] reply(byte[] request, int type, byte[] body) {
        byte[] p = Arrays.copyOf(request, 16 + body.length);
        p[4] = (byte) 0x81;
        p[5] = (byte) type;
        p[6] = 0;
        p[7] = 0;
        p[12] = (byte) (body.length >>> 24);
        p[13] = (byte) (body.length >>> 16);
        p[14] = (byte) (body.length >>> 8);
        p[15] = (byte) body.length;
        System.arraycopy(body, 0, p, 16, body.length);
        return p;
    }

    @Before
    public void start() throws IOException {
        // UDP and TCP have separate port spaces, so both sockets can use 8611 on the same host.
        udp = new DatagramSocket(new InetSocketAddress(HOST, 8611));
        tcp = new ServerSocket();
        // Must be set before bind, so the next test can bind the port again while earlier
        // connections are still in TIME_WAIT.
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(HOST, 8611));
        new Thread(() -> {
            // The buffer is reused for every datagram, which is why each recorded open is copied,
            // trimmed to its received length.
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    udp.receive(in);
                    if (buf[5] == 0x10) {
                        synchronized (opens) {
                            opens.add(Arrays.copyOf(buf, in.getLength()));
                        }
                    }
                    // The reply is built from the first 16 bytes of the buffer only, because the
                    // body is empty.
                    byte[] out = reply(buf, buf[5], new byte[0]);
                    out[10] = 0;
                    out[11] = 1;
                    udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = tcp.accept();
                    // Each connection gets its own thread, so a session left open doesn't block
                    // the next accept.
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[16];
                // readFully blocks until all 16 bytes arrive and throws once the client closes,
                // which ends the loop.
                in.readFully(header);
                int length = (header[12] & 0xFF) << 24 | (header[13] & 0xFF) << 16
                        | (header[14] & 0xFF) << 8 | (header[15] & 0xFF);
                // The body is read and thrown away so that the next read starts at a header.
                in.readFully(new byte[length]);
                if (header[5] == 0x21 && answerWrites) {
                    // The body of the reply is the request's four length bytes, so a 100-byte
                    // write is answered with 00 00 00 64; with answerWrites false, writes get no
                    // reply at all.
                    out.write(reply(header, 0x21, Arrays.copyOfRange(header, 12, 16)));
                } else if (header[5] == 0x20) {
                    String body = reads.poll();
                    // Once the script runs out, read replies carry an empty body.
                    out.write(reply(header, 0x20, (body == null ? "" : body).getBytes(StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    @After
    public void stop() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Wraps the given parameter elements in a response document for the named operation, with the
     * response set to OK.
     */
    private static String response(String operation, String params) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"urn:ivec\"><ivec:contents>"
                + "<ivec:operation>" + operation + "</ivec:operation><ivec:param_set servicetype=\"print\">"
                + "<ivec:response>OK</ivec:response>" + params + "</ivec:param_set></ivec:contents></cmd>";
    }

    @Test
    public void aWriteTheAnswerNeverComesForFailsAndTheNextOpenCarriesNoOldData() {
        BjnpClient client = new BjnpClient();
        // The first write gets its 100-byte echo; after answerWrites is cleared, the 4096-byte
        // write waits for an answer that never comes.
        assertEquals(0, client.connectDefault(HOST, false));
        byte[] data = new byte[4096];
        Arrays.fill(data, (byte) 0x55);
        assertEquals(100, client.write(data, 0, 100));
        answerWrites = false;
        // The earlier reply, still in the buffer, must not count as this one's.
        assertEquals(-1, client.write(data, 0, 4096));
        client.close();

        // Reconnecting after the failed write lets the test compare the two recorded opens.
        assertEquals(0, client.connectDefault(HOST, false));
        client.close();
        synchronized (opens) {
            byte[] first = opens.get(0);
            byte[] second = opens.get(1);
            // Only the sequence number (bytes 8 and 9) may differ.
            second[8] = first[8];
            second[9] = first[9];
            assertArrayEquals(first, second);
        }
    }

    @Test
    public void aCapabilityReplySplitOverTwoReadsIsTakenWhole() {
        String capability = response("GetCapabilityResponse",
                "<ivec:support_data_format>JPEG</ivec:support_data_format>"
                + "<ivec:papersize>iso_a4_210x297mm,na_letter_8.5x11in</ivec:papersize>");
        // Split at character 150, so the fetcher must join two read replies into one document; the
        // configuration reply is queued last for the request that follows.
        reads.add(capability.substring(0, 150));
        reads.add(capability.substring(150));
        reads.add(response("GetConfigurationResponse", "<ivec:papersize>iso_a4_210x297mm</ivec:papersize>"));

        PrinterInfoFetcher fetcher = new PrinterInfoFetcher();
        assertTrue(fetcher.fetchInfo(HOST));
        assertEquals(capability, fetcher.getCapabilities());
    }

    @Test
    public void anEmptyElementInJobstatusKeepsTheParamsAfterIt() throws InterruptedException {
        ResponseParser parser = new ResponseParser();
        // An array, so the lambda can store the result while the test thread reads it after join.
        int[] type = {0};
        // Parsed on its own thread, so a parse that never ends fails the test instead of hanging.
        Thread parse = new Thread(() -> type[0] = parser.parse(new StringReader(response("GetStatusResponse",
                "<ivec:jobstatus><ivec:jobID>00000003</ivec:jobID><ivec:info></ivec:info></ivec:jobstatus>"
                + "<ivec:status>processing</ivec:status><ivec:status_detail>MediaJam</ivec:status_detail>"))));
        parse.setDaemon(true);
        parse.start();
        // Waits at most five seconds; a parse still running leaves type[0] at 0, and the assert
        // below fails.
        parse.join(5000);
        assertEquals(1, type[0]);
        // The job ID 00000003 must be read as job 3, and the status elements after the empty info
        // element must still be parsed.
        assertEquals(2, parser.getStatusForJob(3));
        assertEquals(2, parser.getStatusDetailForJob(3));
    }
}
