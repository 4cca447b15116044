/*
 * Runs DependFieldCheck's check on a form JSON and an entity JSON, with the two remaining
 * arguments passed as null, and folds the result items into a map from description to detail. The
 * items cover exchange-rate groups, quantity fields that need a unit, and the basedata-like fields
 * that need a base type. Every item must be named 依赖字段完整性 and must carry a detail exactly when its
 * status is false, so the map holds an empty string for each passing category.
 */
package kd.bos.devportal.metamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

class DependFieldCheckTest {
    private final Host host = new Host();

    /** The check's items: description -> detail ("" for a passing item); a description twice keeps both, joined by " | ". */
    private Map<String, String> check(String form, String entity) {
        // Removes every line break together with the indentation after it, so the text-block JSON
        // goes onto the one command line.
        String out = host.run("call kd.bos.devportal.metamerge.DependFieldCheck check " + form.replaceAll("\\n\\s*", "") + " "
                + entity.replaceAll("\\n\\s*", "") + " null null");
        assertTrue(out.startsWith("result: "), out);
        Map<String, String> items = new LinkedHashMap<>();
        JSONArray array = JSON.parseArray(out.substring("result: ".length()).trim());
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            assertEquals("依赖字段完整性", item.getString("name"));
            // Ties status to detail: a passing item must have a null detail and a failing one a
            // non-null detail.
            assertEquals(item.getBoolean("status"), item.getString("detail") == null);
            String detail = item.getBoolean("status") ? "" : item.getString("detail");
            // A repeated description joins the details in arrival order; for example, details a
            // then b give "a | b". A whole-map comparison therefore also catches an extra item.
            items.merge(item.getString("description"), detail, (a, b) -> a + " | " + b);
        }
        return items;
    }

    @Test
    void reportsEachKindOfMissingDependency() {
        // Each dependency is left unset. qty has no unitFieldId, ic's typeFieldId names no item,
        // and cur, bp and mb have no base entity. The mobile exchange-rate group's rate names a
        // field the entity lacks, while the desktop group's currency and rate fields both exist.
        Map<String, String> items = check("""
                {"rootAp":{"type":"bill","mobMeta":{"exchangeRateGroups":[{"key":"mobrate","rate":"nofield"}]}},
                 "exchangeRateGroups":[{"key":"rate1","currency":"cur","rate":"rate"}]}""", """
                {"items":[{"type":"entity","id":"e0","key":"bill","name":"Bill"},
                  {"type":"entry","id":"en1","key":"entry","name":"Lines","parentId":"e0"},
                  {"type":"qty","id":"q1","key":"qty","name":"Quantity","parentId":"en1"},
                  {"type":"itemclass","id":"ic","key":"ic","name":"Multi","typeFieldId":"notthere"},
                  {"type":"basedata","id":"cur","key":"cur","name":"Currency"},
                  {"type":"basedataprop","id":"bp","key":"bp","name":"Prop"},
                  {"type":"mulbasedata","id":"mb","key":"mb","name":"Many"},
                  {"type":"decimal","id":"rate","key":"rate","name":"Rate"}]}""");

        // Map equality means exactly these six descriptions appear, each with a single failing
        // detail. The quantity detail names Lines, the entry that qty's parentId en1 points to.
        assertEquals(Map.of(
                "汇率控件完整性检查", "exchange-rate group mobrate: rate field nofield is not in the entity\r\n",
                "数量字段需要关联计量单位。", "Lines中的“Quantity”需要关联“计量单位”。\r\n",
                "多类别基础资料字段需要关联基础资料类型。", "多类别基础资料“Multi”的基础资料类型未设置。\r\n",
                "基础资料字段需要关联基础资料类型。", "基础资料“Currency”的基础资料类型未设置。\r\n",
                "基础资料属性字段需要关联基础资料类型", "基础资料属性“Prop”的基础资料类型未设置。\r\n",
                "多选基础资料字段需要关联基础资料类型", "多选基础资料“Many”的基础资料类型未设置。\r\n"), items);
    }

    @Test
    void aCleanEntityPassesEveryCategory() {
        Map<String, String> items = check("""
                {"exchangeRateGroups":[{"key":"rate1","currency":"cur","rate":"rate"}]}""", """
                {"items":[{"type":"entity","id":"e0","key":"bill","name":"Bill"},
                  {"type":"qty","id":"q1","key":"qty","name":"Quantity","parentId":"e0","unitFieldId":"unit"},
                  {"type":"basedata","id":"unit","key":"unit","name":"Unit","baseEntityId":"bd_measureunits"},
                  {"type":"itemclass","id":"ic","key":"ic","name":"Multi","typeFieldId":"ictype"},
                  {"type":"text","id":"ictype","key":"ictype"},
                  {"type":"basedata","id":"cur","key":"cur","name":"Currency","baseEntityId":"bd_currency"},
                  {"type":"basedataprop","id":"bp","key":"bp","name":"Prop","refBaseFieldId":"cur"},
                  {"type":"mulbasedata","id":"mb","key":"mb","name":"Many","baseEntityId":"bd_material"},
                  {"type":"decimal","id":"rate","key":"rate","name":"Rate"}]}""");

        // With nothing missing, each of the six categories still yields an item, and every item's
        // detail is empty in this map.
        assertEquals(6, items.size());
        assertTrue(items.values().stream().allMatch(String::isEmpty), items.toString());
    }

    @Test
    void aFailingQuantityDropsItsPassItemAndNamesOnlyTheFirstFailure() {
        // q0 is valid, q1 points at a unit field that does not exist, and q2 has no unit field id
        // at all. The expected detail names only q1. Because a passing item with the same
        // description would be joined with " | ", the exact match also shows that no passing
        // quantity item remains.
        Map<String, String> items = check("{}", """
                {"items":[{"type":"entity","id":"e0","key":"bill","name":"Bill"},
                  {"type":"qty","id":"q0","key":"q0","name":"Good","parentId":"e0","unitFieldId":"unit"},
                  {"type":"basedata","id":"unit","key":"unit","name":"Unit","baseEntityId":"bd_measureunits"},
                  {"type":"qty","id":"q1","key":"q1","name":"Head qty","parentId":"e0","unitFieldId":"nounit"},
                  {"type":"qty","id":"q2","key":"q2","parentId":"e0"}]}""");

        assertEquals("“Head qty”关联的“计量单位”字段不存在。\r\n", items.get("数量字段需要关联计量单位。"));
    }
}
