// Stand-in for the platform's Lang: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
