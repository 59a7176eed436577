/*
 * Runs SQLDatabase and the SQL helper classes against the shared test database, in both pooled and
 * single-connection mode. Before each test the tables are reset and a one-column pv_test table is
 * recreated. After each test the opened database is closed and the plugin's pool is stopped. The
 * tests check that connections come back after both success and failure, that async failures reach
 * the handler, and that a closed single connection is reopened. They also check that a bad
 * password throws and is logged, and that vanish state, item pick-ups and name changes are written
 * to premiumvanish_playerdata.
 */
package de.landemex.premiumvanish.common.database;

import static de.landemex.premiumvanish.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import de.landemex.premiumvanish.TestDatabase;
import de.landemex.premiumvanish.common.TestPlugin;

import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLDatabaseTest {

    private final TestPlugin plugin = new TestPlugin();

    @BeforeEach
    void resetTables() throws Exception {
        TestDatabase.dropTable();
        TestDatabase.execute("DROP TABLE IF EXISTS pv_test", "CREATE TABLE pv_test (id INT)");
    }

    @AfterEach
    void close() {
        if (plugin.database != null) plugin.database.close();
        plugin.executor.shutdownNow();
    }

    private SQLDatabase open(boolean pool) {
        // Also stores the database on the plugin, so getDatabase and the @AfterEach close see the
        // same instance.
        return plugin.database = new SQLDatabase(HOST, PORT, NAME, USER, PASSWORD, plugin, pool, 2, "");
    }

    private static int count(SQLDatabase database) throws Exception {
        QueryResult result = database.executeQuery("SELECT COUNT(*) FROM pv_test");
        ResultSet resultSet = result.getResultSet();
        resultSet.next();
        int count = resultSet.getInt(1);
        // The result is closed after reading; count is called again and again below to check that
        // connections go back after use.
        result.close();
        return count;
    }

    @Test
    void poolModeRunsUpdatesAndQueriesAndHandsAsyncFailuresToTheHandler() throws Exception {
        SQLDatabase database = open(true);
        assertEquals(1, database.executeUpdate("INSERT INTO pv_test VALUES (1)"));
        assertEquals(1, count(database));
        assertEquals(1, count(database), "connections go back to the pool");
        // Each failing query must raise DatabaseException rather than SQLException, and it must
        // not keep its connection.
        for (int i = 0; i < 3; i++)
            assertThrows(DatabaseException.class, () -> database.executeQuery("SELECT * FROM missing_table"));
        assertEquals(1, count(database), "failed queries give their connections back too");
        CompletableFuture<DatabaseException> failure = new CompletableFuture<>();
        // The async variant does not throw; the exception goes to the handler, so the test waits
        // up to ten seconds for the future to be completed.
        database.executeUpdateAsync("INSERT INTO missing_table VALUES (1)", failure::complete);
        assertNotNull(failure.get(10, TimeUnit.SECONDS));
    }

    @Test
    void singleConnectionModeReconnectsAfterItsConnectionWasClosed() throws Exception {
        SQLDatabase database = open(false);
        database.executeUpdate("INSERT INTO pv_test VALUES (1)");
        // Closes the live connection behind the database's back; the next query must succeed on a
        // new connection.
        database.getConnection().close();
        assertEquals(1, count(database));
        database.getConnection().close();
        assertEquals(1, database.executeUpdate("INSERT INTO pv_test VALUES (2)"));
    }

    @Test
    void failedConnectionThrowsAndIsLogged() {
        assertThrows(DatabaseException.class, () -> new SQLDatabase(HOST, PORT, NAME, USER, "wrong",
                plugin, false, 2, ""));
        // The connect failure must be the first entry in the log.
        assertTrue(plugin.log.get(0).startsWith("SEVERE FATAL: Failed to connect"), plugin.log.toString());
        // Pool mode must also fail in the constructor.
        assertThrows(DatabaseException.class, () -> new SQLDatabase(HOST, PORT, NAME, USER, "wrong",
                plugin, true, 2, ""));
    }

    @Test
    void vanishStateAndPickUpsAreStoredInTheTable() throws Exception {
        open(true);
        // awaitTasks lets any work queued on the plugin's pool finish before the table is used.
        SQLCmds.prepareTables(null, plugin);
        plugin.awaitTasks();
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        // A UUID with no row reads as not vanished.
        assertFalse(plugin.vanishStateMgr.isStateVanished(alice));
        CompletableFuture<Void> stored = new CompletableFuture<>();
        plugin.vanishStateMgr.setStateVanished(alice, "Alice", true, null, () -> stored.complete(null));
        // Waiting for the afterwards callback puts Alice's store before Bob's. Bob's call passes
        // no callbacks, so awaitTasks covers it instead.
        stored.get(10, TimeUnit.SECONDS);
        plugin.vanishStateMgr.setStateVanished(bob, "Bob", false, null, null);
        plugin.awaitTasks();
        assertTrue(plugin.vanishStateMgr.isStateVanished(alice));
        assertFalse(plugin.vanishStateMgr.isStateVanished(bob));
        // Only Alice, because Bob was stored with false.
        assertEquals(java.util.Set.of(alice), SQLCmds.getVanishedUUIDs(plugin));

        assertFalse(SQLCmds.hasItemPickUpsEnabled(alice, plugin));
        plugin.config.put("InvisibilityFeatures.DefaultPickUpItemsOption", true);
        // With no stored choice, the config default is read when the call is made; the explicit
        // false on the next lines then overrides a default of true.
        assertTrue(SQLCmds.hasItemPickUpsEnabled(alice, plugin), "no stored choice: the default");
        SQLCmds.setItemPickUps(alice, false, plugin);
        assertFalse(SQLCmds.hasItemPickUpsEnabled(alice, plugin));

        // Renames Alice through the login update, then reads the row directly to check both the
        // Name and Vanished columns.
        LoginDatabaseActions.updateInformation(alice, "Alicia", plugin);
        try (java.sql.Connection connection = TestDatabase.connect();
             ResultSet row = connection.createStatement().executeQuery(
                     "SELECT Name, Vanished FROM premiumvanish_playerdata WHERE UUID = '" + alice + "'")) {
            assertTrue(row.next());
            assertEquals("Alicia", row.getString(1));
            assertTrue(row.getBoolean(2), "the name change keeps the state");
        }
    }

    @Test
    void failedStoreGoesToTheHandlerAndSkipsAfterwards() throws Exception {
        open(true);
        CompletableFuture<DatabaseException> failure = new CompletableFuture<>();
        // No table was ever prepared in this test, so the store fails, and the afterwards callback
        // must not run.
        plugin.vanishStateMgr.setStateVanished(UUID.randomUUID(), "Alice", true, failure::complete,
                () -> fail("afterwards ran"));
        assertNotNull(failure.get(10, TimeUnit.SECONDS), "no table yet");
    }
}
