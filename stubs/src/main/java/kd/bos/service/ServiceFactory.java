// Stand-in for the platform's ServiceFactory: a new instance of the asked service class.
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
