// Stand-in for the platform's OrmLocaleValue: a multi-language value read through the ORM; one text here.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
