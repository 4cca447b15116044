package kd.bos.devportal.util;

public class DevportalUtil {
}
