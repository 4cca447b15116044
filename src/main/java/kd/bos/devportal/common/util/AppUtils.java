package kd.bos.devportal.common.util;

public class AppUtils {
}
