/*
 * Runs SQL queries and updates against a MySQL database, either through a HikariCP connection pool
 * or through one shared DriverManager connection, chosen once at construction. In
 * single-connection mode, each query and update takes the lock and reopens the connection if it
 * was found closed. After a failure, it retries once if the connection turned out to be closed.
 * Query results are wrapped in QueryResult together with their connection and this database, while
 * updates close their own statements. The async variants hand work to the plugin's scheduler and
 * report DatabaseException to an optional handler.
 */
package de.landemex.premiumvanish.common.database;

import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.utils.ExceptionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import lombok.SneakyThrows;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

public final class SQLDatabase {

    /**
     * Guards the single shared connection; queries, updates and close hold it when not pooling.
     */
    public final Lock lock = new ReentrantLock();

    private final boolean isPool;
    private final String ip;
    private final String port;
    private final String user;
    private final String password;
    private final String database;
    private final PremiumVanishPlugin plugin;

    private HikariDataSource dataSource;
    private Connection mainConnection;

    @SneakyThrows
    public SQLDatabase(String ip, String port, String database, String user, String password,
                       PremiumVanishPlugin plugin, boolean isPool, int maxPoolSize, String jdbcUrl) {
        this.isPool = isPool;
        this.port = port;
        this.user = user;
        this.database = database;
        // Any casing of "localhost" becomes the loopback address, so both the built pool URL and
        // the DriverManager URL use 127.0.0.1.
        this.ip = ip.equalsIgnoreCase("localhost") ? "127.0.0.1" : ip;
        this.password = password;
        this.plugin = plugin;
        if (isPool) {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(jdbcUrl != null && !jdbcUrl.equals("") ? jdbcUrl
                : "jdbc:mysql://" + this.ip + (port.equals("") ? "" : ":") + port + "/" + database + "?useSSL=false");
            config.setUsername(user);
            config.setPassword(password);
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            // Waiting for a pooled connection gives up after 2000 ms.
            config.setConnectionTimeout(2000);
            config.setMaximumPoolSize(maxPoolSize);
            config.setThreadFactory(plugin.getThreadFactory());
            config.setPoolName("PremiumVanish");
            try { // may be missing in older HikariCP versions
                config.setValidationTimeout(2000);
            } catch (NoSuchMethodError ignored) {
            }
            try {
                // Any failure while creating the data source surfaces from the constructor as
                // DatabaseException.
                dataSource = new HikariDataSource(config);
            } catch (Exception e) {
                throw new DatabaseException(e);
            }
        } else {
            // Without a pool, the constructor fails unless the first connection opens; the cause
            // is only logged by setupMainConnection.
            if (!setupMainConnection())
                throw new DatabaseException("Couldn't establish connection");
        }
    }

    @SneakyThrows
    public QueryResult executeQuery(String query) {
        if (isPool) {
            // Each pooled query borrows its own connection, so no lock is taken here.
            Connection connection = getConnection();
            try {
                // On success the pooled connection is not closed here; it is handed to QueryResult
                // together with this database.
                return new QueryResult(connection.createStatement().executeQuery(query), connection, this);
            } catch (SQLException e) {
                // A failed query hands its connection back to the pool at once.
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                throw new DatabaseException(e);
            }
        } else {
            lock.lock();
            Connection connection = getConnection();
            try {
                // A connection that closed since the last call is reopened before use. If
                // reopening fails, the old closed connection is kept, and the statement below
                // throws into the catch.
                if (connection.isClosed()) {
                    setupMainConnection();
                    connection = getConnection();
                }
                return new QueryResult(connection.createStatement().executeQuery(query), connection, this);
            } catch (SQLException e) {
                try {
                    // Only a closed connection earns one retry after a reconnect. A failure on an
                    // open connection, or a failed reconnect, rethrows the original error; an
                    // error in the retry itself is thrown instead.
                    if (connection.isClosed() && setupMainConnection()) {
                        connection = getConnection();
                        return new QueryResult(connection.createStatement().executeQuery(query), connection, this);
                    }
                } catch (SQLException ex) {
                    throw new DatabaseException(ex);
                }
                throw new DatabaseException(e);
            } finally {
                lock.unlock();
            }
        }
    }

