package jp.co.fenrovex.android.print.ij.network.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.fenrovex.android.print.ij.util.Deadline;
import jp.co.fenrovex.android.print.ij.util.JobNotifier;
import jp.co.fenrovex.android.print.ij.util.NetUtils;
import jp.co.fenrovex.android.print.ij.network.protocol.BjnpClient;
import jp.co.fenrovex.android.print.ij.network.protocol.PrinterSearcher;
import jp.co.fenrovex.android.print.ij.network.protocol.RequestType;
import jp.co.fenrovex.android.print.ij.network.protocol.ResponseParser;
import jp.co.fenrovex.android.print.ij.network.protocol.XmlCommandBuilder;
import jp.co.fenrovex.android.print.plugin.PageEvent;
import jp.co.fenrovex.android.print.plugin.PageProgressListener;
import jp.co.fenrovex.android.print.plugin.PrintResult;

/**
 * The class manages of control of print job and the communication with the
 * printer.
 */
public class NetworkPrintJob {

    /**
     * Gap between printer status checks while page data is sent; each check pushes the next one 4
     * s further out.
     */
    private static final int NORMAL_PAGE_TIMEOUT = 4000;
    /**
     * 180000 ms is 3 minutes. Once this passes, a -1 connect result shows state 10, but connecting
     * still goes on.
     */
    private static final int QUICK_CHECK_TIMEOUT = 180000;

    private PrintParams params;
    private Context context;
    private volatile boolean aborted;
    private BjnpClient connection;
    private XmlCommandBuilder commandBuilder;
    private ResponseParser responseParser;
    private PrintStatus status;
    /**
     * Holds 0x4040 = 16448 bytes. sendData, sendCommand, finishJob and queryJobId all read replies
     * into it, so these calls must not overlap.
     */
    private byte[] responseBuffer;
    /**
     * Static, so only one job can print at a time across all instances. startJob sets it and the
     * reset of that job clears it.
     */
    private static volatile boolean printing;
    private JobNotifier notifier;

    /**
     * Constructor.
     */
    public NetworkPrintJob() {
        aborted = false;
        connection = new BjnpClient();
        commandBuilder = new XmlCommandBuilder();
        responseParser = new ResponseParser();
        status = new PrintStatus();
        responseBuffer = new byte[0x4040];
        notifier = new JobNotifier();
    }

    /**
     * Tries one connection to the printer found from packetData and closes it straight away.
     * Failures only show in the state of the returned status, never as an exception.
     */
    public PrintStatus sendRaw(byte[] packetData) {
        PrintStatus result = new PrintStatus();
        result.setState(1);
        PrinterSearcher searcher = new PrinterSearcher();
        try {
            final String ip = searcher.resolveIpAddress(packetData);
            if (ip == null) {
                result.setState(10);
                throw new Exception();
            }
            final int state = connection.connectDefault(ip, false);
            if (state != 0) {
                if (state == -1) {
                    result.setState(6);
                } else {
                    result.setState(5);
                }
            }
        } catch (Exception e) {
        } finally {
            connection.close();
        }
        // Writes a failure code into this job's status; the shared printing flag is left alone.
        reset();
        return result;
    }

