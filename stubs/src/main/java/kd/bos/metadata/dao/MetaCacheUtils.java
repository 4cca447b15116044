// Stand-in for the platform's MetaCacheUtils: the stand-in keeps no metadata cache; an eviction is printed.
package kd.bos.metadata.dao;

import java.util.Arrays;

import kd.bos.stub.Host;

public class MetaCacheUtils {
    public static void removeDistributeCache(String[] numbers) {
        Host.current().print("metadata cache removed: " + Arrays.toString(numbers));
    }
}
