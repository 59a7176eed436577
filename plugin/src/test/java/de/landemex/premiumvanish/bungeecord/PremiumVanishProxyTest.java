/*
 * Tests the BungeeCord side of PremiumVanish on a BungeeHost backed by the MySQL test database,
 * with the table dropped before each test. start() builds bungee-config.yml from the bundled
 * resource, fills in the database settings, applies optional text edits, then starts the proxy and
 * keeps the plugin for direct calls. Tests drive logins, quits, commands, tab completion, pings
 * and backend-server messages as text lines. They check the forwarded output, the plugin's level
 * maps and vanish sets, and the rows in the database.
 */
package de.landemex.premiumvanish.bungeecord;

import static org.junit.jupiter.api.Assertions.*;

import de.landemex.api.vanish.BungeePlayerHideEvent;
import de.landemex.api.vanish.BungeePlayerShowEvent;
import de.landemex.premiumvanish.TestDatabase;
import de.landemex.premiumvanish.common.database.SQLCmds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.BungeeHost;
import standin.bungee.StandInPlayer;

/**
 * Unlike the Bukkit tests, this class manages its host itself, and stops any running one each time
 * start is called again.
 */
class PremiumVanishProxyTest {

    @TempDir
    Path dir;
    BungeeHost host;
    PremiumVanishProxy plugin;

