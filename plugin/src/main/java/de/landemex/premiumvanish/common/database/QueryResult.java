package de.landemex.premiumvanish.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query's ResultSet together with the connection it came from. Closing it closes the statement
 * and hands a pooled connection back to the pool; the shared single connection stays open.
 */
public class QueryResult implements AutoCloseable {

    private final ResultSet resultSet;
    private final Connection connection;
    private final SQLDatabase database;

    public QueryResult(ResultSet resultSet, Connection connection, SQLDatabase database) {
        this.resultSet = resultSet;
        this.connection = connection;
        this.database = database;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public void close() {
        try {
            resultSet.getStatement().close();
            if (database.isPool()) connection.close();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }
}
