// Stand-in for the platform's SAXReaderUtil.
package kd.bos.util;

import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
    public static SAXReader getSAXReader() {
        return new SAXReader();
    }
}