    /**
     * start print job.
     *
     * @param l       PageProgressListener
     * @param params  PrintParams
     * @param context Context
     * @return result of the print job
     */
    public PrintResult print(PageProgressListener l, PrintParams params, Context context) {
        this.context = context;
        this.params = params;
        // Fails at once with no connection attempt if params are incomplete or another job holds
        // the printing flag.
        if (!startJob(params)) {
            return PrintResult.Failed;
        }

        notifier.start(this.context, RequestType.PRINT);
        PrinterSearcher searcher = new PrinterSearcher();
        boolean canceled = false;
        try {
            status.setState(2);
            String ipAddressToConnect = searcher.resolveIpAddress(params.getMacAddress());
            if (ipAddressToConnect == null) {
                status.setState(11);
                aborted = true;
                throw new Exception();
            }

            // connect process (retried until it succeeds or is canceled)
            Deadline quickCheckLimit = new Deadline(QUICK_CHECK_TIMEOUT);
            boolean nextModeQuickCheck = false;
            // Only leaves on a successful connect or on a cancel. After a -1 result the next try
            // uses quick-check mode, and any other failure switches back to the normal mode.
            while (true) {
                int connectResult = connection.connectDefault(ipAddressToConnect, nextModeQuickCheck);
                if (connectResult == 0) {
                    break;
                } else if (connectResult == -1) {
                    if (quickCheckLimit.isDue()) {
                        // Display error because limit time (3minute) is exceeded
                        status.setState(10);
                    }
                    nextModeQuickCheck = true;
                } else {
                    status.setState(5);
                    nextModeQuickCheck = false;
                }

                // connect waiting processing (5 x 100 ms)
                for (int i = 0; i < 5; i++) {
                    if (aborted) {
                        // Canceling request from the upper -> get out the print processing loop
                        throw new Exception();
                    }
                    NetUtils.sleep(100);
                }
            }

            // Mode shift, time setting and end of job
            if (!prepareJob()) {
                throw new Exception();
            }
            status.setState(3);

            // Printing is done by page unit
            int total = params.getValueCount();
            for (int nPage = 0; nPage < total; ++nPage) {
                // Stores the zero-based index of the page being sent.
                status.setErrorCode(nPage);
                if (!aborted) {
                    // page printing processing start notice (started)
                    l.onPageProgress(nPage + 1, total, 0, PageEvent.PageStarted);
                }

                // Sending Image Data
                printPage(params.getValue(nPage), l, nPage + 1, total);

                if (!aborted) {
                    // page printing processing end notice (finished)
                    l.onPageProgress(nPage + 1, total, 0, PageEvent.PageFinished);
                }

                // Pausing between pages
                for (int i = 0; i < 10; i++) {
                    if (aborted) {
                        // Canceling request from the upper -> get out the print processing loop
                        throw new Exception();
                    }
                    NetUtils.sleep(100);
                }
            }
        } catch(Exception e) {
            // Failures in the address lookup, prepareJob and printPage set aborted, so they also end
            // here as Canceled. Status state 11 tells them apart from a user cancel.
            canceled = aborted;
            if (!canceled) {
                e.printStackTrace();
            }
        } finally {
            // Canceling waiting if necessary
            if (aborted && connection.checkStatus()) {
                NetUtils.sleep(500);
            }

            // Terminate the connection
            connection.close();
        }

        notifier.stop();
        reset();
        // Succeeded is reported only when no exception left the try block.
        return canceled ? PrintResult.Canceled : PrintResult.Succeeded;
    }

    /**
     * Cancel.
     *
     * @return Whether the cancellation request was sent
     */
    public boolean cancel() {
        // The print loops poll this flag. The connection is also closed from the calling thread,
        // which makes any pending write or read fail.
        aborted = true;

        if (connection.checkStatus()) {
            NetUtils.sleep(500);
        }
        connection.close();
        return true;
    }

    /**
     * Get the status of a print job (snapshot).
     *
     * @return status
     */
    public PrintStatus getStatus() throws RemoteException {
        // Returns the same object the running job keeps updating, not a copy.
        return status;
    }

    /**
     * Start the print job.
     *
     * @param params parameters
     * @return results
     */
    private boolean startJob(PrintParams params) {
        synchronized (NetworkPrintJob.class) {
            if ((params == null) || !params.isComplete() || printing) {
                return false;
            }

            printing = true;
        }
        this.params = params;
        aborted = false;
        // setJobCode receives the page count.
        status.setJobCode(this.params.getValueCount());

        return true;
    }

    /**
     * End the print job (including disconnecting from the printer).
     */
    private void reset() {
        // Only a job that startJob let through has params, and only that job holds the flag.
        if (params != null) {
            printing = false;
        }
        params = null;

        // Failure code 11 for a job that failed, 12 for a cancel, 4 otherwise. The order matters:
        // a failed job also has aborted set.
        if (status.getState() == 11) {
            status.setFailure(11);
        } else if (aborted) {
            status.setFailure(12);
        } else {
            status.setFailure(4);
        }

        aborted = false;
    }

