/*
 * Builds the plugin's Spigot chat output with the BungeeCord chat API: a clickable, hoverable list
 * of vanished players, a message whose one "special" placeholder becomes an interactive segment,
 * and action-bar text. The list and special-message methods assemble components and send them
 * through player.spigot(). Message texts, settings, the vanish command name and permission checks
 * all come from the PremiumVanish instance passed to the constructor. sendSpecialMessage hands
 * placeholder parsing to PlaceholderMgr and joins its before, between and after parts into one
 * TextComponent. If the server lacks the action-bar API, sendActionBar raises
 * VersionNotSupportedException.
 */
package de.landemex.premiumvanish.bukkit.utils.versionspecific;

import de.landemex.premiumvanish.bukkit.PlaceholderMgr;
import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.commands.CommandAction;
import de.landemex.premiumvanish.common.utils.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class SpigotUtils_vSpigot implements SpigotUtils {
    private final PremiumVanish plugin;

    public SpigotUtils_vSpigot(PremiumVanish plugin) {
        this.plugin = plugin;
    }

    @Override
    public void setCollidesWithEntities(Player player, boolean collides) {
    }

    @Override
    public void sendAdvancedListMsg(String message, Player player, Collection<UUID> vanishedPlayers) {
        Validation.checkNotNull(message, player, vanishedPlayers);
        // Copies into a list so removing entries and indexed access, which is needed to leave out
        // the separator after the last name, don't touch the caller's collection.
        List<UUID> playerList = new ArrayList<>(vanishedPlayers);
        // The %l% marker is only removed from the header; names are appended after the header
        // rather than put in place of the marker, and '&' codes become colour codes.
        ComponentBuilder builder = new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', message.replace("%l%", "")));
        // With this setting on, online vanished players the viewer may not see are dropped;
        // offline ones stay because Bukkit.getPlayer returns null for them.
        if (plugin.settings.getBoolean("IndicationFeatures.LayeredPermissions" +
                ".HideInvisibleInCommands", false))
            playerList.removeIf(uuid -> Bukkit.getPlayer(uuid) != null &&
                    !plugin.hasPermissionToSee(player, Bukkit.getPlayer(uuid)));
        for (int i = 0; i < playerList.size(); i++) {
            UUID uuid = playerList.get(i);
            OfflinePlayer vanishedPlayer = Bukkit.getOfflinePlayer(uuid);
            String playerName = vanishedPlayer.getName();
            // name might be null if offline player has not logged in before
            if (playerName == null) continue;
            boolean isOnline = vanishedPlayer.isOnline();
            // Online players keep zero; offline ones get the time since they last played, e.g.
            // 90,061,000 ms shows as "1d 1h 1m".
            long lastPlayed = 0;
            if (!isOnline) lastPlayed = System.currentTimeMillis() - vanishedPlayer.getLastPlayed();
            String lastPlayedFormatted = getDurationBreakdown(lastPlayed);
            boolean isSelf = player.getUniqueId().toString().equals(uuid.toString());
            // The viewer may unvanish someone else only with VANISH_OTHER permission, and only if
            // that player is offline or lacks pv.notoggle; the next line lets a player always
            // unvanish themselves.
            boolean playerCanBeTurnedOff =
                    CommandAction.VANISH_OTHER.checkPermission(player, plugin) &&
                            (!vanishedPlayer.isOnline() ||
                                    !vanishedPlayer.getPlayer().hasPermission("pv.notoggle"));
            playerCanBeTurnedOff = playerCanBeTurnedOff || isSelf;
            // Clicking your own name runs "/<command> off"; clicking another name runs "/<command>
            // off <name>".
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    isSelf ? "/" + plugin.command.getName() + " off" :
                            "/" + plugin.command.getName() + " off " + playerName);
            // The hover shows online status, checked by exact name, a last-played line only for
            // offline players, and whether a click can make them visible.
            HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(ChatColor.GREEN + plugin.getMsg("ListMessageOnline",
                            player) + ChatColor.YELLOW + (Bukkit.getPlayerExact(playerName) == null ? plugin.getMsg
                            ("HelpConsoleNo", player) : plugin.getMsg("HelpConsoleYes", player)) +
                            (isOnline ? "" : "\n" + ChatColor.GOLD + plugin.getMsg("ListMessageLastPlayed",
                                    player).replace("%when%", ChatColor.YELLOW + lastPlayedFormatted)) +
                            (playerCanBeTurnedOff ? "\n" + ChatColor.GRAY + plugin.getMsg("ListMessageShow",
                                    player) : "\n" + ChatColor.RED + plugin.getMsg("ListMessageCannotShow",
                                    player))).create());
            if (isOnline) builder.append(playerName).color(ChatColor.WHITE);
            else builder.append(playerName).color(ChatColor.GRAY);
            // An explicit null is needed because ComponentBuilder.append keeps the previous part's
            // formatting, events included, so a non-toggleable name would otherwise inherit the
            // previous name's click command.
            if (playerCanBeTurnedOff) builder.event(clickEvent);
            else builder.event((ClickEvent) null);
            builder.event(hover);
            if (i != playerList.size() - 1)
                builder.append(plugin.getMsg("ListMessageSeparator", player))
                        .color(ChatColor.GREEN);
        }
        // If no one is vanished, or everyone was filtered out, a plain text header plus the
        // no-vanished-players message is sent instead of components.
        if (playerList.isEmpty())
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    message.replace("%l%", "")) + plugin.getMsg("ListMessageNoVanishedPlayers", player));
        else player.spigot().sendMessage(builder.create());
    }

    /**
     * Splits milliseconds into whole days, hours and minutes, dropping seconds, e.g. 3,720,000 ms
     * gives "0d 1h 2m".
     */
    private String getDurationBreakdown(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return days + "d " + hours + "h " + minutes + "m";
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendSpecialMessage(Player player, String message) {
        Validation.checkNotNull(player, message);
        // Atomic holders let the lambda below write results back, since it may only capture
        // effectively final locals.
        AtomicReference<String> hoverMessage = new AtomicReference<>("");
        AtomicReference<String> cmd = new AtomicReference<>("");
        AtomicBoolean runCmd = new AtomicBoolean(false);
        String[] returned =
                PlaceholderMgr.getReplacedAdvancedPlaceholderMessageParts(message, "special", part -> {
                    // The part is split on "|" into text|hover|command|run; an escaped "\|" is
                    // swapped for a token so it survives the split, then restored as a literal
                    // "|". For example, "Click|Tip|/spawn|yes" gives the text Click, the hover Tip
                    // and the command /spawn, which is run.
                    String[] args = part.replace("\\|", "$-OR-$").split("\\|");
                    if (args.length < 2) return part.replace("$-OR-$", "|");
                    else if (args.length == 2) {
                        hoverMessage.set(args[1].replace("$-OR-$", "|"));
                        return args[0].replace("$-OR-$", "|");
                    } else {
                        // The command is run only with exactly four fields and a fourth of yes,
                        // run or true, ignoring case; otherwise it is only suggested in the chat
                        // box.
                        runCmd.set(args.length == 4 &&
                                (args[3].equalsIgnoreCase("yes") || args[3].equalsIgnoreCase("run") || Boolean.parseBoolean
                                        (args[3])));
                        cmd.set(args[2].replace("$-OR-$", "|"));
                        hoverMessage.set(args[1].replace("$-OR-$", "|"));
                        return args[0].replace("$-OR-$", "|");
                    }
                });
        // On a null result the message is sent as plain text with the special placeholder
        // stripped.
        if (returned == null) {
            player.sendMessage(PlaceholderMgr.stripThatAdvancedPlaceholder(message, "special"));
            return;
        }
        String beforePart = returned[0];
        String betweenPart = returned[1];
        String afterPart = returned[2];
        Player.Spigot spigot = player.spigot();
        ComponentBuilder mainBuilder = new ComponentBuilder("");
        // convert the text that should be hovered over to a component
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(hoverMessage.get()).create());
        // '§' in the command is turned into '&'.
        cmd.set(cmd.get().replace("§", "&"));
        ClickEvent clickEvent = new ClickEvent(runCmd.get() ? ClickEvent.Action.RUN_COMMAND :
                ClickEvent.Action.SUGGEST_COMMAND, cmd.get() == null ? "" : cmd.get());
        // Only the middle part carries the hover and click events; the before and after parts are
        // parsed separately from legacy codes, so the events stay on the middle segment.
        ComponentBuilder between = mainBuilder.append(betweenPart);
        if (!hoverMessage.get().equals("")) between.event(hover);
        if (cmd.get() != null) between.event(clickEvent);
        TextComponent builder = new TextComponent(TextComponent.fromLegacyText(beforePart));
        for (BaseComponent comp : between.create()) builder.addExtra(comp);
        for (BaseComponent comp : TextComponent.fromLegacyText(afterPart)) builder.addExtra(comp);
        spigot.sendMessage(builder);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendActionBar(Player player, String message) {
        // On servers without the ACTION_BAR send overload or its classes, the linkage error is
        // turned into VersionNotSupportedException.
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(message));
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            throw new VersionNotSupportedException();
        }
    }
}
