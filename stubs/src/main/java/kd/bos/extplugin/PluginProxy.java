// Stand-in for the platform's PluginProxy: the extension plug-ins registered for an extension point, called in
// place of its default plug-in.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> plugins;

    public PluginProxy(T defaultPlugin, List<T> plugins) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = plugins;
    }

    /** Calls each extension plug-in, or the default one when none is registered; returns what they returned. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (!plugins.isEmpty()) {
            plugins.forEach(plugin -> results.add(call.apply(plugin)));
        } else if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
