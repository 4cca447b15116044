// Stand-in for the platform's ConfigurableItem annotation: marks a configuration key with its description.
package kd.sdk.kingscript.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurableItem {
    String desc();
}
