/*
 * Starts the plugin inside a VelocityHost with a temporary data folder and drives it through text
 * commands: login, quit, cmd, ping and wait. Assertions are made on the text each command returns.
 * start writes a patched copy of the bundled velocity-config.yml when settings are given.
 * configured adds the test database settings, then retries until the player table exists and
 * clears this test's four player names. login stores the vanish state in SQL and also marks it
 * online in the vanish state manager, so glist, server, ping and the count messages all see it.
 * Every host that is created is added to the list and stopped after each test.
 */
package de.landemex.premiumvanish.velocity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import de.landemex.premiumvanish.TestDatabase;
import de.landemex.premiumvanish.common.database.SQLCmds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.VelocityHost;

import java.io.*;
import java.nio.file.*;
import java.sql.SQLException;
import java.util.*;
import java.util.logging.Level;
import java.util.regex.Matcher;

class PremiumVanishVelocityTest {
    private final List<VelocityHost> hosts = new ArrayList<>();
    private String started;
    private Path dir;

    @AfterEach
    void stop() {
        hosts.forEach(VelocityHost::stop);
    }

    /** With settings ("Key: value" replacing the bundled line) the config is written before the start. */
    private VelocityHost start(String... settings) throws Exception {
        // Each call gets a new temp directory, and its premiumvanish subfolder is passed to the
        // host as --dir.
        dir = Files.createTempDirectory("velocity").resolve("premiumvanish");
        if (settings.length > 0) {
            String yaml = new String(getClass().getResourceAsStream("/velocity-config.yml").readAllBytes(), UTF_8);
            for (String s : settings) {
                // Splits at the first ": " only, so a value may itself contain ": ".
                String[] kv = s.split(": ", 2);
                // With (?m), ^ and $ match at line ends, and $1 keeps the indent and key; only the
                // first matching line changes. For example, "User: root" turns "    User: x" into
                // "    User: root". quoteReplacement keeps any $ or \ in the value literal.
                yaml = yaml.replaceFirst("(?m)^( *" + kv[0] + ": ).*$", "$1" + Matcher.quoteReplacement(kv[1]));
            }
            // Written only when settings are given; otherwise the plugin creates the file itself,
            // which startsOnceConfigured compares byte for byte with the bundled resource.
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("velocity-config.yml"), yaml);
        }
        VelocityHost host = new VelocityHost("--dir", dir.toString(), "--plugins", "LuckPerms:5.4");
        hosts.add(host);
        // The startup output is kept so that tests can check warnings and errors from the start.
        started = host.start();
        return host;
    }

    /** Starts with the test database, waits for the table and forgets this test's players. */
    private VelocityHost configured(String... settings) throws Exception {
        // The password is single-quoted so YAML reads it as a string.
        List<String> all = new ArrayList<>(List.of("Ip: " + TestDatabase.HOST, "Port: " + TestDatabase.PORT,
                "Database: " + TestDatabase.NAME, "User: " + TestDatabase.USER, "Password: '" + TestDatabase.PASSWORD + "'"));
        all.addAll(List.of(settings));
        VelocityHost host = start(all.toArray(new String[0]));
        // The table may appear only after startup, so the delete is retried every 100 ms. The 51st
        // failure fails the test, roughly five seconds in.
        for (int i = 0; ; i++) {
            try {
                TestDatabase.execute("DELETE FROM premiumvanish_playerdata WHERE Name IN ('Vera','Vince','Viola','Vito')");
                return host;
            } catch (SQLException e) {
                assertTrue(i < 50, "no table: " + e);
                Thread.sleep(100);
            }
        }
    }

    private static PremiumVanishVelocity plugin(VelocityHost host) {
        return (PremiumVanishVelocity) host.getPlugin();
    }

    private static UUID uuid(String name) {
        // An MD5-based (version 3) UUID of "OfflinePlayer:" plus the name, the offline-mode UUID
        // scheme.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    /** Logs in "NAME SERVER [PERM...]", stored and online as vanished when asked. */
    private static void login(VelocityHost host, String player, boolean vanished) {
        host.run("login " + player);
        // Only the first word is the name; the server and permission words are used only by the
        // host's login command.
        String name = player.split(" ")[0];
        // Sets both the stored row and the online set, because the tests below read one or the
        // other.
        SQLCmds.setVanished(uuid(name), name, vanished, plugin(host));
        plugin(host).getVanishStateMgr().setOnlineVanishedState(uuid(name), vanished);
    }

    private static void assertOut(String out, String... lines) {
        // Requires the text to end a line, so "[ping] 1 online" does not match "[ping] 1 online
        // players".
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + " missing in:\n" + out);
    }

    @Test
    void startsOnceConfigured() throws Exception {
        start();
        // Without database settings the plugin only warns and writes the bundled config unchanged.
        assertOut(started, "[WARNING] PremiumVanish has not been configured yet, please do so in the newly generated velocity-config.yml");
        assertArrayEquals(getClass().getResourceAsStream("/velocity-config.yml").readAllBytes(),
                Files.readAllBytes(dir.resolve("velocity-config.yml")));

        TestDatabase.dropTable();
        // Because the table was dropped, configured's retry loop also waits for it to be created
        // again.
        VelocityHost host = configured();
        login(host, "Vera game pv.use", true);
        login(host, "Vince game", false);
        login(host, "Viola lobby pv.see", false);
        // Vince has no pv.see, so vanished Vera is left out: 2 of 3 are shown. Viola, who has
        // pv.see, sees all 3.
        assertOut(host.run("cmd Vince glist"), "[to Vince] [lobby] (1): Viola", "[to Vince] [game] (1): Vince",
                "[to Vince] There are 2 players online.");
        assertOut(host.run("cmd Viola glist"), "[to Viola] [game] (2): Vera, Vince", "[to Viola] There are 3 players online.");
    }

    @Test
    void failedConnectionStopsStartup() throws Exception {
        // Sets no Database key and uses a wrong password. Startup logs the failure, keeps no
        // database and registers no glist.
        VelocityHost host = start("Ip: " + TestDatabase.HOST, "Port: " + TestDatabase.PORT, "User: " + TestDatabase.USER,
                "Password: wrong");
        assertTrue(started.contains("[SEVERE] Failed to connect to the database. "), started);
        assertNull(plugin(host).getDatabase());
        assertOut(host.run("cmd console glist"), "[to console] Unknown command.");
    }

    @Test
    void syncSendsCountsWithoutVanished() throws Exception {
        VelocityHost host = configured();
        SQLCmds.setVanished(uuid("Vera"), "Vera", true, plugin(host));
        SQLCmds.setVanished(uuid("Viola"), "Viola", true, plugin(host)); // not connected
        host.run("login Vera game");
        host.run("login Vince game");
        host.run("login Vito lobby");
        String out = host.run("wait 1700");
        // Viola is stored as vanished but never logged in, so only Vera is online and vanished.
        assertEquals(Set.of(uuid("Vera")), plugin(host).getVanishStateMgr().getOnlineVanishedPlayers());
        // Vera is left out of the counts: lobby 1 (Vito), game 1 (Vince), and a _GLOBAL_ total of
        // 2.
        Map<String, Integer> counts = Map.of("lobby", 1, "game", 1, "_GLOBAL_", 2);
        assertEquals(counts, counts(out, "game"));
        assertEquals(counts, counts(out, "lobby"));
    }

    private static Map<String, Integer> counts(String out, String server) throws IOException {
        String hex = null;
        for (String line : out.split("\n")) {
            // Keeps the last such message sent to that server; its payload is the hex text after
            // the final space.
            if (line.startsWith("[to server " + server + "] bungeecord:main ")) hex = line.substring(line.lastIndexOf(' ') + 1);
        }
        // Payload layout: a UTF channel, a UTF subchannel, an int n, then n pairs of a UTF server
        // name and an int count.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
        assertEquals("premiumvanish:main", in.readUTF());
        assertEquals("PlayerCountWithoutVanished", in.readUTF());
        Map<String, Integer> map = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) map.put(in.readUTF(), in.readInt());
        return map;
    }

    @Test
    void pingLeavesOutVanished() throws Exception {
        VelocityHost host = configured();
        login(host, "Vera game", true);
        login(host, "Vince lobby", false);
        plugin(host).getVanishStateMgr().setOnlineVanishedState(uuid("Viola"), true); // gone meanwhile
        // Only Vince is counted, because Vera is vanished; after the ping, Viola's stale entry is
        // gone.
        assertOut(host.run("ping"), "[ping] 1 online");
        assertFalse(plugin(host).getVanishStateMgr().isOnlineVanished(uuid("Viola")));
    }

    @Test
    void featuresOff() throws Exception {
        // With AdjustPlayerCount off, the ping shows 2 even though Vera is vanished. With
        // ReplaceVelocityCommands off, glist is unknown, and NoPlayerCountPluginMessages stops all
        // server messages.
        VelocityHost host = configured("AdjustPlayerCount: false", "ReplaceVelocityCommands: false",
                "NoPlayerCountPluginMessages: true");
        login(host, "Vera game", true);
        login(host, "Vince game", false);
        String out = host.run("ping") + host.run("cmd Vince glist") + host.run("wait 1700");
        assertOut(out, "[ping] 2 online", "[to Vince] Unknown command.");
        assertFalse(out.contains("[to server"), out);
    }

    @Test
    void glistAndServerWithLayeredLevels() throws Exception {
        VelocityHost host = configured("LayeredSeeAndUsePermissions: true");
        PremiumVanishVelocity plugin = plugin(host);
        login(host, "Vera game pv.use.level2", true);
        login(host, "Vince game", false);
        login(host, "Viola lobby pv.see", false);
        login(host, "Vito lobby pv.see.level3", false);
        // Plain pv.see does not reach Vera's use level 2, so Viola sees 3 players, while Vito with
        // pv.see.level3 sees all 4.
        assertOut(host.run("cmd Viola glist"), "[to Viola] [game] (1): Vince", "[to Viola] There are 3 players online.");
        assertOut(host.run("cmd Vito glist"), "[to Vito] [game] (2): Vera, Vince", "[to Vito] There are 4 players online.");
        // The console is not hidden from anyone.
        assertOut(host.run("cmd console glist"), "[to console] There are 4 players online.");
        assertOut(host.run("cmd Viola server"), "[to Viola] You are currently connected to lobby.",
                "[to Viola] Available servers: lobby (2), game (1)");
        assertOut(host.run("cmd Viola server nether"), "[to Viola] Server nether does not exist.");
        assertOut(host.run("cmd Viola server game"), "[Viola -> game]");
        assertOut(host.run("cmd console server"), "[to console] Only players may use this command.");

        // Levels are kept per UUID from the permission suffix, and quitting removes them, as the
        // checks below show.
        assertEquals(3, plugin.playerVanishSeeLevelMap.get(uuid("Vito")));
        assertEquals(2, plugin.playerVanishUseLevelMap.get(uuid("Vera")));
        host.run("quit Vito");
        host.run("quit Vera");
        assertFalse(plugin.playerVanishSeeLevelMap.containsKey(uuid("Vito")));
        assertFalse(plugin.playerVanishUseLevelMap.containsKey(uuid("Vera")));
    }

    @Test
    void logMapsLevels() throws Exception {
        VelocityHost host = start();
        plugin(host).log(Level.SEVERE, "a");
        plugin(host).log(Level.WARNING, "b", new IllegalStateException("c"));
        plugin(host).log(Level.INFO, "d");
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // FINE does not reach the proxy log; it is printed to System.err instead, so err is
        // captured around that single call only.
        System.setErr(new PrintStream(buffer, true));
        try {
            plugin(host).log(Level.FINE, "e");
        } finally {
            System.setErr(err);
        }
        // A throwable is shown in parentheses after the message.
        assertOut(host.run("wait 0"), "[SEVERE] a", "[WARNING] b (java.lang.IllegalStateException: c)", "[INFO] d");
        assertTrue(buffer.toString().contains("Level.FINE") && buffer.toString().endsWith("e" + System.lineSeparator()));
    }

    @Test
    void exceptionLogger() throws Exception {
        VelocityHost host = start();
        plugin(host).logException(new IllegalStateException("boom"));
        // The report lines are indented two spaces and list the proxy, the plugin version and the
        // host's plugins as "name vversion".
        assertOut(host.run("wait 0"), "[WARNING]   boom", "[WARNING]   ProxyVersion: Velocity stand-in",
                "[WARNING]   PluginVersion: 2.5.10", "[WARNING]   ProxyPlugins: LuckPerms v5.4");
        // A host started without extra plugins: the plugin list is empty, but the stack trace must
        // still be logged without a second failure.
        VelocityHost alone = new VelocityHost();
        hosts.add(alone);
        alone.start();
        plugin(alone).logException(new IllegalStateException("boom"));
        String out = alone.run("wait 0");
        assertOut(out, "[WARNING]   ProxyPlugins: ", "[WARNING] StackTrace: ");
        assertFalse(out.contains("SECOND EXCEPTION"), out);
    }
}
