/*
 * Finds printers by sending one BJNP discovery datagram to UDP port 8611, at the broadcast address
 * unless the ij.search.address property names another, and reading the replies. receiveResponse
 * collects a reply into receiveBuffer, and the callers then copy the IP and MAC from fixed
 * offsets. searchPrinters checks each responder's IEEE 1284 ID and reports accepted ones, while
 * resolveIpAddress looks for one MAC. The buffers are instance fields reused by every call, so two
 * searches running at once on one instance would overwrite each other's data.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.fenrovex.android.print.ij.util.NetUtils;

public class PrinterSearcher implements ProtocolListener
{
    /**
     * Receive timeout in milliseconds; with TRY_COUNT at 5, a search ends after five timed-out
     * receives, so at least 5 seconds.
     */
    private static final int SEARCH_TIMEOUT = 1000;
    private static final int TRY_COUNT = 5;
    private static final int RECEIVE_TRY_COUNT = 10;

    private static final int DATA_BUFFER_SIZE = 0x1000; // 4KB Data Buffer
    private static final int UDP_BJNP_PORT = 8611;

    // BJNP discovery request header
    private static final byte[] requestHeader = { 'B', 'J', 'N', 'P', (byte)1, (byte)1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,

            (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00
    };

	private static final byte[] responseHeader = { //
		'B', 'J', 'N', 'P', (byte) 0x81,
		(byte) 0x01, (byte) 0x00, (byte) 0x00,
	};

	private UdpPrinterQuery nameQuery = new UdpPrinterQuery();

	private byte[] receiveBuffer = new byte[DATA_BUFFER_SIZE];

	private byte[] ipBytes = new byte[4];

	private byte[] macBytes = new byte[6];

	/**
	 * Where searches are sent: the system property ij.search.address, else the broadcast address.
	 */
	private static String searchAddress() {
		return System.getProperty("ij.search.address", "255.255.255.255");
	}

	private int receiveResponse(DatagramSocket serverSocket) throws IOException {
		int position = 0;
		// position restarts at 0 on every call, so each reply overwrites the last from the
		// buffer's start. One reply may also span several datagrams.
		for (int count = 0; count < RECEIVE_TRY_COUNT && position < receiveBuffer.length; count++) {
			DatagramPacket rcv = new DatagramPacket(receiveBuffer, position, receiveBuffer.length - position);
			serverSocket.receive(rcv);
			int recvLen = rcv.getLength();
			if (recvLen < 1) {
				return -1;
			}
			position += recvLen;
			// Fewer bytes than the 8-byte response header so far, so wait for more.
			if (position < responseHeader.length) {
				NetUtils.trace();
				continue;
			}

			if (NetUtils.compare(responseHeader, receiveBuffer,
					responseHeader.length) != 0) {
				return -1;
			}

			// Payload length, big-endian, in bytes 12-15 of the 16-byte header.
			int value = (NetUtils.toUnsigned(receiveBuffer[12]) << 24)
					+ (NetUtils.toUnsigned(receiveBuffer[13]) << 16)
					+ (NetUtils.toUnsigned(receiveBuffer[14]) << 8)
					+ (NetUtils.toUnsigned(receiveBuffer[15]));
			// Complete once the 16-byte header and payload are in: a length field of 0x00000020
			// (32) needs position of at least 48.
			if (position >= value + 16) {
				return position;
			}
			NetUtils.trace();
		}
		return -1;
	}

    /**
     * UDP broadcast call search printer to MAC address and resolve IP.
     *
     * @param mac 6 bytes MAC address.
     * @return dotted decimal IP such as "192.168.1.2". If IP is not found, null will return.
     */
    public String resolveIpAddress(byte[] mac) {
        final int RETRY_COUNT = 3;
        final int RETRY_INTERVAL = 3000;            // packet retry interval (msec)

        DatagramSocket cs = null;
        String ip = null;
        // Up to three attempts, each on a fresh socket, with a 3-second pause after every failed
        // one. With no replies at all this takes about 24 seconds.
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                cs = new DatagramSocket();
                cs.setSoTimeout(SEARCH_TIMEOUT);
                DatagramPacket send = new DatagramPacket(requestHeader,
                        requestHeader.length, InetAddress
                                .getByName(searchAddress()), UDP_BJNP_PORT);
                cs.send(send);

                NetUtils.trace();
                // Only receive timeouts count towards the limit.
                int count = 0;
                while (count < TRY_COUNT) {
                    try {
                        int position = receiveResponse(cs);
                        // A rejected or incomplete reply just waits for the next one without using
                        // up a try.
                        if (position <= 0) {
                            continue;
                        }
                        // The reply carries the IPv4 address at offset 28 and the MAC at offset
                        // 22.
                        System.arraycopy(receiveBuffer, 28, ipBytes, 0, ipBytes.length);
                        System.arraycopy(receiveBuffer, 22, macBytes, 0, macBytes.length);

						// Compares only the first 6 bytes, so mac must hold at least 6 bytes.
						if (NetUtils.compare(macBytes, mac, 6) == 0) {
						    ip = NetUtils.toUnsigned(ipBytes[0]) + "." + NetUtils.toUnsigned(ipBytes[1]) + "." + NetUtils.toUnsigned(ipBytes[2])
                                + "." + NetUtils.toUnsigned(ipBytes[3]);
							// Leaves only the receive loop; finally closes the socket, and the
							// outer loop stops because ip is set.
							break;
						}
					} catch (InterruptedIOException ex) {
						count++;
					}
				}
			} catch (UnknownHostException ex) {
			} catch (IOException ex) {
			} finally {
				if (cs != null) {
					cs.disconnect();
					cs.close();
				}
			}
			if (ip != null) {
				break;
			}
			// An interrupt during this sleep ends the lookup, and the thread keeps its interrupt
			// status.
			try {
				Thread.sleep(RETRY_INTERVAL);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return ip;
	}

	/**
	 * Search Printer.
	 *
	 * @param searchListener Result Listener.
	 */
	public void searchPrinters(SearchListener searchListener) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(SEARCH_TIMEOUT);
			DatagramPacket packet = new DatagramPacket(requestHeader,
					requestHeader.length, InetAddress
							.getByName(searchAddress()), UDP_BJNP_PORT);
			socket.send(packet);

			NetUtils.trace();

			// Only receive timeouts count towards the limit.
			int count = 0;
			while (count < TRY_COUNT) {
				try {
					int position = receiveResponse(socket);
					if (position <= 0) {
						continue;
					}

					System.arraycopy(receiveBuffer, 28, ipBytes, 0,
							ipBytes.length);
					System.arraycopy(receiveBuffer, 22, macBytes, 0,
							macBytes.length);

					BJNPData dev = new BJNPData();

					// Each valid reply makes a fresh BJNPData and nothing records earlier devices,
					// so repeated replies from one printer are each reported.
					if (dev.setIpAddress(ipBytes) == null) {
						continue;
					}

					if (dev.setMacAddress(macBytes) == null) {
						continue;
					}

					// Asks the printer itself for its IEEE 1284 ID; a null or non-matching ID
					// drops the device.
					String ieee1284 = nameQuery.queryName(dev.getIpAddress());
					if (!dev.setIeee1284Id(ieee1284)) {
						continue;
					}
                    if (searchListener != null) {
                        searchListener.onDeviceFound(dev);
					}
				} catch (InterruptedIOException ex) {
					count++;
				}
			}

		} catch (UnknownHostException ex) {
		} catch (IOException ex) {
		}

		if (socket != null) {
			socket.close();
		}
	}

}
