// Stand-in for the platform's EnvTypeHelper: this machine is a development environment.
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return false;
    }
}
