// Stand-in for the platform's DeployScript: the scripts of a .ks file. In this stand-in a .ks file is
// <DeployScript><Script><number>..</number><context>..</context>...</Script>...</DeployScript>, each child of a Script
// one property of its row.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
    private final List<DynamicObject> scripts = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployScript::read);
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
}
