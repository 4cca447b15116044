// Stand-in for the platform's Lang: the languages (one is used here).
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public Locale getLocale() {
        return new Locale(name().substring(0, 2), name().substring(3));
    }
}
