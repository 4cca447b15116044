// Stand-in for the platform's ScriptService (a BOS service): pushes scripts into `ide_pluginscript` of the stand-in's
// entity store, compiled with the stand-in's script compiler.
package kd.bos.stub;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.compile.CompileResult;
import kd.sdk.kingscript.engine.compile.CompileTool;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;

public class ScriptService {
    /**
     * Adds and updates scripts, each map keyed by app id then class name with the source as value; `extra` names the
     * script, its number, description, module, type and unit. Returns {code: 0 or 1 on a compile failure,
     * exceptionMsg, successObj: the saved records}. A script that does not compile is saved with its source only.
     */
    public static Map<String, Object> doMsPushScripts(Map<String, Map<String, Object>> added,
            Map<String, Map<String, Object>> updated, Map<String, Object> deleted, Map<String, Object> extra) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> saved = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
        for (boolean isNew : new boolean[] {true, false}) {
            for (Map.Entry<String, Map<String, Object>> app : (isNew ? added : updated).entrySet()) {
                for (Map.Entry<String, Object> script : app.getValue().entrySet()) {
                    DynamicObject record = isNew ? null : EntityStore.current().find("ide_pluginscript",
                            new QFilter[] {new QFilter("classname", "=", script.getKey())}, null).stream().findFirst().orElse(null);
                    if (record == null) {
                        record = new DynamicObject("ide_pluginscript");
                        record.set("id", Uuid8.generateShortUuid());
                        record.set("enginetype", "1");
                        record.set("classname", script.getKey());
                        record.set("bizappid", app.getKey());
                        record.set("scriptmodule", extra.get("scriptmodule"));
                        record.set("cbox_script_type", extra.get("scriptType"));
                        record.set("bizunitid", extra.get("bizunitid"));
                        record.set("creater", RequestContext.get().getCurrUserId());
                        record.set("createdate", now);
                        record.set("isv", ISVService.getISVInfo().getId());
                    }
                    record.set("txt_scriptname", extra.get("scriptName"));
                    record.set("txt_scriptnumber", extra.get("scriptnumber"));
                    record.set("description", extra.get("description"));
                    record.set("txt_scriptcontext_tag", script.getValue());
                    record.set("modifier", RequestContext.get().getCurrUserId());
                    record.set("modifydate", now);
                    try (KingScriptEngine engine = new KingScriptEngine()) {
                        CompileResult compiled = CompileTool.compile(engine, Map.of(script.getKey(), String.valueOf(script.getValue())))
                                .get(script.getKey());
                        record.set("txt_scriptcompile_tag", CryptoUtil.encrypt("default", compiled.getTarget()));
                        record.set("txt_scriptsrcmap_tag", compiled.getSourceMapping());
                    } catch (ScriptException e) {
                        errors.append(errors.length() == 0 ? "" : "; ").append(e.getMessage());
                    }
                    saved.add(EntityStore.current().save(record));
                }
            }
        }
        result.put("code", errors.length() == 0 ? 0 : 1);
        result.put("exceptionMsg", errors.toString());
        result.put("successObj", saved);
        return result;
    }
}
