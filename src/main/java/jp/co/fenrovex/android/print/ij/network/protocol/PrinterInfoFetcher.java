/*
 * Connects to a printer at a given address, asks for its capabilities and then its configuration,
 * and keeps both replies as text. fetchInfo sets the order: connect, read capabilities with a JPEG
 * check, read the configuration only if that worked, then close. Each read method writes one
 * command and then gathers reads until the parser sees the expected reply kind or a deadline
 * passes. Both read methods share one receive buffer and one parser, so they must run one at a
 * time. Any failure becomes a null reply and a false result.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import java.io.StringReader;

import jp.co.fenrovex.android.print.ij.util.Deadline;
import jp.co.fenrovex.android.print.ij.util.NetUtils;

public class PrinterInfoFetcher {
    private BjnpClient connection = new BjnpClient();
    private XmlCommandBuilder commands = new XmlCommandBuilder();
    private ResponseParser parser = new ResponseParser();

    /**
     * Each reply is gathered here starting at offset zero.
     */
    private byte[] buffer = new byte[16448];

    private String capabilities = null;
    private String finalParameters = null;

    /**
     * With verify set, a reply whose parsed capabilities lack JPEG support gives null. A short
     * write, a read of under one byte or an expired deadline also gives null.
     */
    private String readCapabilities(boolean verify) {
        try {
            byte[] cmd = commands.buildGetCapability().getBytes();

            if (connection.write(cmd, 0, cmd.length) < cmd.length)
                throw new Exception();
            // The deadline starts after the write, so it limits only the wait for the reply.
            Deadline timeout = new Deadline();
            String responseString;
            int received = 0;
            do {
                if (timeout.isExpired())
                    throw new Exception();
                NetUtils.pause();
                int dataLen;
                if (1 > (dataLen = connection.readInto(buffer, received, buffer.length - received)))
                    throw new Exception();

                // Reads are joined until they parse, so a response split over several reads is
                // parsed whole. A whole response of another kind is dropped.
                received += dataLen;
                // Everything received so far is decoded again on each pass, so a UTF-8 character
                // split between two reads decodes correctly once its last bytes arrive.
                responseString = new String(buffer, 0, received, "UTF-8");
                if (parser.parse(new StringReader(responseString)) >= 0)
                    received = 0;
            } while (!parser.isCapabilityResponse());

            if (verify && !parser.getCapabilities().supportsJpeg())
                return null;

            return responseString;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same loop as readCapabilities, but waits for the configuration reply and does not
     * check its content.
     */
    private String readFinalParameters() {
        try {
            byte[] paramsMsg = commands.buildGetConfiguration().getBytes();
            if (connection.write(paramsMsg, 0, paramsMsg.length) < paramsMsg.length)
                throw new Exception();

            Deadline timeout = new Deadline();
            String responseString;
            int received = 0;
            do {
                if (timeout.isExpired())
                    throw new Exception();
                NetUtils.pause();
                int bytes;
                if (1 > (bytes = connection.readInto(buffer, received, buffer.length - received)))
                    throw new Exception();

                received += bytes;
                responseString = new String(buffer, 0, received, "UTF-8");
                if (parser.parse(new StringReader(responseString)) >= 0)
                    received = 0;
            } while (!parser.isConfigurationResponse());
            return responseString;
        } catch (Exception e) {
            return null;
        }
    }

    public String getCapabilities() {
        return capabilities;
    }

    public boolean fetchInfo(String IPAddress) {
        boolean ok = false;
        // With a null address no connection is tried. Only a zero result from connectDefault
        // counts as connected.
        if (null != IPAddress && 0 == connection.connectDefault(IPAddress, false)) {
            ok = true;
            capabilities = readCapabilities(true);
            // The configuration is read only after the capabilities succeed. If they fail,
            // finalParameters keeps whatever an earlier call stored.
            if (null != capabilities) {
                finalParameters = readFinalParameters();
                if (null == finalParameters) {
                    ok = false;
                }
            } else {
                ok = false;
            }
            connection.close();
        }
        return ok;
    }

    public String getFinalParameters() { return finalParameters; }
}
