// Stand-in for the platform's CodeRuleServiceHelper: code rules (bos_coderule records of the entity store, by "bizappid")
// and their INSERT scripts.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Scripts;

public class CodeRuleServiceHelper {
    public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        for (DynamicObject rule : EntityStore.current().find("bos_coderule", new QFilter("bizappid", "in", appIds).toArray(), "number")) {
            rules.add(new CodeRuleInfo(rule.getString("id"), rule.getLocaleString("name").getLocaleValue()));
        }
        return rules;
    }

    public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> ruleIds) {
        List<CoderuleFile> files = new ArrayList<>();
        for (DynamicObject rule : EntityStore.current().find("bos_coderule", new QFilter("id", "in", ruleIds).toArray(), "number")) {
            files.add(new CoderuleFile("coderule_" + rule.getString("number"), Collections.singletonList(Scripts.insert("bos_coderule", rule))));
        }
        return files;
    }
}
