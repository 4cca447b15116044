package kd.bos.devportal.common.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.extplugin.PluginProxy;

/**
 * Extensions are registered as Java services of the extension point's interface (META-INF/services).
 */
public class PluginProxyImpl implements IPluginProxyUtil {

    @Override
    public <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
        List<T> plugins = new ArrayList<>();
        // Each call builds a new ServiceLoader, so the extensions are looked up again every time.
        // They are added in the order the loader yields them.
        ServiceLoader.load(type).forEach(plugins::add);
        return new PluginProxy<>(defaultPlugin, plugins);
    }
}
