// Stand-in for the platform's ORM: queries the stand-in's entity store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return query(entityName, null, filters, null);
    }

    /**
     * Ignores selectFields: every matching row comes back whole, where the platform's ORM loads
     * only the listed fields.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        rows.addAll(EntityStore.current().find(entityName, filters, orderBys));
        return rows;
    }
    private final Hint hint = new Hint();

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
