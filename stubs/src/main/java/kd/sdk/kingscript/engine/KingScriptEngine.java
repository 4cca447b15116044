// Stand-in for the script SDK's KingScriptEngine: a module is a script of the stand-in's entity store
// (`ide_pluginscript` by class name, with or without `.ts`); its exports are its `export` declarations.
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.sdk.kingscript.exception.ScriptException;

public class KingScriptEngine implements AutoCloseable {
    private static final Pattern EXPORT = Pattern.compile(
            "export\\s+(?:default\\s+)?(?:abstract\\s+)?(?:class|function|const|let|var|interface|type|enum)\\s+([A-Za-z_$][\\w$]*)");

    public ModuleExports listModuleExports(String[] modules) {
        ModuleExports exports = new ModuleExports();
        for (String module : modules) {
            QFilter byName = new QFilter("classname", "=", module);
            byName.or(new QFilter("classname", "=", module + ".ts"));
            List<DynamicObject> found = EntityStore.current().find("ide_pluginscript", new QFilter[] {byName}, null);
            if (found.isEmpty()) {
                throw new ScriptException("Cannot find module '" + module + "'");
            }
            List<String> names = new ArrayList<>();
            String source = found.get(0).getString("txt_scriptcontext_tag");
            Matcher matcher = EXPORT.matcher(source == null ? "" : source);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
            exports.put(module, names);
        }
        return exports;
    }

    @Override
    public void close() {
    }
}
