// Stand-in for the script SDK's CryptoUtil: the stand-in does not encrypt; it marks the text with the key's name and
// encodes it in Base64.
package kd.sdk.kingscript.lib.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CryptoUtil {
    public static String encrypt(String keyName, String text) {
        return keyName + ":" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
