// Stand-in for the platform's PushMessageRange: to whom a pushed message goes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    Session, RootPage
}
