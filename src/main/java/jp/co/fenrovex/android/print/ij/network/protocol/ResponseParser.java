/*
 * Reads one XML response from the printer and keeps the parsed values until the next parse call.
 * parse resets all result fields, finds the cmd root and its contents element, maps the operation
 * text to a numeric response type, and sends each child of param_set to a parse or set method that
 * fills one field or map. The public getters then release a value only when the response type and
 * result code match the request it answers, and return RESULT_NA, RESULT_UNKNOWN, false or null
 * otherwise. Most numeric fields are written only while they still hold their reset value, so the
 * first occurrence within one response wins. Any XML or I/O error resets the fields, so a broken
 * response reads as unknown.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ivecプロトコルのXML解析と解析結果保持のためのクラス
 * <p/>
 * 現時点では、特定operationのレスポンス、ステータスレスポンスの特定項目の取得に対応
 */
public class ResponseParser implements ProtocolListener {

    /**
     * RESULT_NA is what the status getters return when the last response was not an accepted
     * status reply or the job IDs differ. RESULT_UNKNOWN marks a field not yet set since the last
     * reset.
     */
    private static final int RESULT_NA = -2;
    private static final int RESULT_UNKNOWN = -1;

    /**
     * Response type codes run from 1 (GetStatusResponse) to 8 (SendDataResponse), with 0 for a
     * missing or unrecognised operation and -1 before any operation text is read.
     */
    private int responseType = RESULT_UNKNOWN;
    private int resultCode = RESULT_UNKNOWN;
    private int printerStatus = RESULT_UNKNOWN;
    private int statusDetail = RESULT_UNKNOWN;
    /**
     * A param_set whose servicetype differs from expectedServiceType aborts the parse. Neither of
     * these two fields is touched by resetState, and serviceType changes only when a param_set
     * carries a servicetype attribute.
     */
    RequestType expectedServiceType = RequestType.PRINT;
    RequestType serviceType = RequestType.UNKNOWN;
    /**
     * jobId comes from a jobID directly under param_set. jobStatusJobId comes from a jobID nested
     * inside jobstatus, and only the ForJob status getters compare against it.
     */
    private int jobId = RESULT_UNKNOWN;
    private int jobStatusJobId = RESULT_UNKNOWN;
    private int modeShiftResponse = RESULT_UNKNOWN;
    private int ijResponseResult = RESULT_UNKNOWN;
    private int ijMode = RESULT_UNKNOWN;
    /**
     * Capability fields stay null unless their elements appear, and are handed unchanged to
     * PrinterCapabilities by getCapabilities.
     */
    private String supportDataFormat = null;
    private String maxPixels = null;
    private String minPixels = null;
    private String paperSize = null;
    private HashMap printAreaBorder = null;
    private HashMap printAreaBorderless = null;
    private String paperType = null;
    private HashMap borderlessPrint = null;

    /**
     * A single pull parser is rebound to each new Reader by setInput. It is shared with all parse
     * state, so one parse must finish before the next starts.
     */
    private final XmlPullParser xmlParser;

    /**
     * ResponseParserのコンストラクタ
     * デフォルトでRequestType.PRINTを用いる。
     */
    public ResponseParser() {

        xmlParser = Xml.newPullParser();

        // response解析では、プリントをデフォルトとしています
        expectedServiceType = RequestType.PRINT;
    }

    /**
     * Runs only while responseType is still unknown, so later operation texts in the same response
     * are ignored. For example, "StartJobResponse" gives 2, and "Foo" or null gives 0.
     */
    private void parseResponseType(String type) {

        if (responseType == RESULT_UNKNOWN) {
            if (type == null) {
                responseType = 0;
            } else if (type.equals("GetStatusResponse")) {
                responseType = 1;
            } else if (type.equals("StartJobResponse")) {
                responseType = 2;
            } else if (type.equals("VendorCmdResponse")) {
                responseType = 3;
            } else if (type.equals("GetConfigurationResponse")) {
                responseType = 4;
            } else if (type.equals("GetCapabilityResponse")) {
                responseType = 5;
            } else if (type.equals("EndJobResponse")) {
                responseType = 6;
            } else if (type.equals("SetConfigurationResponse")) {
                responseType = 7;
            } else if (type.equals("SendDataResponse")) {
                responseType = 8;
            } else {
                responseType = 0;
            }
        }
    }

