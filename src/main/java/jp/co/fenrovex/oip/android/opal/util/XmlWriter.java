package jp.co.fenrovex.oip.android.opal.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * XML 書き出しユーティリティ.
 */
public class XmlWriter {

    /** XML ドキュメント. */
    private Document mDocument;

    /** XML ドキュメント書き込みカーソル. */
    private Node mCursor;

    /** XML エンコーディング文字コード. */
    private String mCharSet;

    /**
     * 引数に指定されたバージョン、文字コード、スタンドアロンフラグで
     * XML ドキュメントを開始します。<br>
     * また、内部に保持している {@link XmlWriter#mCursor} は
     * クリアされ、タグの入れ子が閉じた状態になります。<br>
     * @param version バージョンを指定。null の場合は設定しません。<br>
     * @param charSet 文字コードを指定。<br>
     * @param standalone スタンドアロンを指定するパラメータ。<br>
     *                   true : スタンドアロンを ON にします。<br>
     * @return true : 成功。<br>
     *         false : 失敗 ({@link DocumentBuilder} の生成に失敗した場合)。<br>
     */
    public boolean startDocument(String version
                                , String charSet, boolean standalone) {
        boolean result = false;
        DocumentBuilderFactory docBuilderFactory
            = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder
                = docBuilderFactory.newDocumentBuilder();
            // Each call replaces the previous document, so anything built before it is lost.
            mDocument = docBuilder.newDocument();
            if (version != null) {
                mDocument.setXmlVersion(version);
            }
            // Assigned even when null, which clears an encoding set by an earlier call.
            mCharSet = charSet;
            // False leaves the document's default standalone setting unchanged.
            if (standalone) {
                mDocument.setXmlStandalone(standalone);
            }
            mCursor = null;
            result = true;
        } catch (ParserConfigurationException e) {
            AppLog.logException(e);
        }

        return result;
    }

    /**
     * 内部に保持している {@link XmlWriter#mCursor} を null にし、
     * タグの入れ子が閉じた状態にします。
     * この呼び出しの前に行った XML 書き込みの設定は保持します。<br>
     * @return true : 常時。<br>
     */
    public boolean endDocument() {
        // The document is kept, so getXmlSource still returns everything written; the next
        // startElement attaches to the document node again.
        mCursor = null;
        return true;
    }

    /**
     * 現在のタグの入れ子の状態を 1 つ戻します。<br>
     * @return true : 正常。<br>
     *         false : mDocument が null の場合。<br>
     */
    public boolean endElement() {
        boolean result = false;

        if (mDocument == null) {
            // 初期化されていない
            result = false;
        } else {
            if (mCursor != null) {
                // Closing the root element moves the cursor to the Document node, not to null.
                mCursor = mCursor.getParentNode();
            }
            result = true;
        }
        return result;
    }

    /**
     * 内部保持している {@link XmlWriter#mDocument} オブジェクトにライターを接続し、
     *  バイト列に変換して返す。<br>
     *  文字コードが設定されている場合は、出力の encoding に反映します。<br>
     * @return 変換されたバイト列。
     *         {@link XmlWriter#mDocument}オブジェクトが null の場合 null を返します。<br>
     */
    public byte[] getXmlSource() {
        // 変換処理
        byte[] bytes = null;
        if (mDocument != null) {
            StringWriter writer = new StringWriter();
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = factory.newTransformer();
                // mCharSet names the encoding in the output and encodes the bytes below; without
                // it they are in the platform default charset.
                if (mCharSet != null) {
                    transformer.setOutputProperty(OutputKeys.ENCODING
                                                , mCharSet);
                }
                DOMSource source = new DOMSource(mDocument);
                StreamResult result = new StreamResult(writer);
                // The default identity Transformer writes the DOM out as built, with no added
                // indentation.
                transformer.transform(source, result);
                bytes = (mCharSet != null) ? writer.toString().getBytes(mCharSet)
                                           : writer.toString().getBytes();
            } catch (UnsupportedEncodingException e) {
                AppLog.logException(e);
            } catch (TransformerConfigurationException e) {
                AppLog.logException(e);
            } catch (TransformerException e) {
                AppLog.logException(e);
            }
        }
        return bytes;
    }

    /**
     * 指定されたテキストをタグ<type>str</type>　の中に書き込みます。<br>
     * <br>
     * この処理では、呼び出しの前に{@link XmlWriter#mCursor}で参照される
     * タグの入れ子状態に基づき、str が書き込まれる
     * タグの位置が決まります。<br>
     * @param str 書き込みたい文字列を指定。<br>
     * @return true : 成功。<br>
     *         false : 失敗。<br>
     *         mDocument が null の場合と str が null もしくは
     *         空文字の場合に失敗となります。<br>
     */
    public boolean writeTextContent(String str) {
        boolean result = false;
        if (mDocument != null && str != null
                && str.length() != 0) {
            Text text = mDocument.createTextNode(str);
            // Text goes under the element the cursor points at, so startElement has to come first.
            if (mCursor.appendChild(text) != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 引数に指定された Element 名で 入れ子状態を 1 つ進めます。<br>
     * <br>
     * 内部で引数の Element をドキュメントへ書き込み、<br>
     * {@link XmlWriter#mCursor} をそのオブジェクトの位置に<br>
     * 設定します。<br>
     * @param type タグ要素名を指定。<br>
     * @return true : 成功。<br>
     *         false : 失敗。<br>
     *         内部で参照される mDocument が null の場合、
     *         引数の type が null もしくは空文字の場合に失敗となります。<br>
     */
    public boolean startElement(String type) {
        boolean result = false;
        if (mDocument != null && type != null
                && type.length() != 0) {
            Element element = mDocument.createElement(type);
            // 内部参照の入れ子を一段進める
            if (mCursor == null) {
                // With no cursor, the element becomes a child of the document itself; DOM allows
                // only one such element.
                mCursor = mDocument.appendChild(element);
            } else {
                mCursor = mCursor.appendChild(element);
            }
            result = true;
        }

        return result;
    }
}
