// Stand-in for the platform's ORM: queries the stand-in's entity store (one language, so the hint's language is kept only).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    /** Stand-in for the platform's ORM hint: the language to read multi-language fields in. */
    public static class Hint {
        private Lang lang;

        public void setLang(Lang lang) {
            this.lang = lang;
        }
    }
}