    /**
     * Creates the map on first use. A second entry for the same paper type replaces the first.
     */
    private void putBorderlessPrint(String paperType, String capability){

        if (borderlessPrint == null){
            borderlessPrint = new HashMap();
        }
        borderlessPrint.put(paperType, capability);
    }

    /**
     * Exactly "OK" gives 0. Any other text, including null from an empty element, gives 1. Only
     * the first response element counts.
     */
    private void parseResultCode(String resCode) {

        if (resultCode == RESULT_UNKNOWN) {
            if (resCode == null) {
                resultCode = 1;
            } else {
                resultCode = resCode.equals("OK") ? 0 : 1;
            }
        }
    }

    /**
     * Keyed by the papersize attribute value. A repeated papersize overwrites the earlier text.
     */
    private void putPrintAreaBorder(String paper, String capability){

        if (printAreaBorder == null){
            printAreaBorder = new HashMap();
        }
        printAreaBorder.put(paper, capability);
    }

    /**
     * Null or unrecognised text gives RESULT_NA.
     */
    private void parseStatus(String status) {

        // Recognised words map to 1 (idle) through 6 (busying).
        if (printerStatus == RESULT_UNKNOWN) {
            if (status == null) {
                printerStatus = RESULT_NA;
            } else if (status.equals("idle")) {
                printerStatus = 1;
            } else if (status.equals("processing")) {
                printerStatus = 2;
            } else if (status.equals("stopped")) {
                printerStatus = 3;
            } else if (status.equals("notready")) {
                printerStatus = 4;
            } else if (status.equals("canceling")) {
                printerStatus = 5;
            } else if (status.equals("busying")) {
                printerStatus = 6;
            } else {
                printerStatus = RESULT_NA;
            }
        }
    }

    /**
     * These keys are what PrinterCapabilities.isFeatureOn searches for a paper size.
     */
    private void putPrintAreaBorderless(String papersize, String capability) {
        if (printAreaBorderless == null) {
            printAreaBorderless = new HashMap();
        }
        printAreaBorderless.put(papersize, capability);
    }

    /**
     * Recognised details map to 1 through 6. A missing or unknown detail gives 0, meaning none.
     */
    private void parseStatusDetail(String detail) {

        if (statusDetail == RESULT_UNKNOWN) {
            if (detail == null) {
                statusDetail = 0;
            } else if (detail.equals("AttentionRequired")) {
                statusDetail = 1;
            } else if (detail.equals("MediaJam")) {
                statusDetail = 2;
            } else if (detail.equals("DoorOpen")) {
                statusDetail = 3;
            } else if (detail.equals("MediaEmpty")) {
                statusDetail = 4;
            } else if (detail.equals("MarkerSupplyAttention")) {
                statusDetail = 5;
            } else if (detail.equals("DeviceBusy")) {
                statusDetail = 6;
            } else {
                statusDetail = 0;
            }
        }
    }

    /**
     * The guard is jobId <= 0, not equality with unknown, so a later jobID can still replace an
     * earlier zero, negative or unparsable value but never a positive one. For example, "00000012"
     * parses to 12, while " 12" with a space fails and gives -1.
     */
    private void parseJobId(String jobid) {

        if (jobId <= 0) {
            // valid数値以外は未定義扱いとしておく
            if (jobid == null) {
                jobId = RESULT_UNKNOWN;
            } else {
                try {
                    jobId = Integer.parseInt(jobid);
                } catch (NumberFormatException e) {
                    jobId = RESULT_UNKNOWN;
                }
            }
        }
    }

    /**
     * Same rules as parseJobId, applied to the jobID found under jobstatus.
     */
    private void parseJobStatusJobId(String jobid) {
        if (jobStatusJobId <= 0) {
            // valid数値以外は未定義扱いとしておく
            if (jobid == null) {
                jobStatusJobId = RESULT_UNKNOWN;
            } else {
                try {
                    jobStatusJobId = Integer.parseInt(jobid);
                } catch (NumberFormatException e) {
                    jobStatusJobId = RESULT_UNKNOWN;
                }
            }
        }
    }

