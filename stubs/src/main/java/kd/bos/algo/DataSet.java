// Stand-in for the platform's DataSet: rows of named values, joined and ordered here in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.stub.EntityStore;

public class DataSet implements AutoCloseable {
    final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right);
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

    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
    }
}