    @BeforeEach
    void dropTable() throws Exception {
        TestDatabase.dropTable();
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** Starts the proxy with the bundled config pointed at the test database, edited by the pairs given. */
    private String start(String... edits) throws Exception {
        if (host != null) host.stop();
        // Each replace matches an exact default text in the bundled file, so the test database
        // settings apply only while those texts stay the same.
        String config = new String(getClass().getResourceAsStream("/bungee-config.yml").readAllBytes())
                .replace("Ip: ''", "Ip: " + TestDatabase.HOST).replace("Port: '3306'", "Port: '" + TestDatabase.PORT + "'")
                .replace("Database: ''", "Database: " + TestDatabase.NAME).replace("User: ''", "User: " + TestDatabase.USER)
                .replace("Password: ''", "Password: '" + TestDatabase.PASSWORD + "'");
        // Edits are search and replacement pairs, applied in order after the database settings.
        // For example, replacing the test port with Port: '1' makes the connection fail.
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        Files.createDirectories(dir.resolve("plugins/PremiumVanish"));
        Files.writeString(dir.resolve("plugins/PremiumVanish/bungee-config.yml"), config);
        host = new BungeeHost("--dir", dir.toString());
        String log = host.start();
        plugin = (PremiumVanishProxy) host.getPlugin();
        return log;
    }

    private UUID uuid(String name) {
        return StandInPlayer.offlineUuid(name);
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    @Test
    void startsWithDatabaseElseStopsWithLogLine() throws Exception {
        // With the database reachable, /nv is handled by the proxy and not forwarded to the lobby
        // server.
        assertTrue(start().startsWith("[INFO] Enabled plugin PremiumVanish"));
        assertFalse(run("login Alice lobby pv.networkvanish", "say Alice /nv").contains("command Alice"));

        host.stop();
        // A fresh folder has no config, so the plugin writes the default file and reports that it
        // is not configured. /nv then reaches the lobby as an ordinary command.
        host = new BungeeHost("--dir", dir.resolve("fresh").toString());
        assertTrue(host.start().contains("has not been configured yet"));
        assertTrue(Files.exists(dir.resolve("fresh/plugins/PremiumVanish/bungee-config.yml")));
        assertTrue(run("login Alice lobby pv.networkvanish", "say Alice /nv").contains("[to server lobby] command Alice: /nv"));

        // An unreachable port leaves the plugin inactive in the same way.
        assertTrue(start("Port: '" + TestDatabase.PORT + "'", "Port: '1'").contains("Failed to connect to the database"));
        assertTrue(run("login Alice lobby pv.networkvanish", "say Alice /nv").contains("[to server lobby] command Alice: /nv"));
    }

    @Test
    void loginStoresNameAndVanishState() throws Exception {
        start();
        // Vera is vanished only through the database and Nina through setNetworkVanish. Anna has
        // no row before logging in.
        SQLCmds.setVanished(uuid("Vera"), "Vera", true, plugin);
        plugin.setNetworkVanish(uuid("Nina"), true);
        // Logins write each name to the table and load the stored state into the online-vanished
        // set.
        run("login Anna lobby", "login Vera lobby", "login Nina game");
        try (Connection c = TestDatabase.connect();
             PreparedStatement s = c.prepareStatement("SELECT Name FROM premiumvanish_playerdata WHERE UUID = ?")) {
            s.setString(1, uuid("Anna").toString());
            ResultSet r = s.executeQuery();
            assertTrue(r.next());
            assertEquals("Anna", r.getString(1));
        }
        assertFalse(plugin.vanishStateMgr.isOnlineVanished(uuid("Anna")));
        assertTrue(plugin.vanishStateMgr.isOnlineVanished(uuid("Vera")));
        assertTrue(plugin.vanishStateMgr.isOnlineVanished(uuid("Nina")));
        // setNetworkVanish also writes the vanished state to the database.
        assertTrue(SQLCmds.isVanished(uuid("Nina"), plugin));
    }

    @Test
    void joinAndQuitSendCountsCacheLevelsAndDropNetworkVanish() throws Exception {
        start();
        run("login Alice lobby pv.see.level3");
        // Bob's login sends a count update to lobby, where Alice is, but nothing to game.
        String out = run("login Bob game pv.use.level2");
        assertTrue(out.contains("[to server lobby] premiumvanish:main PlayerCountWithoutVanished"));
        assertFalse(out.contains("[to server game]"));
        // Levels from pv.see.levelN and pv.use.levelN permissions are cached per UUID at login.
        assertEquals(3, plugin.playerVanishSeeLevelMap.get(uuid("Alice")));
        assertEquals(2, plugin.playerVanishUseLevelMap.get(uuid("Bob")));

        plugin.setNetworkVanish(uuid("Bob"), true);
        // With DontAutoRemoveNetworkVanish false, quitting turns network vanish off, logs it, and
        // sends new counts.
        out = run("quit Bob");
        assertTrue(out.contains("Turned network vanish of Bob off"));
        assertTrue(out.contains("[to server lobby] premiumvanish:main PlayerCountWithoutVanished"));
        assertFalse(plugin.hasNetworkVanish(uuid("Bob")));
        // Quitting also drops both cached levels for the player.
        assertFalse(plugin.playerVanishSeeLevelMap.containsKey(uuid("Bob")) || plugin.playerVanishUseLevelMap.containsKey(uuid("Bob")));

        // The edit makes network vanish survive a quit.
        start("DontAutoRemoveNetworkVanish: false", "DontAutoRemoveNetworkVanish: true");
        plugin.setNetworkVanish(uuid("Bob"), true);
        run("login Bob game", "quit Bob");
        assertTrue(plugin.hasNetworkVanish(uuid("Bob")));
    }

    @Test
    void quitCountsOnlyConnectedPlayers() throws Exception {
        start();
        SQLCmds.setVanished(uuid("Alice"), "Alice", true, plugin);
        run("login Alice lobby", "login Bob lobby", "login Carol game", "login Dave game");
        // Alice is vanished in the database, so she is never counted. After Dave quits: lobby
        // holds Alice and Bob, which counts 1; game holds Carol, 1; global is 2.
        assertTrue(run("quit Dave").contains("_GLOBAL_=2 game=1 lobby=1"));
        // Alice leaving changes nothing, because she was not counted to begin with.
        assertTrue(run("quit Alice").contains("_GLOBAL_=2 game=1 lobby=1"));
    }

    @Test
    void commandNamingHiddenPlayerIsAnsweredAndCancelled() throws Exception {
        start();
        // The backend line makes the lobby server report Alice as hidden. Carol holds pv.see.
        run("login Alice lobby", "login Bob lobby", "login Carol lobby pv.see", "backend lobby Alice hide");
        // The proxy answers itself instead of forwarding. The upper-case command and name still
        // match.
        assertEquals("[to Bob] §cPlayer not found\n", run("say Bob /MSG Alice hi"));
        // The hidden name matters only in some positions: Alice as the second /tp argument is
        // blocked, and as the first it is forwarded.
        assertEquals("[to Bob] §cPlayer not found\n", run("say Bob /tp bob alice"));
        assertEquals("[to server lobby] command Bob: /tp alice bob\n", run("say Bob /tp alice bob"));
        // Carol may see Alice, so her command is forwarded unchanged.
        assertEquals("[to server lobby] command Carol: /msg alice hi\n", run("say Carol /msg alice hi"));
    }

    @Test
    void tabCompletionHidesVanishedNamesUnlessWhitelisted() throws Exception {
        start();
        run("login Alice lobby", "login Bob lobby", "login Carol lobby pv.see", "backend lobby Alice hide");
        // Vanished Alice is dropped from Bob's /msg suggestions, while Carol, holding pv.see,
        // keeps her.
        assertEquals("[tab Bob] Bob, Carol\n", run("tab Bob /msg "));
        assertEquals("[tab Carol] Alice, Bob, Carol\n", run("tab Carol /msg "));
        // Under the bundled config, /plot visit suggestions still include Alice.
        assertEquals("[tab Bob] Alice, Bob, Carol\n", run("tab Bob /plot visit "));

        // The edit turns a commented-out block into a whitelist holding only /warp .*. Afterwards
        // /warp keeps Alice and /plot visit drops her.
        start("# TabCompleteWhitelist:\n    # - '/plot visit .*'", "TabCompleteWhitelist:\n    - '/warp .*'");
        run("login Alice lobby", "login Bob lobby", "backend lobby Alice hide");
        assertEquals("[tab Bob] Alice, Bob\n", run("tab Bob /warp "));
        assertEquals("[tab Bob] Bob\n", run("tab Bob /plot visit "));
    }

    /**
     * Runs at LOWEST, the earliest Bungee priority, and zeroes the online count. Subtracting the
     * vanished player would then give -1, where the test expects 0.
     */
    public static class PingLowerer implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPing(ProxyPingEvent e) {
            e.getResponse().getPlayers().setOnline(0);
        }
    }

    @Test
    void pingCountsWithoutVanishedNeverBelowZero() throws Exception {
        start();
        run("login Alice lobby", "login Bob game", "backend lobby Alice hide");
        // Two players are online and Alice is vanished, so the ping shows 1 of 100.
        assertEquals("ping: 1/100\n", run("ping"));
        host.getPluginManager().registerListener(plugin, new PingLowerer());
        assertEquals("ping: 0/100\n", run("ping"));
    }

    /**
     * Records hide and show API events in the order they arrive.
     */
    public static class VanishEvents implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onHide(BungeePlayerHideEvent e) {
            seen.add("hide " + e.getPlayer().getName());
        }

        @EventHandler
        public void onShow(BungeePlayerShowEvent e) {
            seen.add("show " + e.getPlayer().getName());
        }
    }

