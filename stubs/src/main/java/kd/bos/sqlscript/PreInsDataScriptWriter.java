// Stand-in for the platform's PreInsDataScriptWriter: inserts preset data given as XML, each child of the root one row
// of the table it is named after, each of the row's children a column and its value.
package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) throws JAXBException {
        Element root;
        try {
            root = new SAXReader().read(in).getRootElement();
        } catch (DocumentException e) {
            throw new JAXBException(e.getMessage(), e);
        }
        for (Element row : root.elements()) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Element column : row.elements()) {
                columns.add(column.getName());
                values.add(column.getText());
            }
            DB.execute(DBRoute.meta, "INSERT INTO " + row.getName() + " (" + String.join(", ", columns) + ") VALUES ("
                    + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        }
    }
}
