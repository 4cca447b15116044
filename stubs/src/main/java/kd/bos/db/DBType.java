// Stand-in for the platform's DBType: the database kinds the project tells apart.
package kd.bos.db;

public enum DBType {
    SQLServer, DM
}
