// Stand-in for the platform's IPageCache: strings kept for one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void put(java.util.Map<String, String> values);
}
