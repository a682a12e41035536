/*
 * Builds the XML request strings that ResponseParser's replies answer: StartJob, the ModeShift
 * vendor command, SendData, SetConfiguration, GetCapability, EndJob and GetConfiguration. Each
 * method returns one complete document with the ivec namespace and servicetype "print", or null if
 * no branch applies. Job IDs are written as 8-digit zero-padded decimals, and the replies' numeric
 * jobID values are what ResponseParser compares against. The class keeps no state beyond its fixed
 * service type, so calls are independent.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import java.util.Locale;

public class XmlCommandBuilder implements ProtocolListener {
    /**
     * serviceType is final and set to PRINT, so each builder produces its print form.
     */
    private final RequestType serviceType = RequestType.PRINT;

    /**
     * The caller passes nothing in. The request always carries jobID 00000001 and bidi 1, and the
     * printer's reply supplies the job ID used afterwards.
     */
    public String buildStartJob() {
        String xmlStr = null;
        if (serviceType == RequestType.PRINT) {
            // Formatting uses the default locale, so the digits in %08d and %d follow that
            // locale's zero digit.
            xmlStr = String.format(Locale.getDefault(),
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>StartJob</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%08d</ivec:jobID><ivec:bidi>%d</ivec:bidi></ivec:param_set></ivec:contents></cmd>",
                    "print",
                    1,
                    1
            );
        } else if (serviceType == RequestType.SCAN) {
            xmlStr = String.format(Locale.getDefault(),
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>StartJob</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%08d</ivec:jobID><ivec:bidi>%d</ivec:bidi></ivec:param_set></ivec:contents></cmd>",
                "scan",
                1,
                1
            );
        }

        return xmlStr;
    }

    /**
     * A negative jobId writes a single space as the jobID. Otherwise it is zero-padded, so 12
     * becomes "00000012". The request also sets ijoperation to ModeShift and ijmode to 1.
     */
    public String buildModeShift(int jobId) {
        String xmlStr = null;
        if (serviceType == RequestType.PRINT) {
            xmlStr = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\" xmlns:vcn=\"http://www.canon.com/ns/cmd/2008/07/canon/\"><ivec:contents><ivec:operation>VendorCmd</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%s</ivec:jobID><vcn:ijoperation>ModeShift</vcn:ijoperation><vcn:ijmode>1</vcn:ijmode></ivec:param_set></ivec:contents></cmd>",
                    "print",
                    (jobId < 0) ? " " : String.format(Locale.getDefault(), "%08d", jobId)
            );
        } else if (serviceType == RequestType.SCAN) {
            xmlStr = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\" xmlns:vcn=\"http://www.canon.com/ns/cmd/2008/07/canon/\"><ivec:contents><ivec:operation>VendorCmd</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%s</ivec:jobID><vcn:ijoperation>ModeShift</vcn:ijoperation><vcn:ijmode>1</vcn:ijmode></ivec:param_set></ivec:contents></cmd>",
                    "scan",
                    (jobId < 0) ? " " : String.format(Locale.getDefault(), "%08d", jobId)
            );
        }

        return xmlStr;
    }

    /**
     * The request announces JPEG data of dataLength bytes for the job. For example, jobId 3 and
     * 20480 give jobID 00000003 and datasize 20480.
     */
    public String buildSendData(int jobId, int dataLength) {
        String xmlStr = null;

        if (serviceType == RequestType.PRINT) {
            xmlStr =  String.format(Locale.getDefault(),
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>SendData</ivec:operation><ivec:param_set servicetype=\"print\"><ivec:jobID>%08d</ivec:jobID><ivec:format>JPEG</ivec:format><ivec:datasize>%d</ivec:datasize></ivec:param_set></ivec:contents></cmd>",
                    jobId,
                    dataLength
            );
        }

        return xmlStr;
    }

    /**
     * paperSize, paperType and border are inserted verbatim without XML escaping, and a null
     * argument is written as the text "null".
     */
    public String buildSetConfiguration(int jobId, String paperSize,
            String paperType, String border){
        String xmlStr = null;

        if (serviceType == RequestType.PRINT) {
            xmlStr =  String.format(Locale.getDefault(),
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>SetConfiguration</ivec:operation><ivec:param_set servicetype=\"print\"><ivec:jobID>%08d</ivec:jobID><ivec:papersize>%s</ivec:papersize><ivec:papertype>%s</ivec:papertype><ivec:borderlessprint>%s</ivec:borderlessprint></ivec:param_set></ivec:contents></cmd>",
                    jobId,
                    paperSize,
                    paperType,
                    border
            );
        }

        return xmlStr;
    }

    /**
     * Fixed request. An accepted reply is turned into a PrinterCapabilities by
     * ResponseParser.getCapabilities.
     */
    public String buildGetCapability() {
        String xmlStr = null;

        if (serviceType == RequestType.PRINT) {
            xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>GetCapability</ivec:operation><ivec:param_set servicetype=\"print\"></ivec:param_set></ivec:contents></cmd>";
        }
        return xmlStr;
    }

    /**
     * %08d pads to 8 characters including any sign, so 7 becomes "00000007" and -1 becomes
     * "-0000001". IDs above 99999999 are written with more digits.
     */
    public String buildEndJob(int jobId) {

        String xmlStr = null;
        if (serviceType == RequestType.PRINT) {
            xmlStr = String.format(Locale.getDefault(),
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>EndJob</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%08d</ivec:jobID></ivec:param_set></ivec:contents></cmd>",
                    "print",
                    jobId
            );
        } else if (serviceType == RequestType.SCAN) {
            xmlStr = String.format(Locale.getDefault(),
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>EndJob</ivec:operation><ivec:param_set servicetype=\"%s\"><ivec:jobID>%08d</ivec:jobID></ivec:param_set></ivec:contents></cmd>",
                    "scan",
                    jobId
            );
        }

        return xmlStr;
    }

    /**
     * Fixed request. ResponseParser.isConfigurationResponse recognises an accepted reply.
     */
    public String buildGetConfiguration() {
        String xmlStr = null;

        if (serviceType == RequestType.PRINT) {
            xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>GetConfiguration</ivec:operation><ivec:param_set servicetype=\"print\"></ivec:param_set></ivec:contents></cmd>";
        }
        return xmlStr;
    }

}
