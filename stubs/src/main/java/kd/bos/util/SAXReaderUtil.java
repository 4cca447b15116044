// Stand-in for the platform's SAXReaderUtil.
package kd.bos.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
    public static SAXReader getSAXReader() {
        return new SAXReader();
    }

    public static Document parseText(String text) throws DocumentException {
        return DocumentHelper.parseText(text);
    }
}
