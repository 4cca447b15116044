// Stand-in for the platform's TXHandle: a transaction (or a savepoint inside one) that commits on close unless marked for
// rollback; a rollback also takes the entity store and the metadata store back to what they held when it began.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.stub.Host;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final Savepoint savepoint;
    private final Runnable undoStores;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
        Runnable undoRecords = Host.current().store().snapshot();
        Runnable undoMetadata = Host.current().metadata().snapshot();
        undoStores = () -> {
            undoRecords.run();
            undoMetadata.run();
        };
        try {
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
                savepoint = null;
            } else {
                savepoint = connection.setSavepoint();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            undoStores.run();
        }
        try {
            if (savepoint != null) {
                if (rollback) {
                    connection.rollback(savepoint);
                } else {
                    connection.releaseSavepoint(savepoint);
                }
            } else {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
