// Stand-in for the platform's DataSet: rows held in memory, joined, filtered and ordered here in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.EntityStore;

public class DataSet implements AutoCloseable, Iterable<Row> {
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=)\\s*(null|'[^']*'|\\S+)\\s*");
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    List<Map<String, Object>> rows() {
        return rows;
    }

    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            list.add(new Row(row));
        }
        return list.iterator();
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Keeps the rows meeting the conditions joined by "and"; a condition is `field =|<>|!= null|'text'|value`. */
    public DataSet filter(String expression) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean keep = true;
            for (String condition : expression.split("(?i)\\s+and\\s+")) {
                Matcher m = CONDITION.matcher(condition);
                if (!m.matches()) {
                    throw new IllegalArgumentException("DataSet.filter: cannot read " + condition);
                }
                Object actual = row.get(m.group(1));
                String literal = m.group(3);
                boolean equal = "null".equalsIgnoreCase(literal) ? actual == null
                        : actual != null && actual.toString().equals(literal.replaceAll("^'|'$", ""));
                keep &= "=".equals(m.group(2)) == equal;
            }
            if (keep) {
                kept.add(new LinkedHashMap<>(row));
            }
        }
        return new DataSet(kept);
    }

    /** Ordered by the fields, each "name" or "name desc". */
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            Comparator<Map<String, Object>> one = (a, b) -> EntityStore.compare(a.get(words[0]), b.get(words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        sorted.sort(comparator);
        return new DataSet(sorted);
    }

    /**
     * Closing does nothing here, as the rows live only in memory; the platform's DataSet releases
     * its underlying resources on close.
     */
    @Override
    public void close() {
    }
}
