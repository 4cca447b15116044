// Stand-in for the platform's MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default
}
