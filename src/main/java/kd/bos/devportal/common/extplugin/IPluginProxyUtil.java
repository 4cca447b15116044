package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

/**
 * Makes the proxy through which the portal calls the extensions of one of its extension points.
 */
public interface IPluginProxyUtil {

    /**
     * The proxy of the extension point of this type; defaultPlugin (may be null) runs when no extension is registered.
     */
    <T> PluginProxy<T> create(T defaultPlugin, Class<T> type);
}
