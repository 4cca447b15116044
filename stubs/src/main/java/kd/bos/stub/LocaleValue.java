// The stand-in's value of a multi-language field as the user enters it: the texts by language ({"zh_CN": "..."}),
// read as a map or as the text in the user's language.
package kd.bos.stub;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;

public class LocaleValue extends JSONObject implements ILocaleString {
    public LocaleValue(Map<String, Object> texts) {
        super(texts);
    }

    /** Whether every key names a language (xx_XX). */
    static boolean isLocaleTexts(JSONObject json) {
        return !json.isEmpty() && json.keySet().stream().allMatch(key -> key.matches("[a-z]{2}_[A-Z]{2}"));
    }

    public String getLocaleValue() {
        return getString(Lang.get().toString());
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
