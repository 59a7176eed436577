package de.landemex.premiumvanish;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MariaDB/MySQL server the database tests use: system properties pv.db.host, .port, .name,
 * .user, .password, else environment PV_DB_HOST ... PV_DB_PASSWORD, else the local defaults.
 */
public final class TestDatabase {

    public static final String HOST = setting("host", "127.0.0.1");
    public static final String PORT = setting("port", "3306");
    public static final String NAME = setting("name", "premiumvanish");
    public static final String USER = setting("user", "premiumvanish");
    public static final String PASSWORD = setting("password", "premiumvanish");

    private TestDatabase() {
    }

    private static String setting(String key, String fallback) {
        String env = System.getenv("PV_DB_" + key.toUpperCase());
        return System.getProperty("pv.db." + key, env != null ? env : fallback);
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
    }

    /** Runs statements directly, outside the plugin, e.g. to reset or inspect the table. */
    public static void execute(String... statements) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.execute(sql);
        }
    }

    public static void dropTable() throws SQLException {
        execute("DROP TABLE IF EXISTS premiumvanish_playerdata");
    }
}