    /**
     * Sending page printing data.
     *
     * @param path the path of image file
     * @param l    PageProgressListener
     * @param page target page number
     * @param total total page number
     */
    private void printPage(String path, PageProgressListener l, int page, int total) {
        // Once aborted, later pages are skipped quietly, so the loop in print can reach its cancel
        // check.
        if (aborted) {
            return;
        }
        int progress = 0;
        InputStream stream = null;
        int fileSize = 0;
        if (!aborted) {
            l.onPageProgress(page, total, 10, PageEvent.Processing);
        }
        // Files ending in .jpg are sent byte for byte. Any other image is decoded and sent again
        // as JPEG at quality 90.
        if (path.endsWith(".jpg")) {
            try {
                File file = new File(path);
                stream = new FileInputStream(file);
                // The size sent to the printer is the stream's available() value when the stream
                // is opened.
                fileSize = stream.available();
            } catch(IOException e) {
                // When a .jpg cannot be opened, waits up to 5 s (50 x 100 ms), then marks the job as
                // failed like an undecodable image.
                while((progress < 50) && !aborted) {
                    NetUtils.sleep(100);
                    ++progress;
                }
                status.setState(11);
                aborted = true;
                return;
            }
        } else {
            ByteArrayOutputStream outputStream = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
                stream = new ByteArrayInputStream(outputStream.toByteArray());
                fileSize = stream.available();
            } catch (Exception e) {
                e.printStackTrace();
                status.setState(11);
                // Marks the job as failed, so the later steps of this page and the following pages
                // stop.
                aborted = true;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!aborted) {
            l.onPageProgress(page, total, 20, PageEvent.Processing);
        }

        status.setPageCode(0);

        // Set when a cancel interrupts the transfer, so the catch block leaves the state that
        // checkStatus or the cancel already set.
        boolean printerBusy = false;
        try {
            // Printing start request & acquisition of job's IDs
            int jobId = queryJobId();
            // queryJobId returns 0 on any failure, so a job id below 1 means no job was started.
            if (jobId < 1) {
                throw new Exception();
            }

            // The presence of an error for a printer is judged by drawing out a job status.
            handleReply(jobId);

            if (!aborted) {
                l.onPageProgress(page, total, 30, PageEvent.Processing);
            }

            // Sending Data Type command
            if (!sendCommand(PrintCommand.SETCONFIG, jobId)) {
                throw new Exception();
            }

            if (!aborted) {
                l.onPageProgress(page, total, 40, PageEvent.Processing);
            }

            // Sending Data Size command
            if (!sendData(jobId, fileSize)) {
                throw new Exception();
            }

            if (!aborted) {
                l.onPageProgress(page, total, 50, PageEvent.Processing);
            }

            // Data goes out in 4096-byte chunks.
            final int bufferSize = 0x1000;
            final int responseBufferSize = 0x1000;
            byte[] buffer = new byte[bufferSize];
            byte[] response = new byte[responseBufferSize];
            Deadline nextCheckTime = new Deadline(NORMAL_PAGE_TIMEOUT);
            Deadline nextSendTime = new Deadline(1000);
            int sentByte = 0;
            for (;;) {
                if (aborted) {
                    printerBusy = true;
                    throw new Exception();
                }

                // Pause periodically during data transmission
                if (nextSendTime.isDue()) {
                    NetUtils.pause();
                }

                // Send Data.
                int readSize = stream.read(buffer);
                if (readSize < 1) {
                    break;
                }

                int writeOffset = 0;

                // write may accept only part of the chunk, so the rest is sent again from
                // writeOffset until the whole chunk is out.
                for (;;) {
                    int writeSize = connection.write(buffer, writeOffset, readSize - writeOffset);
                    if (writeSize < 0) {
                        throw new Exception();
                    }

                    writeOffset += writeSize;

                    // Checking printer behavior. Do the following:
                    // (1) A fixed time elapses
                    if (nextCheckTime.isDue()) {
                        int statusResult = 0;
                        int reStatusCount = 0;

                        // Reads every 500 ms until checkStatus returns 1. After a -1 (detail 2),
                        // replies are only drained until a cancel or a failed read ends the page.
                        for (;;) {
                            if (aborted) {
                                printerBusy = true;
                                throw new Exception();
                            }

                            // Reception of data
                            int respLen = connection.read(response, response.length);
                            if (respLen < 1) {
                                throw new Exception();
                            }

                            if (reStatusCount == 0) {
                                // (2) XML data of the reply from the printer is received and
                                //       analyzed.(Use the status which is updated first in JobID.)
                                if (1 == responseParser.parse(new StringReader(new String(response, 0, respLen, "UTF-8")))) {
                                    statusResult = checkStatus(jobId);
                                }

                                // (3) After an error status, replies are no longer analyzed
                                if (statusResult == -1) {
                                    reStatusCount = 1;
                                }

                                // (4) Go back to the transmitting process
                                if (statusResult == 1) {
                                    nextCheckTime.extend(NORMAL_PAGE_TIMEOUT);
                                    break;
                                }
                            }

                            NetUtils.sleep(500);
                        }
                    }

                    // (5) Confirmation processing of transmitting data during 100% processing
                    if (writeOffset >= readSize) {
                        break;
                    }
                }

                sentByte += readSize;
                // The product is computed as long so that sentByte * 100 cannot overflow int on
                // large files. Example: 8192 of 20480 bytes gives 40.
                status.setPageCode((int) ((long) sentByte * 100 / fileSize));
            }

            if (!aborted) {
                l.onPageProgress(page, total, 70, PageEvent.Processing);
            }

            // Transmitting is completed; end the job and confirm its completion.
            status.setPageCode(100);
            // Blocks until the printer confirms the end of the job, or until a cancel or error
            // happens.
            finishJob(jobId);

            if (!aborted) {
                l.onPageProgress(page, total, 100, PageEvent.Processing);
            }
        } catch (Exception e) {
            // Process failure -> stop
            if (!printerBusy) {
                // Any other failure marks the job as failed (state 11). Setting aborted then stops
                // the remaining pages.
                status.setState(11);
            }
            aborted = true;
        } finally {
            try {
                stream.close();
            } catch(IOException e) {
            }
        }

    }

