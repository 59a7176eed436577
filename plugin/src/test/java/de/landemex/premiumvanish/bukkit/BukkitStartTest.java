/*
 * Checks startup and shutdown of the Bukkit plugin: default files written, the outdated-config
 * warning, validation of the command name and aliases, and commands unregistered on stop. It also
 * runs the host under several server version strings to see which version utility class is picked
 * and whether ping and TPS come through. Finally it checks MySQL storage, and that the plugin
 * disables itself when the database password is wrong.
 */
package de.landemex.premiumvanish.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import de.landemex.premiumvanish.TestDatabase;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.SimpleCommandMap;
import org.junit.jupiter.api.Test;

import standin.bukkit.StandinServer;

/** Start, files, commands, versions, database and exception logging of the Bukkit main class. */
class BukkitStartTest extends BukkitHostTest {

    PremiumVanish plugin() {
        return (PremiumVanish) host.getPlugin("PremiumVanish");
    }

    /** Asserts each line is in the output (the action bar refresh may print between them). */
    static void has(String out, String... lines) {
        // On failure the message names the missing line and shows the whole output.
        for (String line : lines) assertTrue(out.contains(line), line + " not in:\n" + out);
    }

    @Test
    void startWritesFilesRegistersCommandsAndLogsExceptions() throws Exception {
        // The command name contains a space, so the plugin rejects it and falls back to /pv. Only
        // hide remains as an alias, pv being the main name.
        host = start(dir, "ConfigVersion: 2.3.0\nMiscellaneousOptions:\n  Command:\n    Name: bad name\n"
                + "    Aliases: [pv, hide]\n", null, "--plugins", "Vault");
        String out = host.getOutput();
        has(out, "config.yml (version 2.3.0) is outdated", "main command is invalid, defaulting to /pv");
        // Only config.yml was supplied, so messages.yml is created fresh and gets no outdated
        // warning.
        assertFalse(out.contains("messages.yml (version"), out);
        for (String file : List.of("messages.yml", "playerdata.yml"))
            assertTrue(Files.exists(dir.resolve("PremiumVanish/" + file)));
        assertEquals(List.of("hide"), plugin().command.getAliases());
        assertTrue(run(host, "join Alice pv.use", "say Alice /hide").contains("[to Alice] You are now invisible."));
        // The exception report carries the message, the server version and each plugin with its
        // version.
        plugin().logException(new IllegalStateException("boom"));
        out = host.getOutput();
        has(out, "Message: boom", "ServerVersion: Standin git-Standin (MC: ", "ServerPlugins: Vault v1.0");
        SimpleCommandMap map = ((StandinServer) Bukkit.getServer()).getCommandMap();
        host.stop();
        // dispatch returns false for every label, including the namespaced one, so stop removed
        // the commands from the map.
        for (String label : List.of("pv", "hide", "premiumvanish:pv"))
            assertFalse(map.dispatch(Bukkit.getConsoleSender(), label), label);
    }

    @Test
    void versionPackagesPickTheirUtils() throws Exception {
        // Each pair is a version package and the suffix of the expected utility class. v1_21_R1
        // maps to the Paper class.
        for (String[] version : new String[][]{{"v1_8_R3", "v1_8_R3"}, {"v1_19_R1", "v1_19_R1"},
                {"v1_20_R2", "v1_20_R2"}, {"v1_21_R1", "Paper"}}) {
            host = start(dir, "", null, "--version", version[0]);
            host.run("join Alice pv.use");
            // Ping is set on the player's handle, so getPing must read it through the version
            // utilities.
            host.getPlayer("Alice").getHandle().ping = 42;
            VersionSpecificUtils utils = plugin().versionMgr.getVersionSpecificUtils();
            assertEquals("VersionSpecificUtils_" + version[1], utils.getClass().getSimpleName());
            assertEquals(42, utils.getPing(host.getPlayer("Alice")));
            // TPS must be 20 within a delta of 1.
            assertEquals(20, utils.getTPS(), 1);
            if (version[0].equals("v1_8_R3")) {
                // On 1.8 the no-push team call is not supported. Vanishing still puts Alice in
                // pvNoPush, but with no collision rule set.
                assertThrows(VersionNotSupportedException.class, () -> utils.setNoPushForTeam(null));
                assertTrue(run(host, "say Alice /pv", "view Alice").contains("team pvNoPush=[Alice] {}"));
            }
            host.stop();
        }
    }

    @Test
    void databaseHoldsStateAndPickupsAndAWrongPasswordDisables() throws Exception {
        TestDatabase.dropTable();
        host = start(dir, MYSQL, null);
        run(host, "join Alice pv.use pv.toggleitems", "say Alice /pv", "say Alice /pv pickup");
        try (Connection connection = TestDatabase.connect(); ResultSet result = connection.createStatement()
                .executeQuery("SELECT Vanished, ItemPickUps FROM premiumvanish_playerdata WHERE Name = 'Alice'")) {
            assertTrue(result.next());
            assertTrue(result.getBoolean(1) && result.getBoolean(2), result.getString(1) + result.getString(2));
        }
        // With MySQL enabled the vanish state lives in the table, not in playerdata.yml.
        assertFalse(Files.readString(dir.resolve("PremiumVanish/playerdata.yml")).contains("vanished"));
        host.stop();
        // A separate folder and a password with an extra x make the connection fail. The plugin
        // logs SEVERE and disables itself.
        host = start(dir.resolve("wrong"), MYSQL.replace("Password: '", "Password: 'x"), null);
        assertTrue(host.getOutput().contains("[log] SEVERE Failed to connect to the database"), host.getOutput());
        assertFalse(plugin().isEnabled());
    }
}
