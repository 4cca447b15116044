// Stand-in for the platform's DeployScript: the scripts of a .ks file. In this stand-in a .ks file is
// <DeployScript><Script><number>..</number><context>..</context>...</Script>...</DeployScript>, each child of a Script
// one property of its row.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
    private final List<DynamicObject> scripts = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployScript::read, DeployScript::write);
    }

    public List<DynamicObject> getScripts() {
        return scripts;
    }

    private static DeployScript read(Element root, boolean ignorePk) {
        DeployScript deployScript = new DeployScript();
        for (Element script : root.elements("Script")) {
            DynamicObject row = new DynamicObject("ide_pluginscript");
            for (Element property : script.elements()) {
                if (!(ignorePk && "id".equals(property.getName()))) {
                    row.set(property.getName(), property.getText());
                }
            }
            deployScript.scripts.add(row);
        }
        return deployScript;
    }

    /** The scripts as a .ks document: one Script a row, its plain values as child elements. */
    private static Element write(Object value) {
        Element root = DocumentHelper.createElement("DeployScript");
        for (DynamicObject row : ((DeployScript) value).scripts) {
            Element script = root.addElement("Script");
            row.values().forEach((key, cell) -> {
                Object plain = cell instanceof DynamicObject ? ((DynamicObject) cell).getPkValue() : cell;
                if (plain != null && !(plain instanceof Collection)) {
                    script.addElement(key).setText(plain.toString());
                }
            });
        }
        return root;
    }
}
