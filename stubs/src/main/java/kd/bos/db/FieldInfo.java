// Stand-in for the platform's FieldInfo: one column of a table as the database describes it.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final int jdbcDataType;
    private final int dataPrecision;
    private final int dataScale;
    private final String fieldComment;

    public FieldInfo(String fieldName, String dataType, int jdbcDataType, int dataPrecision, int dataScale, String fieldComment) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.jdbcDataType = jdbcDataType;
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
        this.fieldComment = fieldComment;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The column type's name, e.g. "varchar". */
    public String getDataType() {
        return dataType;
    }

    /** The column type's java.sql.Types code. */
    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public String getFieldComment() {
        return fieldComment;
    }
}
