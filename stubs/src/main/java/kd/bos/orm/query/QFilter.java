// Stand-in for the platform's QFilter: a condition on a property, joined with and/or, evaluated here in Java.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();
    private final List<Object[]> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        joins.add(new Object[] {true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        joins.add(new Object[] {false, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this condition, joined with the others in the order they were added: a.or(b).and(c) is (a or b) and c. */
    public boolean test(DynamicObject record) {
        boolean result = testOne(record);
        for (Object[] join : joins) {
            boolean next = ((QFilter) join[1]).test(record);
            result = (Boolean) join[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOne(DynamicObject record) {
        Object actual = record.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return actual != null && value != null && EntityStore.compare(actual, value) == 0;
            case "!=":
            case "<>":
                // A null property value or a null filter value counts as unequal here, whereas a
                // SQL <> test on a NULL column matches no row.
                return actual == null || value == null || EntityStore.compare(actual, value) != 0;
            case ">":
                return actual != null && EntityStore.compare(actual, value) > 0;
            case ">=":
                return actual != null && EntityStore.compare(actual, value) >= 0;
            case "<":
                return actual != null && EntityStore.compare(actual, value) < 0;
            case "<=":
                return actual != null && EntityStore.compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object one : values) {
            if (actual != null && one != null && EntityStore.compare(actual, one) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
