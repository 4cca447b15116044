// Stand-in for the platform's KSQLDataType: a java.sql.Types code as the KSQL type code the project's scripts use
// (0 char, 1 varchar, 2 nchar, 3 nvarchar, 6 blob, 7 clob, 8 text, 9 int, 11 long, 12 datetime, 14 decimal, 15 xml).
package kd.bos.sqlscript;

import java.sql.Types;

public class KSQLDataType {
    public static int javaSqlType2KSQLDataType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
                return 0;
            case Types.NCHAR:
                return 2;
            case Types.NVARCHAR:
                return 3;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 6;
            case Types.CLOB:
            case Types.NCLOB:
                return 7;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return 8;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BOOLEAN:
            case Types.BIT:
                return 9;
            case Types.BIGINT:
                return 11;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 12;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return 14;
            case Types.SQLXML:
                return 15;
            default:
                return 1;
        }
    }
}