    @Test
    void serverHideAndShowMessages() throws Exception {
        start();
        VanishEvents events = new VanishEvents();
        host.getPluginManager().registerListener(plugin, events);
        run("login Alice lobby", "login Bob game");
        // A backend hide updates the vanish set and sends counts to both servers. Lobby is 0
        // because Alice is its only player, and the global count is 1 for Bob. No Hide message is
        // sent back out.
        String out = run("backend lobby Alice hide");
        assertTrue(plugin.vanishStateMgr.isOnlineVanished(uuid("Alice")));
        assertTrue(out.contains("[to server lobby] premiumvanish:main PlayerCountWithoutVanished"));
        assertTrue(out.contains("[to server game] premiumvanish:main PlayerCountWithoutVanished"));
        assertTrue(out.contains("lobby=0") && out.contains("_GLOBAL_=1"));
        assertFalse(out.contains("Hide"));

        // A show from game carrying Meg is forwarded as Show Alice Meg to lobby, the server Alice
        // is on.
        out = run("backend game Alice show Meg");
        assertFalse(plugin.vanishStateMgr.isOnlineVanished(uuid("Alice")));
        assertTrue(out.contains("[to server lobby] premiumvanish:main Show Alice Meg"));
        // Each change fired exactly one API event, in order.
        assertEquals(List.of("hide Alice", "show Alice"), events.seen);

        // Bob is not a server name, so the line yields no output and Alice stays visible.
        assertEquals("", run("backend Bob Alice hide"));
        assertFalse(plugin.vanishStateMgr.isOnlineVanished(uuid("Alice")));
    }

    @Test
    void networkVanishCommandTogglesStoresAndTellsServer() throws Exception {
        start();
        run("login Alice lobby pv.networkvanish", "login Bob game");
        // /nv tells Alice's server to hide her and stores the state in the database.
        String out = run("say Alice /nv");
        assertTrue(out.contains("[to server lobby] premiumvanish:main Hide Alice n/a"));
        assertTrue(plugin.hasNetworkVanish(uuid("Alice")) && SQLCmds.isVanished(uuid("Alice"), plugin));

        // The long command name toggles it back and clears the stored state.
        out = run("say Alice /networkvanish");
        assertTrue(out.contains("[to server lobby] premiumvanish:main Show Alice n/a"));
        assertFalse(plugin.hasNetworkVanish(uuid("Alice")) || SQLCmds.isVanished(uuid("Alice"), plugin));

        // Without pv.networkvanish, Bob is refused by the proxy and nothing reaches his server.
        assertEquals("[to Bob] §cYou do not have permission to execute this command!\n", run("say Bob /nv"));
        assertFalse(plugin.hasNetworkVanish(uuid("Bob")));
    }
}
