/*
 * Parses an XML string into a DOM document and walks it with a single cursor node. openXml sets
 * the cursor, moveCursorChild and moveCursorParent move it, and getValue and getChildNodeCount
 * read the cursor's direct children. Each read or move needs a successful openXml first; until
 * then it returns its failure value.
 */
package jp.co.fenrovex.oip.android.opal.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 読み取りユーティリティ.
 *
 */
public class XmlReader {
    /** XML ドキュメント. */
    private Document mDocument;

    /** XML ドキュメント読み取りカーソル. */
    private Node mCursor;

    /**
     * XML 読み取り準備。<br>
     * @param xmlData XMLデータ
     * @return true 準備完了。失敗時は false (NullやInvalidな時)
     */
    public boolean openXml(String xmlData) {
        boolean result = false;
        if (xmlData != null && xmlData.length() != 0) {
            try {
                StringReader strReader = new StringReader(xmlData);
                InputSource is = new InputSource(strReader);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // getNodeName returns the qualified name as written, so element names passed to
                // this class must include any prefix.
                dbFactory.setNamespaceAware(true);
                DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
                mDocument = docBuilder.parse(is);
                // The cursor starts at the document's first child node, which is the root element
                // only when no comment, processing instruction or doctype comes before it.
                mCursor = mDocument.getFirstChild();
                result = true;
            } catch (Exception e) {
                // On a parse failure, a document and cursor left by an earlier successful openXml
                // are kept, so later reads still see them.
                AppLog.logException(e);
            }
        }
        return result;
    }

    /**
     * 子ノードのうち index 番目のノードがエレメント名と一致する場合に、そのテキスト値を取得。<br>
     * @param element エレメント名
     * @param index 子ノードの index
     * @return 子ノードのテキスト値。一致しない場合は null
     */
    public String getValue(String element, int index) {
        return getValue(element, index, null);
    }

    /**
     * 子ノードのうち index 番目のノードがエレメント名と一致する場合に、そのテキスト値を取得。<br>
     * @param element エレメント名
     * @param index 子ノードの index
     * @param defaultValue 取得できない場合の初期値
     * @return 子ノードのテキスト値
     */
    public String getValue(String element, int index, String defaultValue) {
        String result = defaultValue;
        if (mDocument != null && mCursor != null && element != null && element.length() != 0 && index >= 0) {
            NodeList children = mCursor.getChildNodes();
            // index counts every child node, whitespace text included. For example, for <a>\n
            // <b>x</b></a> with the cursor on a, index 0 is a text node and index 1 is b.
            if (index < children.getLength()) {
                Node child = children.item(index);
                if (child.getNodeName().equals(element)) {
                    // getTextContent joins the text of all descendants, so a child with nested
                    // elements returns their text run together.
                    result = child.getTextContent();
                }
            }
        }
        return result;
    }

    /**
     * 子ノードの数。<br>
     * @param element null を指定すると、全ての子ノード数が返る。非nullを指定すると、同名のエレメントを持つ子ノードの数が返る。
     * @return ノードの数。失敗時は－１
     */
    public int getChildNodeCount(String element) {
        int count = -1;
        if (mDocument != null && mCursor != null) {
            NodeList children = mCursor.getChildNodes();
            int totalChild = children.getLength();
            // null counts every child node of any kind, including text and comments; a name counts
            // only the children with that node name.
            if (element == null) {
                count = totalChild;
            } else {
                count = 0;
                for (int i = 0; i < totalChild; i++) {
                    Node child = children.item(i);
                    if (child.getNodeName().equals(element)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * 子ノードのエレメント名 を 検索して、見つかったらカーソルを移動させる。<br>
     * @param element エレメント名
     * @return true 成功 (子ノードが見つかった)
     */
    public boolean moveCursorChild(String element) {
        boolean result = false;
        if (mDocument != null && mCursor != null && element != null && element.length() != 0) {
            NodeList children = mCursor.getChildNodes();
            int size = children.getLength();
            for (int index = 0; index < size; index++) {
                Node child = children.item(index);
                // Always lands on the first child with the name, so later siblings with the same
                // name cannot be reached through this method.
                if (child.getNodeName().equals(element)) {
                    mCursor = child;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 親ノードへカーソルを移動させる。<br>
     * @return true 成功
     */
    public boolean moveCursorParent() {
        boolean result = false;
        if (mDocument != null && mCursor != null) {
            // From the root element the parent is the Document node, and from the Document it is
            // null. The method still returns true, but a null cursor makes every later call fail
            // until openXml runs again.
            mCursor = mCursor.getParentNode();
            result = true;
        }
        return result;
    }

}
