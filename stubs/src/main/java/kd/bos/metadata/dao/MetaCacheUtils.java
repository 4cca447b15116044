// Stand-in for the platform's MetaCacheUtils: there is no metadata cache here; dropping entries is only reported.
package kd.bos.metadata.dao;

import java.util.Arrays;

import kd.bos.stub.Host;

public class MetaCacheUtils {
    public static void removeDistributeCache(String[] numbers) {
        Host.current().print("metadata cache removed: " + Arrays.toString(numbers));
    }
}
