// Stand-in for the platform's join builder: DataSet.join(...).on(...).select(...).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    /** Each left row with each right row whose field equals it; a LEFT join keeps an unmatched left row with nulls. */
    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left.rows()) {
            Object key = l.get(leftField);
            boolean matched = false;
            for (Map<String, Object> r : right.rows()) {
                if (key != null && Objects.equals(key.toString(), String.valueOf(r.get(rightField)))) {
                    rows.add(row(l, r));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(row(l, Map.of()));
            }
        }
        return new DataSet(rows);
    }

    private Map<String, Object> row(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : leftSelect) {
            row.put(field, l.get(field));
        }
        for (String field : rightSelect) {
            row.put(field, r.get(field));
        }
        return row;
    }
}