    /**
     * Returns every numeric result to RESULT_UNKNOWN and every capability field or map to null.
     * The expected and received service types are kept.
     */
    private void resetState() {

        resetResponseType();
        resetResultCode();
        resetPrinterStatus();
        resetStatusDetail();
        resetJobId();
        resetJobStatusJobId();
        resetModeShiftResponse();
        resetIjResponse();
        resetIjMode();

        clearStrings();
    }

    /**
     * 1 only for the exact text "ModeShiftResponse", otherwise 0.
     */
    private void parseModeShiftResponse(String response) {

        if (modeShiftResponse == RESULT_UNKNOWN){
            if (response == null){
                modeShiftResponse = 0;
            } else {
                modeShiftResponse = response.equals("ModeShiftResponse") ? 1 : 0;
            }
        }
    }

    private void resetResponseType() {
        responseType = RESULT_UNKNOWN;
    }

    /**
     * Same mapping as parseResultCode, for the ijresponse element.
     */
    private void parseIjResponse(String resCode) {

        if (ijResponseResult == RESULT_UNKNOWN) {
            if (resCode == null) {
                ijResponseResult = 1;
            } else {
                ijResponseResult = resCode.equals("OK") ? 0 : 1;
            }
        }
    }

    private int getResponseType() {
        return responseType;
    }

    /**
     * Uses the same <= 0 guard and parse rules as the job IDs.
     */
    private void parseIjMode(String mode){

        if (ijMode <= 0) {
            // valid数値以外は未定義扱いとしておく
            if (mode == null) {
                ijMode = RESULT_UNKNOWN;
            } else {
                try {
                    ijMode = Integer.parseInt(mode);
                } catch (NumberFormatException e) {
                    ijMode = RESULT_UNKNOWN;
                }
            }
        }
    }

    private void resetResultCode() {
        resultCode = RESULT_UNKNOWN;
    }

    private void setSupportDataFormat(String format) {
        supportDataFormat = format;
    }

    private int getResultCode() {
        return resultCode;
    }

    private void setMaxPixels(String pixels) {
        maxPixels = pixels;
    }

    private void resetPrinterStatus() {
        printerStatus = RESULT_UNKNOWN;
    }

    private void setMinPixels(String pixels) {
        minPixels = pixels;
    }

    private int getPrinterStatus() {
        return printerStatus;
    }

    private void setPaperSize(String size) {
        paperSize = size;
    }

    private void resetStatusDetail() {
        statusDetail = RESULT_UNKNOWN;
    }

    private void setPaperType(String type) {
        paperType = type;
    }

    private int getStatusDetail() {
        return statusDetail;
    }

    /**
     * "print" and "scan" are matched exactly. Any other value leaves UNKNOWN, which then fails the
     * check against expectedServiceType.
     */
    private void setServiceType(String type) {

        serviceType = RequestType.UNKNOWN;
        if (type.equals("print")) {
            serviceType = RequestType.PRINT;
        } else if (type.equals("scan")) {
            serviceType = RequestType.SCAN;
        }
    }

    private void resetJobId() {
        jobId = RESULT_UNKNOWN;
    }

    private int getJobId() {
        return jobId;
    }

    private void resetJobStatusJobId() {
        jobStatusJobId = RESULT_UNKNOWN;
    }

    private int getJobStatusJobId() {
        return jobStatusJobId;
    }

    private void resetModeShiftResponse(){
        modeShiftResponse = RESULT_UNKNOWN;
    }

    private void resetIjResponse(){
        ijResponseResult = RESULT_UNKNOWN;
    }

    private void resetIjMode(){
        ijMode = RESULT_UNKNOWN;
    }

    /**
     * Also drops the three maps, so capability data from an earlier response cannot mix with the
     * next one.
     */
    private void clearStrings() {

        supportDataFormat = null;
        maxPixels = null;
        minPixels = null;
        paperSize = null;
        printAreaBorder = null;
        printAreaBorderless = null;
        paperType = null;
        borderlessPrint = null;
    }

    private RequestType getServiceType() {
        return serviceType;
    }

