// Stand-in for the platform's OrmLocaleValue: the value of a multi-language field, its texts by language
// ({"zh_CN": "..."}), read in the user's language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
    public String getLocaleValue() {
        return get(Lang.get().name());
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
