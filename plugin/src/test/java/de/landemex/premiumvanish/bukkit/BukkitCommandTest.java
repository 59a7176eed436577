/*
 * Drives the /pv sub-commands through scripted host lines and checks the text the host prints
 * back. Each test starts a fresh host with an empty config.yml and joins players with their
 * permission lists. It then feeds commands from players and from the console, and checks both chat
 * replies and tab completions. The second test also reads playerdata.yml and changes a setting on
 * the running plugin to see its effect without a restart.
 */
package de.landemex.premiumvanish.bukkit;

import static de.landemex.premiumvanish.bukkit.BukkitStartTest.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The sub-commands of /pv and their completion. */
class BukkitCommandTest extends BukkitHostTest {

    @Test
    void othersConsoleAndCompletion() throws Exception {
        host = start(dir, "", null);
        // Each join line gives a name followed by the permissions that player holds. Bob holds
        // none. Erin's pv.notoggle is what the checks below show stopping Dave from changing her
        // visibility.
        run(host, "join Alice pv.use", "join Bob", "join Dave pv.others pv.list", "join Erin pv.notoggle pv.use");
        // The outputs of all lines are concatenated, so the has checks test presence, not order.
        // Alice, who is vanished by then, is absent from Dave's player completion. Alice lacks
        // pv.others and pv.list, so she is offered only on and off.
        String out = run(host, "say Dave /pv on Alice", "view Bob", "say Dave /pv on Erin", "say Dave /pv off Nobody",
                "tab Dave /pv on ", "tab Dave /pv ", "tab Alice /pv o", "say Alice /pv");
        has(out, "[to Alice] You are now invisible.", "[to Dave] Alice is now invisible.", "Bob tab: [Bob, Dave, Erin]",
                "[to Dave] You may not change the visibility of Erin.", "[to Dave] Player Nobody is not online.",
                "[tab Dave] [Bob, Dave, Erin]", "[tab Dave] [on, off, list]", "[tab Alice] [on, off]", "[to Alice] You are now visible.");
        // The console gets the same replies under the name CONSOLE. A bare "pv" from the console
        // prints usage instead of toggling. Erin's pv.notoggle still blocks the console.
        out = run(host, "console pv on Alice", "console pv off Alice", "console pv", "console pv on Erin");
        has(out, "[to CONSOLE] Alice is now invisible.", "[to CONSOLE] Alice is now visible.",
                "[to CONSOLE] Usage: /pv [on|off [player] | list | pickup]", "[to CONSOLE] You may not change the visibility of Erin.");
    }

    @Test
    void listsAndPickups() throws Exception {
        host = start(dir, "", null);
        run(host, "join Alice pv.use pv.toggleitems", "join Dave pv.list");
        // Before Alice vanishes, the console list reads none. Afterwards Dave, who holds pv.list,
        // gets a hover with her state and his rights, while the console gets the plain name.
        String out = run(host, "console pv list", "say Alice /pv", "say Dave /vlist", "console pv list", "say Alice /pv pickup");
        has(out, "[to CONSOLE] Vanished players: none", "[to Dave] Vanished players: Alice[hover: Online: yes\nYou may not make this player visible]\n",
                "[to CONSOLE] Vanished players: Alice\n", "[to Alice] You now pick up items while vanished.");
        // The pickup toggle is written to playerdata.yml straight away, without stopping the host.
        assertTrue(Files.readString(dir.resolve("PremiumVanish/playerdata.yml")).contains("itemPickUps: true"));
        ((PremiumVanish) host.getPlugin("PremiumVanish")).settings.set("IndicationFeatures.LayeredPermissions.HideInvisibleInCommands", true);
        assertTrue(run(host, "say Dave /pv list").contains("[to Dave] Vanished players: none"));
        assertTrue(run(host, "say Alice /pv pickup").contains("no longer pick up"));
        assertTrue(Files.readString(dir.resolve("PremiumVanish/playerdata.yml")).contains("itemPickUps: false"));
    }
}