    /**
     * 最後に取得したステータスを返す。ただしステータス取得応答受付済みなら。
     *
     * @return 受付成功していたステータス、あるいはRESULT_NA
     */
    public int getStatusChecked() {
        // 1: GetStatusResponse, 0: OK
        return (1 == getResponseType()
                && 0 == getResultCode()
        ) ? getPrinterStatus() : RESULT_NA;
    }

    /**
     * 最後に取得したステータスを返す。ただしステータス取得応答受付済み,jobId一致したなら。
     *
     * @return 受付成功していたステータス、あるいはRESULT_NA
     */
    public int getStatusForJob(int jobId) {
        // The comparison uses the jobID inside jobstatus, not the top-level jobID. For example,
        // getStatusForJob(12) passes only if jobstatus held 00000012, or 12 in any other form that
        // parses to 12.
        if (jobId != getJobStatusJobId()) {
            return RESULT_NA;
        }
        return getStatusChecked();
    }

    /**
     * 最後に取得したステータス詳細を返す。ただしステータス取得応答受付済みなら。
     *
     * @return 受付成功していたステータス詳細、あるいはRESULT_NA
     */
    public int getStatusDetailChecked() {
        // Same gate as getStatusChecked, which is a type 1 response with result code 0.
        return (1 == getResponseType()
                && 0 == getResultCode()
        ) ? getStatusDetail() : RESULT_NA;
    }

    /**
     * 最後に取得したステータス詳細を返す。ただしステータス取得応答受付済み,jobId一致したなら。
     *
     * @return 受付成功していたステータス詳細、あるいはRESULT_NA
     */
    public int getStatusDetailForJob(int jobId) {
        // Same job check as getStatusForJob.
        if (jobId != getJobStatusJobId()) {
            return RESULT_NA;
        }
        return getStatusDetailChecked();
    }

    /**
     * 取得したJobIdを返す。ただしジョブ開始応答受付済みなら。
     *
     * @return 受付成功していたジョブID、あるいはRESULT_UNKNOWN
     */
    public int getStartedJobId() {
        // 2: StartJobResponse
        return (2 == getResponseType() && 0 == getResultCode()) ? getJobId() : RESULT_UNKNOWN;
    }

    /**
     * 受付成功していかどうかを返す。ただしジョブ終了応答受付済みなら。
     *
     * @return 受付成功していた場合true
     */
    public boolean isEndJobOk(int jobId) {

        // 6: EndJobResponse
        return (6 == getResponseType())
            ? (0 == getResultCode()) && (jobId == getJobId()) : false;
    }

    /**
     * 取得したCapabilityを返す。ただし応答受付済みなら。
     *
     * @return 受付成功していたcapability
     */
    public PrinterCapabilities getCapabilities() {

        // 5: GetCapabilityResponse
        return (5 == getResponseType()
            && 0 == getResultCode()
        ) ? new PrinterCapabilities(supportDataFormat,
                     maxPixels,
                     minPixels,
                     paperSize,
                     printAreaBorder,
                     printAreaBorderless,
                     paperType,
                     borderlessPrint
                     ) : null;
    }

    /**
     * True only for a type 7 response with result code 0 whose top-level jobID parses to the given
     * jobId.
     */
    public boolean isSetConfigurationOk(int jobId) {

        // 7: SetConfigurationResponse
        return (7 == getResponseType())
                ? (0 == getResultCode()) && (jobId == getJobId()) : false;
    }

    /**
     * Same test that getCapabilities uses before it builds a PrinterCapabilities.
     */
    public boolean isCapabilityResponse() {

        return 5 == getResponseType()
                && 0 == getResultCode();
    }

    /**
     * True for a type 4 response with result code 0.
     */
    public boolean isConfigurationResponse(){

        // 4: GetConfigurationResponse
        return 4 == getResponseType()
                && 0 == getResultCode();
    }

