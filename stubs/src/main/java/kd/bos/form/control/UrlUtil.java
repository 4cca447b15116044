// Stand-in for the platform's UrlUtil.
package kd.bos.form.control;

public class UrlUtil {
    /** The value of a query parameter of the URL, or null. */
    public static String getParam(String url, String name) {
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? parts[1] : "";
                }
            }
        }
        return null;
    }
}