    /**
     * Send a file size.
     *
     * @param jobId    Job id
     * @param fileSize Size of file
     * @return result
     */
    private boolean sendData(int jobId, int fileSize) {
        // Returns as soon as every byte is written. A reply is read only after a partial write,
        // and ends the send if it reports a fatal status.
        try {
            String dataSize = commandBuilder.buildSendData(jobId, fileSize);
            byte[] buffer = dataSize.getBytes();
            int writeOffset = 0;
            for (; ; ) {
                int writeSize = connection.write(buffer, writeOffset, buffer.length - writeOffset);
                if (writeSize < 0) {
                    throw new Exception();
                }

                if (aborted) {
                    throw new Exception();
                }

                // Data transmission to the printer is completed.
                writeOffset +=  writeSize;
                if (writeOffset >= buffer.length) {
                    return true;
                }

                // Pause before receiving XML data from the printer
                NetUtils.sleep(500);

                // Receiving data from the printer
                int responseLength = connection.read(responseBuffer, responseBuffer.length);
                if (responseLength < 1) {
                    throw new Exception();
                }

                // XML data of the reply from the printer is received and analyzed.
                if ((responseParser.parse(new StringReader(new String(responseBuffer, 0, responseLength, "UTF-8"))) == 1) && (-1 == checkStatus(jobId))) {
                    throw new Exception();
                }
           }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Send a fixed command.
     *
     * @param type  Type of command
     * @param jobId Job id
     * @return result
     */
    private boolean sendCommand(PrintCommand type, int jobId) {
        try {
            byte[] buffer = null;

            // Each type has its own expected reply code: MODESHIFT 3, ENDJOB 6, SETCONFIG 7. For
            // SETTIME, it is enough that all bytes were written.
            if (type == PrintCommand.MODESHIFT) {
                // BJL mode shift command
                buffer = commandBuilder.buildModeShift(jobId).getBytes();
            } else if (type == PrintCommand.ENDJOB) {
                // End job command
                buffer = commandBuilder.buildEndJob(jobId).getBytes();
            } else if (type == PrintCommand.SETTIME) {
                // Setting data and time into the printer
                buffer = buildSetTimeCommand();
            } else if (type == PrintCommand.SETCONFIG) {
                // PDL data type declaration and user information sending command
                buffer = commandBuilder.buildSetConfiguration(jobId, params.getPaperSize(), params.getPaperType(), params.getBorderlessPrint()).getBytes();
            } else {
                throw new Exception();
            }

            int writeOffset = 0;
            // Keeps sleeping 500 ms and reading until the expected reply arrives, a cancel
            // happens, or a read fails. Other replies are ignored.
            for (;;) {
                if (aborted) {
                    throw new Exception();
                }

                // The write is skipped once all bytes are out, so later rounds only wait for the
                // reply.
                if (writeOffset < buffer.length) {
                    int writeSize = connection.write(buffer, writeOffset, buffer.length - writeOffset);
                    if (writeSize < 0) {
                        throw new Exception();
                    }

                    writeOffset += writeSize;
                }

                // Pause before receiving XML data from the printer
                NetUtils.sleep(500);

                // Receiving XML data from the printer
                int responseLength = connection.read(responseBuffer, responseBuffer.length);
                if (responseLength < 1) {
                    throw new Exception();
                }

                // XML data of the reply from the printer is received and analyzed.
                int resultCode = responseParser.parse(new StringReader(new String(responseBuffer, 0, responseLength, "UTF-8")));
                if (type == PrintCommand.MODESHIFT) {
                    if (resultCode == 3) {
                        return true;
                    }
                } else if (type == PrintCommand.ENDJOB) {
                    if (resultCode == 6) {
                        return responseParser.isEndJobOk(jobId);
                    }
                } else if (type == PrintCommand.SETTIME) {
                    // Were all the transmission data of the data and time which is being transmitted?
                    if (writeOffset >= buffer.length) {
                        return true;
                    }
                } else if (type == PrintCommand.SETCONFIG) {
                    if (resultCode == 7) {
                        return responseParser.isSetConfigurationOk(jobId);
                    }
                } else {
                    // When the error of a printer ensues,
                    if ((resultCode == 1) && (-1 == checkStatus(jobId))) {
                        throw new Exception();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Every failure, including a cancel, comes back as false.
        return false;
    }

    /**
     * Processing communication with a printer
     *
     * @param jobId Job id
     */
    private void handleReply(int jobId) {
        // Reads one reply and lets checkStatus update the state. Read or parse failures are
        // ignored, so the page goes on.
        try {
            byte[] response = new byte[0x1000];
            int responseLength = connection.read(response, response.length);
            if (responseLength < 1) {
                throw new Exception();
            }
            // XML data of the reply from the printer is received and analyzed.
            if (1 == responseParser.parse(new StringReader(new String(response, 0, responseLength, "UTF-8")))) {
                checkStatus(jobId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convert a message to BJL data.
     *
     * @param message message
     * @return byte array
     */
    private byte[] buildBjlMessage(String message) {
        // Frames the message between a fixed BJL start header and a BJLEND line.
        final byte[] header = {0x1b, '[', 'K', 0x02, 0x00, 0x00, 0x1f, 'B', 'J', 'L', 'S', 'T', 'A', 'R', 'T', '\n'};
        final byte[] footer = {'B', 'J', 'L', 'E', 'N', 'D', '\n'};
        byte[] data = null;

        try {
            // The message is encoded as US-ASCII, one byte per character.
            byte[] body = message.getBytes("US-ASCII");
            data = new byte[header.length + footer.length + body.length];
            System.arraycopy(header, 0, data, 0, header.length);
            System.arraycopy(body, 0, data, header.length, body.length);
            System.arraycopy(footer, 0, data, header.length + body.length, footer.length);
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Begin printing of the print job.
     *
     * @return result
     */
    private boolean prepareJob() {
        // Separates a cancel from a failure, so a cancel does not overwrite the state with 11.
        boolean canceled = false;
        try {
            if (aborted) {
                canceled = true;
                throw new Exception();
            }

            // The setup order is job id, mode shift, time setting, then end job. Each step needs
            // the job id from the first step.
            final int jobId = queryJobId();
            if (jobId < 1) {
                throw new Exception();
            }

            if (!sendCommand(PrintCommand.MODESHIFT, jobId)) {
                throw new Exception();
            }

            if (!sendCommand(PrintCommand.SETTIME, jobId)) {
                throw new Exception();
            }

            if (!sendCommand(PrintCommand.ENDJOB, jobId)) {
                throw new Exception();
            }

            return true;
        } catch (Exception e) {
            if (!canceled) {
                status.setState(11);
            }
            aborted = true;
        }

        return false;
    }

    /**
     * End printing of the print job.
     *
     * @param jobId Job id
     */
    private void finishJob(int jobId) {
        // Like printerBusy in printPage, this keeps a cancel from being recorded as state 11.
        boolean canceled = false;
        try {
            final String endJob = commandBuilder.buildEndJob(jobId);
            byte[] buffer = endJob.getBytes();
            int writeOffset = 0;
            // Works the same way as sendData. A reply is read only when the end-job command was
            // only partly written.
            for (;;) {
                int writeSize = connection.write(buffer, writeOffset, buffer.length - writeOffset);
                if (writeSize < 0) {
                    throw new Exception();
                }

                if (aborted) {
                    canceled = true;
                    throw new Exception();
                }

                // Data transmission to the printer is completed.
                writeOffset += writeSize;
                if (writeOffset >= buffer.length) {
                    break;
                }

                // Pause before receiving XML data from the printer
                NetUtils.sleep(500);

                // Receive XML data from the printer.
                int responseLength = connection.read(responseBuffer, responseBuffer.length);
                if (responseLength < 1) {
                    throw new Exception();
                }

                // XML data of the reply from the printer is received and analyzed.
                if ((responseParser.parse(new StringReader(new String(responseBuffer, 0, responseLength, "UTF-8"))) == 1) && (-1 == checkStatus(jobId))) {
                    throw new Exception();
                }
            }

            // Wait for the reply confirming the end of the job
            Deadline nextCheckTime = new Deadline(2000);
            boolean gotFatalError = false;
            int retryCount = 0;
            for (;;) {
                if (aborted) {
                    canceled = true;
                    throw new Exception();
                }

                // Checking printer behavior. Do the following:
                if (nextCheckTime.isDue()) {
                    int respLen = connection.read(responseBuffer, responseBuffer.length);
                    if (respLen < 1) {
                        throw new Exception();
                    }

                    if (retryCount == 0) {
                        // XML data of the reply from the printer is received and analyzed.
                        int resultCode = responseParser.parse(new StringReader(new String(responseBuffer, 0, respLen, "UTF-8")));

                        if (resultCode == 6) {
                            // Is it the end job reply?
                            if (responseParser.isEndJobOk(jobId)) {
                                return;
                            }
                        } else if ((resultCode == 1) && (-1 == checkStatus(jobId))) {
                            gotFatalError = true;
                        }

                        // After an error status, replies are no longer analyzed
                        if (gotFatalError) {
                            ++retryCount;
                        }
                    }
                }

                NetUtils.sleep(500);
            }
        } catch (Exception e) {
            if (!canceled) {
                status.setState(11);
            }
            aborted = true;
        }
    }

    /**
     * Query a starting of the print job.
     *
     * @return job id
     */
    private int queryJobId() {
        try {
            final String startJob = commandBuilder.buildStartJob();
            byte[] buffer = startJob.getBytes();
            int writeOffset = 0;
            for (;;) {
                if (aborted) {
                    throw new Exception();
                }

                // The start command is written once. Later rounds only read replies until code 2
                // brings the new job id.
                if (writeOffset < buffer.length) {
                    int writeSize = connection.write(buffer, writeOffset, buffer.length - writeOffset);
                    if (writeSize < 0) {
                        throw new Exception();
                    }

                    writeOffset += writeSize;
                }

                // Pause before receiving XML data from the printer
                NetUtils.sleep(500);

                // Receiving XML data from the printer
                int responseLength = connection.read(responseBuffer, responseBuffer.length);
                if (responseLength < 1) {
                    throw new Exception();
                }

                // XML data of the reply from the printer is received and analyzed.
                String response = new String(responseBuffer, 0, responseLength, "UTF-8");
                int resultCode = responseParser.parse(new StringReader(response));
                if (resultCode == 2) {
                    // Is it the start job reply?
                    return responseParser.getStartedJobId();
                } else if ((resultCode == 1) && (-1 == checkStatus(0))) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get and decide a status of the printer.
     *
     * @param jobId Job id
     * @return result
     */
    private int checkStatus(int jobId) {
        // Returns 1 when sending can go on, -1 on a fatal error (detail 2), and 0 while the state
        // is still unclear.
        int result = 0;

        int jobStatus = responseParser.getStatusForJob(jobId);
        switch (jobStatus) {
            case -2:
                // No status for the job.
                break;

            // A cancel on the printer sets aborted like a local cancel. It still returns 1, so the
            // waiting loops end and then see the flag.
            case 5:
                // Printing was canceled in the printer
                aborted = true;
                result = 1;
                break;

            case 3:
            case 4:
                // Retrieve detailed status.
                int detail = responseParser.getStatusDetailForJob(jobId);
                switch(detail) {
                    case 0:
                    case 6:
                        this.status.setState(3);
                        break;
                    case 2:
                        this.status.setState(8);
                        result = -1;
                        break;
                    case 3:
                        this.status.setState(9);
                        break;
                    case 4:
                        this.status.setState(7);
                        break;
                    // Any detail code not listed here shows state 10.
                    default:
                        this.status.setState(10);
                        break;
                }
                break;

            // Any other job status counts as printing normally.
            default:
                this.status.setState(3);
                result = 1;
                break;
        }

        return result;
    }

    /**
     * Building the data-and-time setting BJL command.
     *
     * @return byte array
     */
    private byte[] buildSetTimeCommand() {
        Date date = new Date();
        // Gives 14 digits of local time, with no separators and no time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return buildBjlMessage("ControlMode=Common\nSetTime=" + format.format(date) + "\n");
    }

}
