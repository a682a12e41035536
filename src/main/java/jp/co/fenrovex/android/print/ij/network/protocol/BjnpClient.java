/*
 * Implements a client that exchanges fixed-layout packets with a device over UDP and TCP. Every
 * packet has a 16-byte header carrying a command pair at bytes 4–5, a sequence number at 8–9, a
 * session id at 10–11 and a big-endian body length at 12–15. connect first opens a session with
 * one UDP datagram and keeps the returned id, then opens a TCP socket to the same host and port.
 * write, readInto, checkStatus and sendSetup then send requests over that socket and wait in
 * readPacket for each reply, matching its first eight bytes against a template. Every exchange
 * reuses one sendBuffer and one receiveBuffer, so calls must not overlap, and disconnect or close
 * clears the connection state so connect can run again.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import jp.co.fenrovex.android.print.ij.util.Deadline;
import jp.co.fenrovex.android.print.ij.util.NetUtils;

public class BjnpClient implements ProtocolListener {
    /**
     * Sequence numbers run from 1 to 0xFFFF and go into bytes 8–9 of every request; nextSequence
     * wraps past the top back to 1.
     */
    private static final int MIN_SEQUENCE = 1;
    private static final int MAX_SEQUENCE = 0xFFFF;
    
    /**
     * Fixed byte strings that openSession copies into the 64-byte name slots after the 24-byte
     * open header; androidScanner fills the third slot in SCAN mode and androidDocument fills it
     * otherwise.
     */
    private static final byte[] androidPrefix = {0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F,
                                                 0x00, 0x69, 0x00, 0x64, 0x00, 0x20};
    private static final byte[] androidUser = {0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F,
                                               0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x75, 0x00, 0x73,
                                               0x00, 0x65, 0x00, 0x72};
    private static final byte[] androidDocument = {0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F,
                                                   0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x64, 0x00, 0x6F,
                                                   0x00, 0x63, 0x00, 0x75, 0x00, 0x6D, 0x00, 0x65, 0x00, 0x6E,
                                                   0x00, 0x74};
    private static final byte[] androidScanner = {0x00, 0x61, 0x00, 0x6E, 0x00, 0x64, 0x00, 0x72, 0x00, 0x6F,
                                                  0x00, 0x69, 0x00, 0x64, 0x00, 0x20, 0x00, 0x73, 0x00, 0x63,
                                                  0x00, 0x61, 0x00, 0x6E, 0x00, 0x6E, 0x00, 0x65, 0x00, 0x72,
                                                  0x00, 0x00};
    
    /**
     * headerOpen is 24 bytes, not 16; bytes 12–15 hold 0x188 = 392, the body length, so header
     * plus body make the 408-byte datagram that openSession sends. Bytes 16–23 are overwritten
     * with the nonce when one is reused.
     */
    private static final byte[] headerOpen = {0x42, 0x4A, 0x4E, 0x50, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00, 0x01, (byte)0x88, 0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00};
    private static final byte[] headerProbe = {0x42, 0x4A, 0x4E, 0x50, 0x01, 0x11, 0x00, 0x00, 0x00, 0x00,
                                               0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] headerWrite = {0x42, 0x4A, 0x4E, 0x50, 0x01, 0x21, 0x00, 0x00, 0x00, 0x00,
                                               0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Only the first eight bytes of a reply are compared, so bytes 6–7 must be zero for a reply to
     * match; each Scan variant differs from its plain template only at byte 4.
     */
    private static final byte[] expectedWriteReply = {0x42, 0x4A, 0x4E, 0x50, (byte)0x81, 0x21, 0x00, 0x00};
    private static final byte[] expectedWriteReplyScan = {0x42, 0x4A, 0x4E, 0x50, (byte)0x82, 0x21, 0x00, 0x00};
    private static final byte[] headerRead = {0x42, 0x4A, 0x4E, 0x50, 0x01, 0x20, 0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] magicBjnp = {0x42, 0x4A, 0x4E, 0x50};
    private static final byte[] expectedReadReply = {0x42, 0x4A, 0x4E, 0x50, (byte)0x81, 0x20, 0x00, 0x00};
    private static final byte[] expectedReadReplyScan = {0x42, 0x4A, 0x4E, 0x50, (byte)0x82, 0x20, 0x00, 0x00};
    private static final byte[] headerStatus = {0x42, 0x4A, 0x4E, 0x50, 0x01, 0x31, 0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] expectedStatusReply = {0x42, 0x4A, 0x4E, 0x50, (byte)0x81, 0x31, 0x00, 0x00};
    /**
     * headerSetup declares a 4-byte body in bytes 12–15, and sendSetup overwrites that body at
     * bytes 16–19 with its argument.
     */
    private static final byte[] headerSetup = {0x42, 0x4A, 0x4E, 0x50, 0x02, 0x14, 0x00, 0x00, 0x00, 0x00,
                                               0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x1E};
    private static final byte[] expectedSetupReply = {0x42, 0x4A, 0x4E, 0x50, (byte)0x82, 0x14, 0x00, 0x00};
    private static final byte[] headerClose = {0x42, 0x4A, 0x4E, 0x50, 0x02, 0x13, 0x00, 0x00, 0x00, 0x00,
                                               0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] expectedCloseReply = {0x42, 0x4A, 0x4E, 0x50, (byte)0x82, 0x13, 0x00, 0x00};
    
    private static final int BJNP_HEADER_SIZE = 16;
    /**
     * 16448 is a 16-byte header plus 16432 body bytes; readPacket fills at most this much, and
     * write's largest packet (4096 + 16) fits.
     */
    private static final int BJNP_BUFFER_SIZE = 16448;
    
    /**
     * One counter shared by all request types; it starts at 1, so the first request after
     * construction uses 2.
     */
    private int sequence = MIN_SEQUENCE;
    
    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * 0 means no session; every TCP method refuses to run while it is 0.
     */
    private int sessionId = 0;
    private String lastHost = null;
    private int lastPort = 0;
    /**
     * Kept between openSession calls so that a rejected open can be retried with useLastNonce.
     */
    private long nonceLow = 0;
    private long nonceHigh = 0;
    private byte[] receiveBuffer;
    private byte[] sendBuffer;
    
    /**
     * Fixed to PRINT, so the SCAN branches below are never taken and connect skips sendSetup.
     */
    private final RequestType mode = RequestType.PRINT;
    
    /**
     * コンストラクタ
     */
    public BjnpClient() {
        // reset allocates both buffers; every request needs them before anything is sent.
        reset();
    }

    /*
     * reads one packet into receiveBuffer
     * returns response length, 0 if the packet is incomplete or not BJNP,
     * or (-1) if there was a stream error
     */
    private int readPacket(DataInputStream in) {
        // Reads until a whole packet is in, the buffer is full, or the Deadline reports expiry.
        Deadline t = new Deadline();
        int index = 0;
        boolean error = false;
        while (!t.isExpired() && index < receiveBuffer.length) {
            int count = 0;
            try {
                // A read timeout leaves count at 0, and the loop retries until the Deadline
                // expires, so a slow reply is still waited for.
                count = in.read(receiveBuffer, index, receiveBuffer.length - index);
            }
            catch (SocketTimeoutException ste) {
                // ignore
            }
            catch (IOException ex) {
                error = true;
                break;
            }
            // -1 from read means end of stream and is reported as -1, unlike a timeout, which is
            // reported as 0.
            if (count < 0) {
                error = true;
                break;
            }
            index += count;
            // The length field sits in bytes 12–15, so nothing can be judged until 16 bytes have
            // arrived.
            if (index < BJNP_HEADER_SIZE) {
                continue;
            }
            // Data not starting with magicBjnp ends the read with 0, not -1.
            if (NetUtils.compare(magicBjnp, receiveBuffer, magicBjnp.length) != 0) {
                break;
            }
            // Big-endian body length: bytes 00 00 01 00 give 256, so the packet counts as complete
            // once 272 bytes are in. Any extra bytes from the same read stay counted in index.
            int bodyLength = (NetUtils.toUnsigned(receiveBuffer[12]) * 256 + NetUtils.toUnsigned(receiveBuffer[13])) *  256 * 256
                    + NetUtils.toUnsigned(receiveBuffer[14]) * 256 + NetUtils.toUnsigned(receiveBuffer[15]);
            if (index >= BJNP_HEADER_SIZE + bodyLength) {
                return index;
            }
        }
        // Reached on timeout, a full buffer or a bad prefix (0), or on a stream error (-1).
        return (error ? (-1) : 0);
    }

    /**
     * Sends the setup command with the argument as a 4-byte big-endian body and expects the setup
     * reply. The parameter shadows the sessionId field, and the field still goes into bytes 10–11.
     */
    private boolean sendSetup(int sessionId) {
        if (socket == null || in == null || out == null) {
            return false;
        }
        if (this.sessionId == 0) {
            return false;
        }
        // With mode fixed to PRINT, this returns false before anything is sent.
        if (mode != RequestType.SCAN) {
            return false;
        }
        try {
            System.arraycopy(headerSetup, 0, sendBuffer, 0, headerSetup.length);
            int sequence = nextSequence();
            sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
            sendBuffer[9] = (byte)(sequence & 0xFF);
            sendBuffer[10] = (byte)((this.sessionId & 0xFF00) >>> 8);
            sendBuffer[11] = (byte)(this.sessionId & 0xFF);
            sendBuffer[16] = (byte) ((sessionId & 0xFF000000) >>> 24);
            sendBuffer[17] = (byte) ((sessionId & 0xFF0000) >>> 16);
            sendBuffer[18] = (byte) ((sessionId & 0xFF00) >>> 8);
            sendBuffer[19] = (byte) (sessionId & 0xFF);
             
            out.write(sendBuffer, 0, headerSetup.length);
            NetUtils.sleep(10);
            int count = readPacket(in);
            // Both 0 (no complete reply) and -1 count as failure.
            if (count < 1) {
                throw new IOException();
            }
            if (NetUtils.compare(expectedSetupReply, receiveBuffer, expectedSetupReply.length) != 0) {
                throw new IOException();
            }
        }
        catch (SocketTimeoutException ste) {
            return false;
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Sends one probe datagram carrying the given session id and returns true if any datagram
     * comes back within the receive timeout; the reply's content is not checked.
     */
    private boolean probePrinter(String host, int port, int sessionId) {
        // -> probe send request
        System.arraycopy(headerProbe, 0, sendBuffer, 0, headerProbe.length);
        int sequence = nextSequence();
        sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
        sendBuffer[9] = (byte)(sequence & 0xFF);
        sendBuffer[10] = (byte)((sessionId & 0xFF00) >>> 8);
        sendBuffer[11] = (byte)(sessionId & 0xFF);
        if (mode == RequestType.SCAN) {
            sendBuffer[4] = 0x02;
            sendBuffer[5] = 0x11;
        }
        else {
            sendBuffer[4] = 0x01;
            sendBuffer[5] = 0x11;
        }
        
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            // The 1000 ms timeout bounds the wait in receive below.
            udpSocket.setSoTimeout(1000);
            DatagramPacket packet = new DatagramPacket(sendBuffer, headerProbe.length, InetAddress.getByName(host), port);
            udpSocket.send(packet);
        }
        catch (IOException ex) {
            // udpSocket is still null if the DatagramSocket constructor itself threw.
            if (udpSocket != null) {
                udpSocket.close();
            }
            return false;
        }
        
        // <- probe receive
        NetUtils.pause();
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        try {
            udpSocket.receive(packet);
        }
        catch (IOException ex) {
            udpSocket.close();
            return false;
        }
        // Every path that created the UDP socket closes it before returning.
        udpSocket.close();
        
        return true;
        
    }
    
    /*
     * opens a UDP session
     * returns session ID (>0) or 0 on error
     */
    private int openSession(String host, int port, boolean useLastNonce) {
        // -> open send request
        // The datagram is cleared first, so nothing an earlier request left in sendBuffer goes
        // out in the name slots or the rest of the body.
        Arrays.fill(sendBuffer, 0, 408, (byte) 0);
        // The header goes over the zeroed area, and the name slots follow at offsets 24, 88 and
        // 152.
        System.arraycopy(headerOpen, 0, sendBuffer, 0, headerOpen.length);
        int sequence = nextSequence();
        sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
        sendBuffer[9] = (byte)(sequence & 0xFF);
        if (mode == RequestType.SCAN) {
            sendBuffer[4] = 0x02;
            sendBuffer[5] = 0x10;
            System.arraycopy(androidPrefix, 0, sendBuffer, headerOpen.length, androidPrefix.length);
            System.arraycopy(androidUser, 0, sendBuffer, headerOpen.length + 64, androidUser.length);
            System.arraycopy(androidScanner, 0, sendBuffer, headerOpen.length + 64 + 64, androidScanner.length);
        }
        else {
            sendBuffer[4] = 0x01;
            sendBuffer[5] = 0x10;
            System.arraycopy(androidPrefix, 0, sendBuffer, headerOpen.length, androidPrefix.length);
            System.arraycopy(androidUser, 0, sendBuffer, headerOpen.length + 64, androidUser.length);
            System.arraycopy(androidDocument, 0, sendBuffer, headerOpen.length + 64 + 64, androidDocument.length);
        }
        // For a retry after a rejected open, nonceLow goes big-endian into bytes 16–19 and
        // nonceHigh into bytes 20–23, replacing the header's trailing zeros.
        if (useLastNonce) {
            sendBuffer[16] = (byte)((nonceLow & 0xFF000000) >>> 24);
            sendBuffer[17] = (byte)((nonceLow & 0xFF0000) >>> 16);
            sendBuffer[18] = (byte)((nonceLow & 0xFF00) >>> 8);
            sendBuffer[19] = (byte)(nonceLow & 0xFF);
            sendBuffer[20] = (byte)((nonceHigh & 0xFF000000) >>> 24);
            sendBuffer[21] = (byte)((nonceHigh & 0xFF0000) >>> 16);
            sendBuffer[22] = (byte)((nonceHigh & 0xFF00) >>> 8);
            sendBuffer[23] = (byte)(nonceHigh & 0xFF);
        }
        else {
            // A fresh open discards any saved nonce.
            nonceLow = 0;
            nonceHigh = 0;
        }
        
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(1000);
            // 408 bytes are the 24-byte header plus six 64-byte slots, matching the length field
            // in headerOpen.
            DatagramPacket packet = new DatagramPacket(sendBuffer, 408,
                                                       InetAddress.getByName(host), port);
            udpSocket.send(packet);
        }
        catch (IOException ex) {
            if (udpSocket != null) {
                udpSocket.close();
            }
            return 0;
        }
        
        // <- open receive
        NetUtils.pause();
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        try {
            udpSocket.receive(packet);
        }
        catch (IOException ex) {
            udpSocket.close();
            return 0;
        }
        udpSocket.close();
        
        // The error code in bytes 6–7 and the echoed sequence in bytes 8–9 decide the outcome; a
        // reply carrying another sequence returns 0 and leaves the nonce untouched.
        int errorCode = NetUtils.toUnsigned(receiveBuffer[6]) * 256 + NetUtils.toUnsigned(receiveBuffer[7]);
        int responseSequence = NetUtils.toUnsigned(receiveBuffer[8]) * 256 + NetUtils.toUnsigned(receiveBuffer[9]);
        int responseSessionId = 0;
        if (responseSequence == sequence) {
            // On success, the id from bytes 10–11 (0 to 65535) is returned and the nonce is
            // cleared.
            if (errorCode == 0) {
                responseSessionId = NetUtils.toUnsigned(receiveBuffer[10]) * 256 + NetUtils.toUnsigned(receiveBuffer[11]);
                nonceLow = 0;
                nonceHigh = 0;
            }
            else {
                // On rejection, nonceLow counts the attempt and nonceHigh takes reply bytes 16–19,
                // ready for a retry with useLastNonce true; 0 is still returned.
                nonceLow++;
                nonceHigh = (NetUtils.toUnsigned(receiveBuffer[16]) * 256 + NetUtils.toUnsigned(receiveBuffer[17])) * 256 * 256
                        + NetUtils.toUnsigned(receiveBuffer[18]) * 256 + NetUtils.toUnsigned(receiveBuffer[19]);
            }
        }
        return responseSessionId;
    }

    /*
     * ensures the next sequence number is within boundaries
     */
    private int nextSequence() {
        // For example, at 0xFFFF the increment gives 0x10000, which is above MAX_SEQUENCE, so 1 is
        // returned.
        sequence++;
        if (MIN_SEQUENCE > sequence || MAX_SEQUENCE < sequence) {
            sequence = MIN_SEQUENCE;
        }
        return sequence;
    }
    
    /**
     * 通信接続
     * <p>UDPでセッションを開き、TCP接続を確立します。
     */
    public int connect(String target, int port, boolean useLastNonce) {
        // Return codes: -2 for a null target or an existing connection, -1 when the session open
        // fails, -3 when TCP setup fails, and 0 when connected.
        if (target == null) {
            return -2;
        }
        if (socket != null || in != null || out != null) {
            return -2;
        }
        
        lastHost = target;
        // The port serves both UDP and TCP; connectDefault passes 8611.
        lastPort = port;
        // A session id of 0 means failure; clearing host and port here means no probe is sent for
        // this failed attempt.
        sessionId = openSession(lastHost, lastPort, useLastNonce);
        if (sessionId == 0) {
            lastHost = null;
            lastPort = 0;
            return -1;
        }
        NetUtils.sleep(500);
        
        boolean ok = true;
        try {
            socket = new Socket();
            InetSocketAddress remoteAddr = new InetSocketAddress(lastHost, lastPort);
            // Connect waits at most 3000 ms; with mode PRINT, reads time out after 1000 ms, and
            // readPacket treats each timeout as retry-until-deadline.
            socket.connect(remoteAddr, 3000);
            if (mode == RequestType.PRINT) {
                socket.setSoTimeout(1000);
            }
            else {
                socket.setSoTimeout(40000);
            }
            // Disables Nagle's algorithm so that small request headers are sent at once.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            if (mode != RequestType.PRINT) {
                NetUtils.pause();
                sendSetup(30);
            }
        }
        catch (IOException ex) {
            ok = false;
        }
        
        // close() here also sends the UDP probe, because sessionId and lastHost are still set, and
        // then clears all connection state.
        if (!ok) {
            close();
        }
        return (ok ? 0 : -3);
    }

    public int connectDefault(String remoteDevice, boolean useLastNonce) {
        return connect(remoteDevice, 8611, useLastNonce);
    }

    public int read(byte[] targetBytes, int readLength) {
        // Reads into the start of targetBytes, with the same results as readInto.
        return readInto(targetBytes, 0, readLength);
    }

    /**
     * Sends bytes from sourceBytes starting at writeOffset in one or more write packets, each
     * answered with an accepted count. Returns the bytes accepted, or -1 on bad state, bad
     * arguments or any protocol error.
     */
    public int write(byte[] sourceBytes, int writeOffset, int writeLength) {
        if (socket == null || in == null || out == null || sessionId == 0 ||
            sourceBytes == null || writeLength < 1) {
            return -1;
        }
        // Longer requests are cut to 4096, so callers must check the returned count and send the
        // rest themselves.
        if (writeLength > 4096) {
            writeLength = 4096;
        }
        
        // A single Deadline bounds the whole loop, including every resend of the remaining bytes.
        Deadline t = new Deadline();
        int index = 0;
        try {
            while (!t.isExpired()) {
                System.arraycopy(headerWrite, 0, sendBuffer, 0, headerWrite.length);
                if (mode == RequestType.SCAN) {
                    sendBuffer[4] = 0x02;
                    sendBuffer[5] = 0x21;
                }
                else {
                    sendBuffer[4] = 0x01;
                    sendBuffer[5] = 0x21;
                }
                int sequence = nextSequence();
                sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
                sendBuffer[9] = (byte)(sequence & 0xFF);
                sendBuffer[10] = (byte)((sessionId & 0xFF00) >>> 8);
                sendBuffer[11] = (byte)(sessionId & 0xFF);
                // The body length is the number of bytes still unsent; each pass resends
                // everything from index onward.
                sendBuffer[12] = (byte)(((writeLength - index) & 0xFF000000) >>> 24);
                sendBuffer[13] = (byte)(((writeLength - index) & 0xFF0000) >>> 16);
                sendBuffer[14] = (byte)(((writeLength - index) & 0xFF00) >>> 8);
                sendBuffer[15] = (byte)((writeLength - index) & 0xFF);
    
                System.arraycopy(sourceBytes, writeOffset + index, sendBuffer, BJNP_HEADER_SIZE, writeLength - index);
                // Up to four attempts on a write timeout; the fourth rethrows, and the outer catch
                // turns that into a return of index.
                for (int retry = 0; retry < 4; retry++) {
                    try {
                        out.write(sendBuffer, 0, writeLength - index + BJNP_HEADER_SIZE);
                        break;
                    }
                    catch (SocketTimeoutException ste) {
                        if (retry >= 3) {
                            throw ste;
                        }
                    }
                }
                int responseLength = readPacket(in);
                // No reply in time (0) fails like a stream error, so an earlier reply still in
                // receiveBuffer is never taken for this one.
                if (responseLength < 1) {
                    throw new IOException();
                }
                if (mode == RequestType.SCAN) {
                    if (NetUtils.compare(expectedWriteReplyScan, receiveBuffer, expectedWriteReplyScan.length) != 0) {
                        throw new IOException();
                    }
                }
                else {
                    if (NetUtils.compare(expectedWriteReply, receiveBuffer, expectedWriteReply.length) != 0) {
                        throw new IOException();
                    }
                }
                
                // Reply bytes 16–19 give how many bytes the device accepted. With writeLength 4096
                // and an answer of 1000, index becomes 1000 and the next pass sends the remaining
                // 3096 starting at writeOffset + 1000.
                int answerLength = (NetUtils.toUnsigned(receiveBuffer[16]) * 256 + NetUtils.toUnsigned(receiveBuffer[17])) * 256 * 256
                        + NetUtils.toUnsigned(receiveBuffer[18]) * 256 + NetUtils.toUnsigned(receiveBuffer[19]);
                // An answer larger than what was sent is treated as a protocol error.
                if (answerLength < 0 || answerLength > writeLength - index) {
                    throw new IOException();
                }
                index += answerLength;
                if (index < writeLength) {
                    NetUtils.sleep(200);
                    continue;
                }
                
                return index;
            }
        }
        catch (SocketTimeoutException ste) {
            // ignore
        }
        catch (IOException ex) {
            return -1;
        }
        // A write that still times out after retries, or an expired Deadline, returns the count
        // accepted so far, which may be 0.
        return index;
    }

    /*
     * make ready to reuse
     */
    void reset() {
        // Unlike disconnect, reset sets lastPort to 8611 rather than 0, and it does not close a
        // socket that is still open.
        receiveBuffer = new byte[BJNP_BUFFER_SIZE];
        sendBuffer = new byte[BJNP_BUFFER_SIZE];
        socket = null;
        in = null;
        out = null;
        sessionId = 0;
        lastHost = null;
        lastPort = 8611;
    }
    
    /**
     * With generalUse true, waits NetUtils.sleep(40000) before closing and sends no probe. With
     * false, closes at once and, if a session was open, sends probePrinter with the old session
     * id. Either way every connection field is cleared, so connect's already-connected check
     * passes afterwards.
     */
    public void disconnect(boolean generalUse) {
        try {
            if (socket != null) {
                if (generalUse) {
                    NetUtils.sleep(40000);
                }
                socket.close();
            }
        }
        catch (IOException ex) {
            // ignore
        }
        // The probe runs after the TCP close, and its result is ignored.
        if (sessionId != 0 && lastHost != null && lastPort != 0 && !generalUse) {
            probePrinter(lastHost, lastPort, sessionId);
        }
        socket = null;
        in = null;
        out = null;
        sessionId = 0;
        lastHost = null;
        lastPort = 0;
    }

    /**
     * Sends one read request and copies the body of one reply into targetBytes at offsetTarget.
     * Returns the byte count, which may be 0, or -1.
     */
    public int readInto(byte[] targetBytes, int offsetTarget, int readLength) {
        if (socket == null || in == null || out == null || sessionId == 0 ||
            targetBytes == null || readLength < 1) {
            return -1;
        }

        int index = 0;

        try {
            System.arraycopy(headerRead, 0, sendBuffer, 0, headerRead.length);
            int sequence = nextSequence();
            sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
            sendBuffer[9] = (byte)(sequence & 0xFF);
            sendBuffer[10] = (byte)((sessionId & 0xFF00) >>> 8);
            sendBuffer[11] = (byte)(sessionId & 0xFF);
            if (mode == RequestType.SCAN) {
                sendBuffer[4] = 0x02;
                sendBuffer[5] = 0x20;
            }
            else {
                sendBuffer[4] = 0x01;
                sendBuffer[5] = 0x20;
            }
            
            out.write(sendBuffer, 0, headerRead.length);
            NetUtils.sleep(10);
            
            int responseLength = readPacket(in);
            // A reply shorter than a header fails, and so do 0 and -1 from readPacket.
            if (responseLength < BJNP_HEADER_SIZE) {
                throw new IOException();
            }
            if (mode == RequestType.SCAN) {
                if (NetUtils.compare(expectedReadReplyScan, receiveBuffer, expectedReadReplyScan.length) != 0) {
                    throw new IOException();
                }
            }
            else {
                if (NetUtils.compare(expectedReadReply, receiveBuffer, expectedReadReply.length) != 0) {
                    throw new IOException();
                }
            }
            
            // Body length from bytes 12–15; it must fit readLength, the bytes that actually
            // arrived and the target array.
            int answerLength = NetUtils.toUnsigned(receiveBuffer[12]) * 256 * 256 * 256 + NetUtils.toUnsigned(receiveBuffer[13]) * 256 * 256
                    + NetUtils.toUnsigned(receiveBuffer[14]) * 256 + NetUtils.toUnsigned(receiveBuffer[15]);
            // For example, responseLength 272 allows at most 256 body bytes; an answerLength of
            // 256 with readLength 200 is rejected rather than truncated, and that data is dropped.
            if (answerLength < 0 || answerLength > readLength
                    || answerLength > responseLength - BJNP_HEADER_SIZE) {
                throw new IOException();
            }
            // Also rejects a negative offset, so the arraycopy below stays inside targetBytes.
            if (offsetTarget < 0 || offsetTarget > targetBytes.length - answerLength) {
                throw new IOException();
            }
            System.arraycopy(receiveBuffer, BJNP_HEADER_SIZE, targetBytes, offsetTarget, answerLength);
            index += answerLength;
        }
        catch (SocketTimeoutException ste) {
            return -1;
        }
        catch (IOException ex) {
            return -1;
        }
        
        return index;
    }

    public void close() {
        // Same as disconnect(false): an immediate close plus the UDP probe.
        disconnect(false);
    }

    /**
     * Returns true only if a reply matching expectedStatusReply arrives; nothing past its first
     * eight bytes is read.
     */
    public boolean checkStatus() {
        if (socket == null || in == null || out == null || sessionId == 0) {
            return false;
        }
        // Advances the counter once more, so the status request skips one sequence number.
        nextSequence();
        try {
            System.arraycopy(headerStatus, 0, sendBuffer, 0, headerStatus.length);
            int sequence = nextSequence();
            sendBuffer[8] = (byte)((sequence & 0xFF00) >>> 8);
            sendBuffer[9] = (byte)(sequence & 0xFF);
            sendBuffer[10] = (byte)((sessionId & 0xFF00) >>> 8);
            sendBuffer[11] = (byte)(sessionId & 0xFF);

            out.write(sendBuffer, 0, headerStatus.length);
            NetUtils.sleep(10);
            int count = readPacket(in);
            // Both 0 (no complete reply) and -1 count as failure.
            if (count < 1) {
                throw new IOException();
            }
            if (NetUtils.compare(expectedStatusReply, receiveBuffer, expectedStatusReply.length) != 0) {
                throw new IOException();
            }
        }
        catch (SocketTimeoutException ste) {
            return false;
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }
    
}