    public void executeUpdateAsync(String query, ExceptionHandler exceptionHandler) {
        // Runs on the plugin's async scheduler; with a null handler, a DatabaseException is
        // dropped silently.
        plugin.scheduleAsync(() -> {
            try {
                executeUpdate(query);
            } catch (DatabaseException e) {
                if (exceptionHandler != null)
                    exceptionHandler.handle(e);
            }
        });
    }

    public void executeUpdatesAsync(final List<String> queries, ExceptionHandler exceptionHandler) {
        plugin.scheduleAsync(() -> {
            try {
                // Queries run in list order within one task. The first DatabaseException stops the
                // loop, so later queries are skipped and the handler is called once.
                for (String query : queries) {
                    executeUpdate(query);
                }
            } catch (DatabaseException e) {
                if (exceptionHandler != null)
                    exceptionHandler.handle(e);
            }
        });
    }

    @SneakyThrows
    public int executeUpdate(String query) {
        if (isPool) {
            // The try-with-resources block returns the pooled connection after the update, unlike
            // in executeQuery.
            try (Connection connection = getConnection()) {
                return connection.createStatement().executeUpdate(query);
            } catch (SQLException e) {
                throw new DatabaseException(e);
            }
        } else {
            lock.lock();
            Connection connection = getConnection();
            try {
                if (connection.isClosed()) {
                    setupMainConnection();
                    connection = getConnection();
                }
                // Only the statement is closed; the shared connection stays open for later calls.
                try (Statement statement = connection.createStatement()) {
                    return statement.executeUpdate(query);
                }
            } catch (SQLException e) {
                try {
                    // Same single-retry rule as in executeQuery.
                    if (connection.isClosed() && setupMainConnection()) {
                        connection = getConnection();
                        try (Statement statement = connection.createStatement()) {
                            return statement.executeUpdate(query);
                        }
                    }
                } catch (SQLException ex) {
                    throw new DatabaseException(ex);
                }
                throw new DatabaseException(e);
            } finally {
                lock.unlock();
            }
        }
    }

    @SneakyThrows
    public Connection getConnection() {
        if (!isPool) {
            // The shared connection is returned as it is and may be closed; callers check isClosed
            // and reconnect.
            return mainConnection;
        } else {
            try {
                if (dataSource == null)
                    throw new DatabaseException("No connection");
                return dataSource.getConnection();
            } catch (SQLException e) {
                throw new DatabaseException(e);
            }
        }
    }

    private boolean setupMainConnection() {
        synchronized (lock) {
            try {
                // Unlike the pool URL, this one carries no query parameters and ignores jdbcUrl.
                // On failure, mainConnection keeps its previous value.
                mainConnection = DriverManager.getConnection(
                    "jdbc:mysql://" + ip + (port.equals("") ? "" : ":") + port + "/" + database
                    , user, password);
                return true;
            } catch (SQLException e) {
                // Logs and returns false instead of throwing, so callers decide whether a lost
                // connection is fatal.
                plugin.log(Level.SEVERE, "FATAL: Failed to connect to the database.", e);
                return false;
            }
        }
    }

    public void close() {
        // Pool mode closes the data source. Otherwise, the shared connection is closed under the
        // lock so that no locked query or update is using it.
        if (isPool && dataSource != null) {
            dataSource.close();
        } else {
            lock.lock();
            try {
                if (getConnection() != null)
                    getConnection().close();
            } catch (SQLException | DatabaseException e) {
                // Errors while closing are only logged, so shutdown continues.
                plugin.log(Level.WARNING, "Failed to shutdown database!", e);
            } finally {
                lock.unlock();
            }
        }
    }

    public boolean isPool() {
        return isPool;
    }
}
