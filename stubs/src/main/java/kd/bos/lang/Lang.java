// Stand-in for the platform's Lang: the languages (one is used here).
package kd.bos.lang;

public enum Lang {
    zh_CN
}
