/*
 * Starts the host with extra plugins named by --plugins and checks how PremiumVanish adapts.
 * Without ProtocolLib the player hider falls back. With it, the packet-based hiders and the ping
 * reply hide a vanished player under several server versions. Vault groups choose per-group vanish
 * messages. Results are read from the host output and from the live plugin and Bukkit player
 * objects.
 */
package de.landemex.premiumvanish.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import de.landemex.premiumvanish.bukkit.visibility.hiders.PlayerHider;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** ProtocolLib hiders and server list, ServerListPlus, Vault groups. */
class BukkitHookTest extends BukkitHostTest {

    @Test
    void withoutProtocolLibPreventionHides() throws Exception {
        // Interception is requested but ProtocolLib is not loaded, so the plugin warns and
        // switches to Prevention.
        host = start(dir, "InvisibilityMethod:\n  PlayerHider: Interception\n", null);
        assertTrue(host.getOutput().contains("Please install ProtocolLib"));
        assertEquals("Prevention", ((PremiumVanish) host.getPlugin("PremiumVanish")).visibilityChanger.getHider().getName());
    }

    /**
     * Each row gives a hider name and the server version passed to the host. ProtocolLib and
     * ServerListPlus are loaded for every row.
     */
    @ParameterizedTest
    @CsvSource({"Interception,v1_20_R3", "Hybrid,v1_19_R3", "Hybrid,v1_16_R3"})
    void protocolLibHidersAndServerList(String hider, String version) throws Exception {
        host = start(dir, "InvisibilityMethod:\n  PlayerHider: " + hider + "\n", null,
                "--version", version, "--plugins", "ProtocolLib,ServerListPlus");
        String out = run(host, "join Alice pv.use", "join Bob", "say Alice /pv", "join Dave", "view Bob", "view Dave", "ping");
        assertTrue(out.contains("Bob tab: [Bob, Dave] sees: [Dave]"), out);
        assertTrue(out.contains("Dave tab: [Bob, Dave] sees: [Bob]"), out);
        // The ping reply counts 2 of 20 online and samples only Bob and Dave, leaving vanished
        // Alice out of both.
        assertTrue(out.contains("[ping] Online: 2 | 2/20 | [Bob, Dave]"), out);
        Player alice = host.getPlayer("Alice"), bob = host.getPlayer("Bob");
        assertTrue(PlayerHider.getHider("Interception").isHidden(alice, bob));
        // Interception alone leaves the server's own hiding alone: the cancelled packets keep Alice out
        assertEquals(hider.equals("Hybrid"), PlayerHider.getHider("Prevention").isHidden(alice, bob));
        // Bukkit's canSee is true only in the Interception case, the mirror image of the
        // Prevention check above.
        assertEquals(hider.equals("Interception"), bob.canSee(alice));
        // Reappearing puts Alice back in both Bob's tab list and his view, whichever hider was
        // used.
        out = run(host, "say Alice /pv", "view Bob");
        assertTrue(out.contains("Bob tab: [Alice, Bob, Dave] sees: [Alice, Dave]"), out);
    }

    @Test
    void vaultGroupsPickPerGroupMessages() throws Exception {
        host = start(dir, "", "Messages:\n  PerGroupOnVanish:\n    admin: Admin hidden\n    Default: Group hidden\n",
                "--plugins", "Vault");
        // Alice is put in group admin and Bob in mod. Carol is given no group.
        run(host, "join Alice pv.use", "join Bob pv.use", "join Carol pv.use", "group Alice admin", "group Bob mod");
        String out = run(host, "say Alice /pv", "say Bob /pv", "say Carol /pv");
        assertTrue(out.contains("[to Alice] Admin hidden"), out);
        assertTrue(out.contains("[to Bob] Group hidden"), out);
        // Bob's group mod has no entry of its own, so he gets the Default entry. Carol, with no
        // group set, gets the built-in text instead.
        assertTrue(out.contains("[to Carol] You are now invisible."), out);
    }
}
