/*
 * STAND-IN, not a real device: a plain stand-in for IJ network printers, for tests and local runs.
 * It answers the search, name query, session and framed TCP packets that the plug-in's
 * ij.network.protocol code sends, answers the ivec XML commands, and keeps every JPEG page it
 * receives as a file.
 *
 * Alone:   java stubs/ij/standin/IjPrinterStandIn.java <pages-dir> <printer>...
 * printer: model/mac/paper-sizes/paper-types[/formats], lists comma-separated, formats JPEG when
 *          left out, e.g. IJ-100/00:11:22:33:44:01/iso_a4_210x297mm,na_letter_8.5x11in/plain,photo
 * Searches are answered on 127.0.0.1:8611 (the plug-in's ij.search.address); printer n (from 1)
 * serves 127.0.0.(n+1):8611 over UDP and TCP. Pages go to <pages-dir>/<model>-<n>.jpg.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IjPrinterStandIn {
    public static final int PORT = 8611;

    private final File pagesDir;
    private final List<Printer> printers = new ArrayList<>();
    private final List<AutoCloseable> open = new ArrayList<>();
    private volatile boolean closed = false;

    public IjPrinterStandIn(File pagesDir, String... specs) throws IOException {
        this.pagesDir = pagesDir;
        pagesDir.mkdirs();
        for (int i = 0; i < specs.length; i++) {
            printers.add(new Printer(specs[i], InetAddress.getByName("127.0.0." + (i + 2))));
        }
        DatagramSocket search = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        track(search);
        start(() -> serveSearch(search));
        for (Printer printer : printers) {
            printer.start();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: IjPrinterStandIn <pages-dir> <model/mac/sizes/types[/formats]>...");
            System.exit(2);
        }
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        IjPrinterStandIn standIn = new IjPrinterStandIn(new File(args[0]), specs);
        for (Printer printer : standIn.printers) {
            System.out.println(printer.model + " " + printer.macText + " at " + printer.address.getHostAddress());
        }
        Thread.currentThread().join();
    }

    /** Stops answering: closes every socket, including open connections. */
    public void close() {
        closed = true;
        synchronized (open) {
            for (AutoCloseable c : open) {
                try {
                    c.close();
                } catch (Exception e) {
                    // already closed
                }
            }
            open.clear();
        }
    }

    private void track(AutoCloseable c) {
        synchronized (open) {
            open.add(c);
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "ij-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** A reply header of the given type that echoes the request's sequence and session. */
    private static byte[] packet(byte[] request, int kind, int type, byte[] body) {
        byte[] p = new byte[16 + body.length];
        p[0] = 'B';
        p[1] = 'J';
        p[2] = 'N';
        p[3] = 'P';
        p[4] = (byte) kind;
        p[5] = (byte) type;
        System.arraycopy(request, 8, p, 8, 4);
        putInt(p, 12, body.length);
        System.arraycopy(body, 0, p, 16, body.length);
        return p;
    }

    private static void putInt(byte[] b, int at, int value) {
        b[at] = (byte) (value >>> 24);
        b[at + 1] = (byte) (value >>> 16);
        b[at + 2] = (byte) (value >>> 8);
        b[at + 3] = (byte) value;
    }

    private static boolean isBjnp(byte[] b, int length) {
        return length >= 16 && b[0] == 'B' && b[1] == 'J' && b[2] == 'N' && b[3] == 'P';
    }

    /** Answers each search request with one reply per printer: MAC at byte 22, IP at 28. */
    private void serveSearch(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!closed) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                if (!isBjnp(buf, in.getLength()) || buf[4] != 1 || buf[5] != 1) {
                    continue;
                }
                for (Printer printer : printers) {
                    byte[] body = new byte[16];
                    System.arraycopy(printer.mac, 0, body, 6, 6);
                    System.arraycopy(printer.address.getAddress(), 0, body, 12, 4);
                    byte[] reply = packet(buf, 0x81, 0x01, body);
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One served printer. */
    private class Printer {
        final String model;
        final String macText;
        final byte[] mac = new byte[6];
        final String sizes;
        final String types;
        final String formats;
        final InetAddress address;
        private int nextJobId = 1;
        private int nextSession = 1;
        private int pages = 0;
        /** The job that StartJob opened and EndJob has not yet closed, or 0. */
        volatile int currentJob = 0;

        Printer(String spec, InetAddress address) {
            String[] f = spec.split("/");
            model = f[0];
            macText = f[1];
            String[] octets = macText.split(":");
            for (int i = 0; i < 6; i++) {
                mac[i] = (byte) Integer.parseInt(octets[i], 16);
            }
            sizes = f[2];
            types = f[3];
            formats = f.length > 4 ? f[4] : "JPEG";
            this.address = address;
        }

        void start() throws IOException {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, PORT));
            track(udp);
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(address, PORT));
            track(tcp);
            IjPrinterStandIn.start(() -> serveUdp(udp));
            IjPrinterStandIn.start(() -> {
                while (!closed) {
                    try {
                        Socket s = tcp.accept();
                        track(s);
                        IjPrinterStandIn.start(() -> new Connection(this, s).run());
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }

        /** Name query (0x30), session open (0x10) and the close probe (0x11). */
        private void serveUdp(DatagramSocket socket) {
            byte[] buf = new byte[4096];
            while (!closed) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    if (!isBjnp(buf, in.getLength())) {
                        continue;
                    }
                    byte[] reply;
                    int type = buf[5] & 0xFF;
                    if (type == 0x30) {
                        byte[] id = ("MFG:Canon;CMD:BJL,IVEC;MDL:" + model + ";")
                                .getBytes(StandardCharsets.US_ASCII);
                        byte[] body = new byte[2 + id.length];
                        body[0] = (byte) (body.length >>> 8);
                        body[1] = (byte) body.length;
                        System.arraycopy(id, 0, body, 2, id.length);
                        reply = packet(buf, 0x80 | buf[4], type, body);
                    } else if (type == 0x10) {
                        reply = packet(buf, 0x80 | buf[4], type, new byte[0]);
                        int session = nextSession();
                        reply[10] = (byte) (session >>> 8);
                        reply[11] = (byte) session;
                    } else if (type == 0x11) {
                        reply = packet(buf, 0x80 | buf[4], type, new byte[0]);
                    } else {
                        continue;
                    }
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }

        synchronized int nextSession() {
            int session = nextSession;
            nextSession = nextSession % 0xFFFF + 1;
            return session;
        }

        synchronized int nextJobId() {
            return nextJobId++;
        }

        synchronized File nextPageFile() {
            return new File(pagesDir, model + "-" + (++pages) + ".jpg");
        }

        String capabilityBody() {
            StringBuilder b = new StringBuilder()
                    .append(element("support_data_format", formats))
                    .append(element("papersize", sizes))
                    .append(element("papertype", types));
            for (String size : sizes.split(",")) {
                b.append("<ivec:printarea_borderless papersize=\"").append(size)
                        .append("\">0,0,0,0</ivec:printarea_borderless>");
            }
            return b.append(element("borderlessprint", "ON,OFF")).toString();
        }
    }

    private static String element(String name, Object value) {
        return "<ivec:" + name + ">" + value + "</ivec:" + name + ">";
    }

    private static final Pattern TAG = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</");

    /** The text of the first element with that local name, or null. */
    private static String tag(String xml, String name) {
        Matcher m = TAG.matcher(xml);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2);
            }
        }
        return null;
    }

    /** One TCP connection: write, read and status packets. */
    private class Connection {
        private final Printer printer;
        private final Socket socket;
        /** Written bytes not yet taken as a command or as page data. */
        private final ByteArrayOutputStream unread = new ByteArrayOutputStream();
        private ByteArrayOutputStream page;
        private int dataRemaining = 0;
        /** Reply to the last command, until a read takes it. */
        private String reply;

        Connection(Printer printer, Socket socket) {
            this.printer = printer;
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (!closed) {
                    byte[] header = new byte[16];
                    in.readFully(header);
                    int length = ((header[12] & 0xFF) << 24) | ((header[13] & 0xFF) << 16)
                            | ((header[14] & 0xFF) << 8) | (header[15] & 0xFF);
                    byte[] body = new byte[length];
                    in.readFully(body);
                    int type = header[5] & 0xFF;
                    int kind = 0x80 | header[4];
                    if (type == 0x21) {
                        take(body);
                        byte[] count = new byte[4];
                        putInt(count, 0, length);
                        out.write(packet(header, kind, type, count));
                    } else if (type == 0x20) {
                        String xml = reply != null ? reply : statusReply();
                        reply = null;
                        out.write(packet(header, kind, type, xml.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        out.write(packet(header, kind, type, new byte[0]));
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // connection closed; a page not yet complete is dropped
            }
        }

        private void take(byte[] body) throws IOException {
            unread.write(body);
            while (unread.size() > 0) {
                byte[] buf = unread.toByteArray();
                int used;
                if (dataRemaining > 0) {
                    used = Math.min(dataRemaining, buf.length);
                    page.write(buf, 0, used);
                    dataRemaining -= used;
                    if (dataRemaining == 0) {
                        Files.write(printer.nextPageFile().toPath(), page.toByteArray());
                    }
                } else {
                    String text = new String(buf, StandardCharsets.ISO_8859_1);
                    // BJL data (the time setting) starts with ESC and ends with BJLEND; it is skipped.
                    String terminator = text.startsWith("\u001b") ? "BJLEND\n" : "</cmd>";
                    int end = text.indexOf(terminator);
                    if (end < 0) {
                        return;
                    }
                    used = end + terminator.length();
                    if (terminator.equals("</cmd>")) {
                        command(text.substring(0, used));
                    }
                }
                unread.reset();
                unread.write(buf, used, buf.length - used);
            }
        }

        private void command(String xml) {
            String op = String.valueOf(tag(xml, "operation"));
            String job = tag(xml, "jobID");
            int jobId = job == null || job.trim().isEmpty() ? 0 : Integer.parseInt(job.trim());
            String body = "";
            switch (op) {
                case "GetCapability":
                    body = printer.capabilityBody();
                    break;
                case "GetConfiguration":
                    body = element("papersize", printer.sizes.split(",")[0]);
                    break;
                case "StartJob":
                    jobId = printer.nextJobId();
                    printer.currentJob = jobId;
                    break;
                case "VendorCmd":
                    body = "<vcn:ijoperation>ModeShiftResponse</vcn:ijoperation><vcn:ijresponse>OK</vcn:ijresponse>";
                    break;
                case "SendData":
                    dataRemaining = Integer.parseInt(tag(xml, "datasize").trim());
                    page = new ByteArrayOutputStream();
                    break;
                case "EndJob":
                    printer.currentJob = 0;
                    break;
                // The requested settings are answered with OK but never stored or applied, unlike
                // a real printer that takes them. GetConfiguration keeps reporting the first
                // listed size.
                case "SetConfiguration":
                    break;
                default:
                    reply = response(op + "Response", "NG", jobId, "");
                    return;
            }
            reply = response(op + "Response", "OK", jobId, body);
        }

        /** The printer's status: processing while a job is open, else idle. */
        private String statusReply() {
            int job = printer.currentJob;
            return response("GetStatusResponse", "OK", 0, element("status", job != 0 ? "processing" : "idle")
                    + "<ivec:jobstatus>" + element("jobID", String.format("%08d", job)) + "</ivec:jobstatus>");
        }
    }

    private static String response(String operation, String result, int jobId, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"urn:stand-in:ivec\""
                + " xmlns:vcn=\"urn:stand-in:vcn\"><ivec:contents>" + element("operation", operation)
                + "<ivec:param_set servicetype=\"print\">" + element("response", result)
                + (jobId > 0 ? element("jobID", String.format("%08d", jobId)) : "")
                + body + "</ivec:param_set></ivec:contents></cmd>";
    }
}
