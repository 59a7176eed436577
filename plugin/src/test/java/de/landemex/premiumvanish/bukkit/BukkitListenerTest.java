/*
 * Exercises the join, quit, chat, command, interaction and world-change listeners by scripting
 * player actions on a BukkitHost and reading the printed output. One test enables MySQL. It then
 * holds a row lock from a second connection, forcing the plugin's data load to time out during a
 * join. Another sets event priorities in config.yml and inspects the registered handler lists to
 * see which values were accepted. The last toggles item pickup mid-test, so the same action is
 * answered differently before and after.
 */
package de.landemex.premiumvanish.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import de.landemex.premiumvanish.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.Test;

/** The Bukkit listeners, driven through the stand-in host. */
class BukkitListenerTest extends BukkitHostTest {

    PremiumVanish plugin() {
        return (PremiumVanish) host.getPlugin("PremiumVanish");
    }

    @Test
    void joinAndQuitKeepVanishedPlayersHidden() throws Exception {
        host = start(dir, "", null);
        run(host, "join Alice pv.use", "join Bob", "say Alice /pv");
        UUID alice = host.getPlayer("Alice").getUniqueId();
        String out = run(host, "quit Alice");
        // A vanished player's quit message is suppressed.
        assertFalse(out.contains("Alice left"), out);
        // After quitting she no longer counts as online-vanished, but her stored state remains, as
        // the rejoin below shows.
        assertFalse(plugin().vanishStateMgr.isOnlineVanished(alice));
        // stored-vanished: back vanished without join message; no stale pairs after quit and rejoin
        out = run(host, "join Alice pv.use", "quit Bob", "join Bob", "join Carol pv.see", "view Bob", "view Carol");
        assertFalse(out.contains("Alice joined"), out);
        assertTrue(out.contains("[to Alice] You are now invisible."), out);
        // Bob quit and rejoined while Alice was hidden and still cannot see her, so hiding is
        // applied again on his join. Carol, holding pv.see, sees everyone.
        assertTrue(out.contains("Bob tab: [Bob, Carol] sees: [Carol]"), out);
        assertTrue(out.contains("Carol tab: [Alice, Bob, Carol] sees: [Alice, Bob]"), out);
    }

    @Test
    void loginStoresNameAndGoesOnVisibleAfterTimeout() throws Exception {
        // Starts from an empty table, so the row read below can only have come from this test.
        TestDatabase.dropTable();
        host = start(dir, MYSQL, null);
        run(host, "join Alice pv.use", "join Bob");
        String uuid = host.getPlayer("Alice").getUniqueId().toString();
        run(host, "say Alice /pv", "quit Alice");
        try (Connection c = TestDatabase.connect()) {
            // With autocommit off, SELECT ... FOR UPDATE keeps the row lock until rollback. That
            // lock is what stalls the plugin's load on the next join.
            c.setAutoCommit(false);
            ResultSet row = c.createStatement().executeQuery(
                    "SELECT Name, Vanished FROM premiumvanish_playerdata WHERE UUID = '" + uuid + "' FOR UPDATE");
            assertTrue(row.next());
            assertEquals("Alice", row.getString(1));
            assertTrue(row.getBoolean(2));
            // the locked row holds the load up beyond LOADING_TIMEOUT_IN_SECONDS
            String out = run(host, "join Alice pv.use", "view Bob");
            // Rolling back releases the lock only after the host has already given up waiting.
            c.rollback();
            assertTrue(out.contains("took longer than 2 seconds"), out);
            // After the timeout Alice comes in visible: her join message is shown and Bob sees
            // her, even though her row says vanished.
            assertTrue(out.contains("Alice joined"), out);
            assertTrue(out.contains("Bob tab: [Alice, Bob] sees: [Alice]"), out);
        }
    }

    @Test
    void chatCommandsAndPriorities() throws Exception {
        // The join priority is given in upper case and the quit priority in lower case.
        host = start(dir, "CompatibilityOptions:\n  PlayerJoinEventPriority: HIGH\n  PlayerQuitEventPriority: high\n", null);
        assertTrue(host.getOutput().contains("EventPriority.high"), host.getOutput());
        assertTrue(Arrays.stream(PlayerJoinEvent.getHandlerList().getRegisteredListeners())
                .anyMatch(l -> l.getPriority() == EventPriority.HIGH));
        // The lower-case quit value is reported in the output, and the quit listener stays at
        // NORMAL.
        assertEquals(EventPriority.NORMAL, PlayerQuitEvent.getHandlerList().getRegisteredListeners()[0].getPriority());
        run(host, "join Alice pv.use", "join Bob", "join Carol pv.see", "say Alice /pv");
        String out = run(host, "say Alice hello", "say Bob /msg alice hi", "say Carol /msg alice hi");
        // Vanished Alice's chat is not sent; it is echoed back to her and Bob never receives it.
        assertTrue(out.contains("[to Alice] You are vanished, your message was not sent: hello"), out);
        assertFalse(out.contains("[to Bob] <Alice>"), out);
        // Bob's /msg naming hidden Alice is answered with Player not found. Carol, holding pv.see,
        // is not stopped, so she gets the host's own Unknown command reply.
        assertTrue(out.contains("[to Bob] Player not found"), out);
        assertTrue(out.contains("[to Carol] Unknown command"), out);
        assertFalse(run(host, "quit Alice").contains("left"));
    }

    @Test
    void pickupsPlatesInventoriesAndWorldChange() throws Exception {
        // Layered permissions are on, so seeing a vanished player needs a pv.see.levelN
        // permission. Bob starts with none.
        host = start(dir, "IndicationFeatures:\n  LayeredPermissions:\n    LayeredSeeAndUsePermissions: true\n", null);
        run(host, "join Alice pv.use pv.toggleitems", "join Bob", "say Alice /pv");
        String out = run(host, "pickup Alice", "say Alice /pv pickup", "pickup Alice", "step Alice", "step Bob",
                "rightclick Alice Bob", "invclick Alice");
        // (?s) lets .* cross line breaks, so this checks that the cancelled pickup appears before
        // the allowed one, i.e. before and after the toggle.
        assertTrue(out.matches("(?s).*pickup\\] cancelled.*pickup\\] allowed.*"), out);
        assertTrue(out.contains("[Alice step] cancelled") && out.contains("[Bob step] allowed"), out);
        // Right-clicking Bob opens his inventory for vanished Alice, but clicks inside it are
        // cancelled.
        assertTrue(out.contains("[inventory Alice] opened Bob") && out.contains("[Alice invclick] cancelled"), out);
        // a see level granted in the meantime counts after the world change
        run(host, "world Alice nether");
        host.getPlayer("Bob").getPermissions().add("pv.see.level1");
        // Alice is now alone in the nether, so Bob's tab holds only himself.
        assertTrue(run(host, "view Bob").contains("tab: [Bob]"));
        // Bob's world change checks his see level again, and level1 now lets him see vanished
        // Alice.
        assertTrue(run(host, "world Bob nether", "view Bob").contains("Bob tab: [Alice, Bob] sees: [Alice]"));
    }
}
