// Stand-in for the platform's LocaleString: one text, there being one language here.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    public String getDefaultItem() {
        return value;
    }

    /** The texts by language: the one text, as zh_CN. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        return java.util.Collections.singletonMap("zh_CN", value).entrySet();
    }
}
