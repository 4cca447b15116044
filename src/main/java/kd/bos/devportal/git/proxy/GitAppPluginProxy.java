/*
 * Calls a GitOperateHandler method by name for a form plug-in, passing that plug-in as the first
 * argument ahead of the caller's own; getProxy binds the plug-in, and invoke finds the method and
 * calls it.
 */
package kd.bos.devportal.git.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Runs a git operation of GitOperateHandler by its name on behalf of a plug-in: the operation gets the plug-in, then
 * the arguments.
 */
public class GitAppPluginProxy {

    private final AbstractFormPlugin plugin;

    private GitAppPluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static GitAppPluginProxy getProxy(AbstractFormPlugin plugin) {
        return new GitAppPluginProxy(plugin);
    }

    public Object invoke(String name, Object... args) {
        // The first public method with that name and one parameter more than args is chosen. A
        // fresh handler serves each call, and no match ends in IllegalArgumentException.
        for (Method method : GitOperateHandler.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length + 1) {
                Object[] values = new Object[args.length + 1];
                values[0] = plugin;
                System.arraycopy(args, 0, values, 1, args.length);
                try {
                    return method.invoke(new GitOperateHandler(), values);
                } catch (InvocationTargetException e) {
                    // The method's own runtime exception is rethrown as it is; a checked exception
                    // or an error is wrapped.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No git operation " + name);
    }
}
