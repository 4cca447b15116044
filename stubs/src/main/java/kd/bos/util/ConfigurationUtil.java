// Stand-in for the platform's ConfigurationUtil: the stand-in's configuration does not change while it runs, so an
// observer is never called.
package kd.bos.util;

import java.util.function.BiConsumer;

public class ConfigurationUtil {
    public static void observeChange(String key, BiConsumer<String, String> listener) {
    }
}
