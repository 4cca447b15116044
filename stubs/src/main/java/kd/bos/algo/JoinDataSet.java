// Stand-in for the platform's join of two DataSets: the pairs of rows whose key fields are equal, with the chosen fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.EntityStore;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : left.rows) {
            for (Map<String, Object> b : right.rows) {
                if (a.get(leftKey) != null && EntityStore.compare(a.get(leftKey), b.get(rightKey)) == 0) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : leftFields) {
                        row.put(field, a.get(field));
                    }
                    for (String field : rightFields) {
                        row.put(field, b.get(field));
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(rows);
    }
}