    /**
     * 受信した応答をXML解析する。
     *
     * @param input 解析対象応答のReader
     * @return 解析した応答の種別
     */
    public int parse(Reader input) {
        // depth is reused as a nesting counter by both the jobstatus scan and the skipping of
        // unknown elements.
        int depth, event;

        // Resetting before any reading means nothing from the previous response can survive, even
        // if this parse fails early.
        resetState();

        // The label lets a non-cmd root leave the try without an exception, so parse returns -1.
        branch:
        try {
            xmlParser.setInput(input);

            event = xmlParser.getEventType();
            // After setInput the event is normally START_DOCUMENT already, so this loop usually
            // does not run.
            while (event != XmlPullParser.START_DOCUMENT) {
                event = xmlParser.next();
            }
            // nextTag skips whitespace but throws on other text, and that exception is caught
            // below and resets the state.
            while (event != XmlPullParser.START_TAG) {
                event = xmlParser.nextTag();
            }

            // ルートはcmd以外看ない
            if (!xmlParser.getName().equals("cmd")) {
                // A root other than cmd ends the parse with every field still reset.
                break branch;
            }

            // contentsの開始タグまで進める
            event = xmlParser.nextTag();
            // Advances past any other tags until the contents start tag is reached.
            while (event != XmlPullParser.START_TAG
                    || !xmlParser.getName().equals("contents")) {
                event = xmlParser.nextTag();
            }

            // Runs until the contents end tag. Start tags other than operation and param_set are
            // not skipped, so their children are still checked here as if they sat at top level.
            do {
                event = xmlParser.next();

                if (event == XmlPullParser.START_TAG) {

                    // top level tag stack: operation, param_set
                    if (xmlParser.getName().equals("operation")) {
                        // The operation text is taken from the very next event. An empty operation
                        // element gives an END_TAG, and responseType stays -1.
                        event = xmlParser.next();
                        if (event == XmlPullParser.TEXT) {
                            parseResponseType(xmlParser.getText());
                        }
                    } else if (xmlParser.getName().equals("param_set")) {
                        int attrCount = xmlParser.getAttributeCount();

                        // A param_set with no attributes cannot carry a servicetype, so it is
                        // treated as malformed.
                        if (attrCount < 1) {
                            throw new XmlPullParserException("no attribute?");
                        }

                        for (int i = 0; i < attrCount; i++) {
                            if (xmlParser.getAttributeName(i).equals("servicetype")) {
                                setServiceType(xmlParser.getAttributeValue(i));
                                break;
                            }
                        }
                        // A reply for another service, such as scan, therefore resets everything
                        // and parse returns -1.
                        if (expectedServiceType != getServiceType()) {
                            throw new XmlPullParserException("invalid servicetype");
                        }

                        // Reads the children of param_set until its own end tag. Each child's end
                        // tag comes back here as an event that is ignored.
                        subbranch:
                        while (true) {
                            event = xmlParser.next();

                            if (event == XmlPullParser.END_TAG &&
                                    xmlParser.getName().equals("param_set")) {
                                break subbranch;
                            } else if (event == XmlPullParser.START_TAG) {
                                // Only the first attribute is used. A papersize or papertype
                                // attribute in any other position is not seen.
                                String paramName = xmlParser.getName();
                                String attrName = null;
                                String attrValue = null;

                                if (xmlParser.getAttributeCount() > 0) {
                                    // 最初の属性のみ取得する
                                    attrName = xmlParser.getAttributeName(0);
                                    attrValue = xmlParser.getAttributeValue(0);
                                }

                                // The event after a start tag is read once to get the text. For an
                                // empty element this is its END_TAG, and text stays null.
                                event = xmlParser.next();
                                String text = null;

                                if (event == XmlPullParser.TEXT) {
                                    text = xmlParser.getText();
                                }

                                // Each element name selects one handler. text is null when the
                                // element is empty.
                                if (paramName.equals("response")) {
                                    parseResultCode(text);
                                } else if (paramName.equals("status")) {
                                    parseStatus(text);
                                } else if (paramName.equals("status_detail")) {
                                    parseStatusDetail(text);
                                } else if (paramName.equals("jobID")) {
                                    parseJobId(text);
                                } else if (paramName.equals("ijoperation")) {
                                    parseModeShiftResponse(text);
                                } else if (paramName.equals("ijmode")) {
                                    parseIjMode(text);
                                } else if (paramName.equals("ijresponse")) {
                                    parseIjResponse(text);
                                } else if (paramName.equals("support_data_format")) {
                                    setSupportDataFormat(text);
                                } else if (paramName.equals("max_pixels")) {
                                    setMaxPixels(text);
                                } else if (paramName.equals("min_pixels")) {
                                    setMinPixels(text);
                                } else if (paramName.equals("papersize")) {
                                    setPaperSize(text);
                                } else if (paramName.equals("jobstatus")) {
                                    // jobstatus配下を走査し、jobIDだけ拾う
                                    depth = 1;
                                    // Walks every descendant of jobstatus and records only jobID
                                    // values, at any nesting depth.
                                    while (true) {
                                        // event is already the event after the
                                        // jobstatus start tag, which gives depth 1. In
                                        // <jobstatus><jobID>5</jobID></jobstatus>, depth goes 2,
                                        // 1, 0 and "5" is recorded.
                                        switch (event) {
                                            case XmlPullParser.START_TAG: {
                                                String childName = xmlParser.getName();
                                                // The child's text event is consumed here so that it
                                                // can be read next to the child name. For an empty
                                                // child that event is already its end tag, so the
                                                // depth stays.
                                                int childEvent = xmlParser.next();
                                                String childText = childEvent == XmlPullParser.TEXT
                                                        ? xmlParser.getText() : null;
                                                // A second jobID under jobstatus counts only if the
                                                // first did not give a positive number.
                                                if (childName.equals("jobID")) {
                                                    parseJobStatusJobId(childText);
                                                }
                                                // A child with text gets its own END_TAG later,
                                                // which the END_TAG case undoes. An empty child's
                                                // end tag was already consumed, so it is not
                                                // counted.
                                                if (childEvent != XmlPullParser.END_TAG) {
                                                    depth++;
                                                }
                                                break;
                                            }
                                            case XmlPullParser.END_TAG:
                                                depth--;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Leaves right after the jobstatus end tag, so the outer
                                        // loop goes on with the next sibling.
                                        if (depth < 1) {
                                            break;
                                        }
                                        event = xmlParser.next();
                                    }
                                } else if (paramName.equals("printarea_border")) {
                                    // Stored only when the first attribute is papersize. The value
                                    // is the element text, or null if the element is empty.
                                    if (attrName != null && attrName.equals("papersize")) {

                                        putPrintAreaBorder(attrValue,
                                                           text);
                                    }
                                } else if (paramName.equals("printarea_borderless")) {
                                    if (attrName != null && attrName.equals("papersize")) {
                                        putPrintAreaBorderless(attrValue,
                                                           text);
                                    }
                                } else if (paramName.equals("papertype")) {
                                    setPaperType(text);
                                } else if (paramName.equals("borderlessprint")) {
                                    // With no attribute the entry goes under "_current_", and with
                                    // a papertype attribute it goes under that type. Any other
                                    // first attribute drops the entry.
                                    if (attrName == null) {
                                        putBorderlessPrint("_current_",
                                                           text);
                                    } else if (attrName != null && attrName.equals("papertype")) {
                                        putBorderlessPrint(attrValue,
                                                           text);
                                    }
                                } else {
                                    // 関係ない要素をまるごと飛ばす処理
                                    depth = 1;
                                    // event already holds the event after the unknown start tag.
                                    // For <foo><bar/></foo>, depth goes 2, 1, 0. For an empty
                                    // <foo/>, the first event is its END_TAG and depth reaches 0
                                    // at once.
                                    routedepth:
                                    while (true) {
                                        switch (event) {
                                            case XmlPullParser.START_TAG:
                                                depth++;
                                                break;
                                            case XmlPullParser.END_TAG:
                                                depth--;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (depth < 1) {
                                            break routedepth;
                                        } else {
                                            event = xmlParser.next();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (event != XmlPullParser.END_TAG
                    || !xmlParser.getName().equals("contents"));
        } catch (XmlPullParserException e) {
            // Both failure paths clear all results, so the response type and every getter report
            // unknown.
            resetState();
        } catch (IOException e) {
            resetState();
        }

        // Returns -1 when no operation was read or parsing failed, 0 for an unrecognised
        // operation, or 1 to 8 otherwise.
        return getResponseType();
    }
}
