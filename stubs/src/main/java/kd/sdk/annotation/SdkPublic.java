// Stand-in for the platform's SdkPublic: marks a class as part of the public SDK.
package kd.sdk.annotation;

public @interface SdkPublic {
}
