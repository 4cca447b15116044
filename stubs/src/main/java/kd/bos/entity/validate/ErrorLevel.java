// Stand-in for the platform's ErrorLevel: how grave a message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error
}
