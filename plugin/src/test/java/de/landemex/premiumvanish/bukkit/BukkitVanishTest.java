/*
 * Checks vanishing and reappearing through /pv on a BukkitHost. It covers who sees whom, the
 * action bar and scoreboard, and state kept over a reload and over a full restart on the same
 * folder. It also covers an offline vanished player in the list, layered see and use levels, and
 * message formats: JSON, broken JSON, empty texts and special hover-click parts.
 */
package de.landemex.premiumvanish.bukkit;

import static de.landemex.premiumvanish.bukkit.BukkitStartTest.has;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Vanishing through /pv, permissions, messages and reloads on the Bukkit host. */
class BukkitVanishTest extends BukkitHostTest {

    /**
     * Enables layered see and use permissions. Further LayeredPermissions keys can be appended
     * with a four-space indent, as the second start in layeredPermissions does.
     */
    static final String LAYERED = "IndicationFeatures:\n  LayeredPermissions:\n    LayeredSeeAndUsePermissions: true\n";
    PremiumVanish plugin() {
        return (PremiumVanish) host.getPlugin("PremiumVanish");
    }

    @Test
    void vanishHidesSurvivesReloadAndRestartAndReverses() throws Exception {
        host = start(dir, "", null);
        run(host, "join Alice pv.use", "join Bob", "join Carol pv.see");
        String out = run(host, "say Alice /pv", "view Bob", "view Carol", "view Alice");
        // The scoreboard gains a sidebar objective, and the pvNoPush team holds Alice with
        // collisions set to NEVER.
        has(out, "[actionbar Alice] You are invisible", "[to Alice] You are now invisible.", "Bob tab: [Bob, Carol] sees: [Carol]",
                "Carol tab: [Alice, Bob, Carol] sees: [Alice, Bob]",
                "scoreboard: {objective premiumvanish=SIDEBAR '§aVanished', team pvNoPush=[Alice] {COLLISION_RULE=NEVER}}");
        assertTrue(run(host, "reload", "view Bob").contains("Bob tab: [Bob, Carol] sees: [Carol]"));
        host.stop();
        // Restarting on the same folder keeps Alice vanished through playerdata.yml, so after
        // rejoining Bob's tab shows only himself.
        host = start(dir, "", null);
        assertTrue(run(host, "join Alice pv.use", "join Bob", "view Bob").contains("Bob tab: [Bob] sees: []"));
        // Here the first /pv makes her visible. Bob, without pv.use, is refused.
        out = run(host, "say Alice /pv", "view Bob", "view Alice", "say Bob /pv");
        has(out, "[to Alice] You are now visible.", "Bob tab: [Alice, Bob] sees: [Alice]", "Alice tab: [Alice, Bob] sees: [Bob]\n",
                "[to Bob] You do not have permission to do that.");
    }

    @Test
    void offlineVanishedPlayerIsListedAfterRestartAndMadeVisible() throws Exception {
        host = start(dir, "", null);
        // Bob quits while vanished and the host restarts, so he exists only as a stored vanished
        // player.
        run(host, "join Bob pv.use", "say Bob /pv", "quit Bob");
        host.stop();
        host = start(dir, "", null);
        // "on Bob" requires an online player, while "off bob" in lower case works on his stored
        // state. Bob then joins visible.
        String out = run(host, "join Alice pv.others pv.list", "say Alice /pv list", "say Alice /pv on Bob",
                "say Alice /pv off bob", "join Bob pv.use", "view Alice");
        has(out, "[click: /pv off Bob]", "[to Alice] Player Bob is not online.", "[to Alice] Bob is now visible.",
                "Alice tab: [Alice, Bob] sees: [Bob]");
    }

    @Test
    void layeredPermissions() throws Exception {
        host = start(dir, LAYERED, null);
        // Alice vanishes at use level 3. Carol, with see level 3, sees her; Bob, with see level 2,
        // does not.
        run(host, "join Alice pv.use.level3", "join Bob pv.see.level2", "join Carol pv.see.level3", "say Alice /pv");
        assertTrue(host.getPlayer("Carol").getSeenPlayers().contains("Alice"));
        assertFalse(host.getPlayer("Bob").getSeenPlayers().contains("Alice"));
        host.stop();
        // Second run in another folder. With EnableSeePermission false, even pv.see.level3 plus
        // pv.see do not reveal Alice, and Carol's see level reads 0.
        host = start(dir.resolve("2"), LAYERED + "    EnableSeePermission: false\n    AlternatePermissionChecking: true\n    MaxLevel: 50\n", null);
        run(host, "join Alice pv.use.level3", "join Carol pv.see.level3 pv.see", "join Op op", "join Star *",
                "join Dan pv.use.level7 pv.use.level60 pv.use.levelx", "say Alice /pv");
        assertFalse(host.getPlayer("Carol").getSeenPlayers().contains("Alice"));
        assertEquals(0, plugin().getLayeredPermissionLevel(host.getPlayer("Carol"), "see"));
        // With AlternatePermissionChecking and MaxLevel 50, op and * both give 50. Dan's highest
        // numeric level, 60, wins although it is above MaxLevel, and levelx is ignored. Alice gets
        // 3.
        for (String[] level : new String[][]{{"Op", "50"}, {"Star", "50"}, {"Dan", "60"}, {"Alice", "3"}})
            assertEquals(level[1], "" + plugin().getLayeredPermissionLevel(host.getPlayer(level[0]), "use"), level[0]);
    }

    @Test
    void messagesFallBackTranslateAndSendJsonAndSpecialTexts() throws Exception {
        // OnVanish is valid JSON, OnReappear is broken JSON, and NoPermission uses the special
        // text|hover|click|action form. InvalidUsage is empty.
        host = start(dir, "", "Messages:\n  OnVanish: '[JSON] {\"text\":\"json hi\"}'\n  OnReappear: '[JSON] {bad'\n"
                + "  NoPermission: 'No [special]perm|ask an admin|/help|run[/special]!'\n  InvalidUsage: ''\n");
        run(host, "join Alice pv.use", "join Bob");
        // The second /pv hits the broken OnReappear and logs a warning. The empty InvalidUsage
        // means "/pv x" prints no usage.
        String out = run(host, "say Alice /pv", "say Alice /pv", "say Bob /pv", "say Alice /pv x");
        has(out, "[to Alice] json hi\n", "[log] WARNING Invalid JSON message: {bad",
                "[to Bob] No perm[hover: ask an admin][click: /help]!");
        assertFalse(out.contains("Usage"), out);
        // The console gets only the plain text of the special part, without hover or click.
        plugin().sendMessage(plugin().getServer().getConsoleSender(), "NoPermission");
        has(host.getOutput(), "[to CONSOLE] No perm!\n");
        // &-codes become §-codes, and the placeholder is replaced by its value.
        assertEquals("§aHi Bob!", plugin().replacePlaceholders("&aHi %p%!", "%p%", "Bob"));
    }
}
