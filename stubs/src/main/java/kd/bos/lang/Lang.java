// Stand-in for the platform's Lang: the languages; the current one is the property "lang" (zh_CN when unset).
package kd.bos.lang;

import java.util.Locale;

import kd.bos.stub.Host;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        String lang = Host.current().property("lang");
        return lang == null ? zh_CN : valueOf(lang);
    }

    public Locale getLocale() {
        return new Locale(name().substring(0, 2), name().substring(3));
    }
}
