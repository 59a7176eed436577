/*
 * Provides the Spigot-only features on top of the BungeeCord chat component API: an interactive
 * list of vanished players, messages containing a clickable hover placeholder, action-bar text,
 * and entity collision toggling. VersionMgr creates it after confirming that the component classes
 * exist, and passes in the plugin, whose settings, permissions, command name and vanish-player
 * data these methods read.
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

import lombok.SneakyThrows;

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
  public void setCollidesWithEntities(Player p, boolean collides) {
    Validation.checkNotNull(p);
    Player.Spigot spigot = p.spigot();
    // When the vanished player has item pickups enabled, a request to turn collision off is
    // ignored and the current setting is kept.
    if (plugin.getVanishPlayer(p).hasItemPickUpsEnabled() && !collides) return;
    // The setter is called only when the value actually changes.
    if (collides != spigot.getCollidesWithEntities())
      spigot.setCollidesWithEntities(collides);
  }

  /**
   * Builds one chat line of names separated by green commas. Each name is white when online and
   * gray when offline, and carries a hover card and, when permitted, a click that runs the vanish
   * "off" command.
   */
  @Override
  @SuppressWarnings("deprecation")
  public void sendAdvancedListMsg(String message, Player sender,
                                  Collection<UUID> vanishedPlayers) {
    Validation.checkNotNull(message, sender, vanishedPlayers);
    // The list is copied because removeIf below would otherwise change the caller's collection.
    List<UUID> list = new ArrayList<>(vanishedPlayers);
    ComponentBuilder componentBuilder =
      new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', message.replace("%l%", "")));
    boolean isLayeredPermissions =
      plugin.settings
        .getBoolean("IndicationFeatures.LayeredPermissions.HideInvisibleInCommands",
          false);
    // Only online players the sender is not allowed to see are removed; offline UUIDs (getPlayer
    // returns null) stay in the list.
    if (isLayeredPermissions)
      list.removeIf(uuid -> Bukkit.getPlayer(uuid) != null
        && !plugin.hasPermissionToSee(sender, Bukkit.getPlayer(uuid)));
    for (int i = 0; i < list.size(); i++) {
      UUID uuid = list.get(i);
      OfflinePlayer vanishedPlayer = Bukkit.getOfflinePlayer(uuid);
      String name = vanishedPlayer.getName();
      // UUIDs without a known name are left out of the output.
      if (name == null)
        continue;
      long lastPlayed = 0L;
      boolean isOnline = vanishedPlayer.isOnline();
      // Online players keep lastPlayed at 0, and the hover text below omits the "Last played" line
      // for them anyway.
      if (!isOnline)
        lastPlayed = System.currentTimeMillis() - vanishedPlayer.getLastPlayed();
      String lastPlayedMsg = getDurationBreakdown(lastPlayed);
      String command;
      boolean showable = false;
      // The sender's own entry uses the bare "off" form and is always clickable; other entries
      // name the target.
      if (sender.getUniqueId().toString().equals(uuid.toString())) {
        command = "/" + plugin.command.getName() + " off";
        showable = true;
      } else {
        command = "/" + plugin.command.getName() + " off " + name;
      }
      // Other players become clickable only if the sender may vanish others and the target is
      // offline or lacks pv.notoggle.
      if (CommandAction.VANISH_OTHER.checkPermission(sender, plugin)
        && (!vanishedPlayer.isOnline() || !vanishedPlayer.getPlayer().hasPermission("pv.notoggle")))
        showable = true;
      ClickEvent clickEvent =
        new ClickEvent(ClickEvent.Action.RUN_COMMAND, command);
      HoverEvent hoverEvent =
        new HoverEvent(
          HoverEvent.Action.SHOW_TEXT,
          new ComponentBuilder(ChatColor.GREEN + "Online: "
            + ChatColor.YELLOW
            + (Bukkit.getPlayerExact(name) == null ? "No" : "Yes")
            + (isOnline ? ""
            : ("\n" + ChatColor.GOLD
            + "Last played: " + ChatColor.YELLOW
            + lastPlayedMsg + " ago")) + (showable
            ? ("\n" + ChatColor.GRAY + "Click to show this player")
            : ("\n" + ChatColor.RED + "You can't show this player"))).create());
      if (isOnline)
        componentBuilder.append(name).color(ChatColor.WHITE);
      else
        componentBuilder.append(name).color(ChatColor.GRAY);
      if (showable) {
        componentBuilder.event(clickEvent);
      } else {
        // The click event is cleared explicitly so that a non-showable name does not keep the
        // click of the name appended before it.
        componentBuilder.event((ClickEvent) null);
      }
      componentBuilder.event(hoverEvent);
      if (i != list.size() - 1)
        componentBuilder.append(", ").color(ChatColor.GREEN);
    }
    // When nothing remains after filtering, a plain text message ending in "none" is sent instead
    // of components.
    if (list.size() < 1) {
      sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
        message.replace("%l%", "")) + "none");
    } else {
      BaseComponent[] components = componentBuilder.create();
      sender.spigot().sendMessage(components);
    }
  }

  /**
   * Splits milliseconds into whole days, hours and minutes and drops the seconds, so 90061000 ms
   * gives 86400000 for 1d, 3600000 for 1h, 61000 for 1m, and the result "1d 1h 1m".
   */
  private String getDurationBreakdown(long millis) {
    long days = TimeUnit.MILLISECONDS.toDays(millis);
    millis -= TimeUnit.DAYS.toMillis(days);
    long hours = TimeUnit.MILLISECONDS.toHours(millis);
    millis -= TimeUnit.HOURS.toMillis(hours);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
    StringBuilder sb = new StringBuilder(64);
    sb.append(days);
    sb.append("d ");
    sb.append(hours);
    sb.append("h ");
    sb.append(minutes);
    sb.append("m");
    return sb.toString();
  }

  /**
   * Splits the message around its "special" placeholder and sends the parts as one component. The
   * text before and after keeps legacy color codes, and the placeholder text carries the hover and
   * click actions collected by the callback.
   */
  @Override
  public void sendSpecialMessage(Player p, String msg) {
    Validation.checkNotNull(p, msg);
    AtomicReference<String> hoverMessage = new AtomicReference<>("");
    AtomicReference<String> cmd = new AtomicReference<>("");
    AtomicBoolean runCmd = new AtomicBoolean(false);
    String[] eachPlaceholderResult = PlaceholderMgr
      .getReplacedAdvancedPlaceholderMessageParts(
        msg, "special", s -> {
          // An escaped "\|" is swapped for a temporary token before splitting on "|" and restored
          // afterwards, so it appears as a literal pipe. Content is read as
          // text|hover|command|runflag, so "Hi|Tip|/spawn|yes" shows "Hi" with hover "Tip" and
          // runs "/spawn" on click.
          String[] args = s.replace("\\|", "$-OR-$").split("\\|");
          if (args.length < 2) {
            return s.replace("$-OR-$", "|");
          } else if (args.length == 2) {
            hoverMessage.set(args[1].replace("$-OR-$", "|"));
            return args[0].replace("$-OR-$", "|");
          } else {
            // Running rather than suggesting the command needs exactly four parts with a fourth
            // part of yes, run or true, ignoring case.
            runCmd.set(args.length == 4 && (args[3].equalsIgnoreCase("yes")
              || args[3].equalsIgnoreCase("run") || Boolean.valueOf(args[3])));
            cmd.set(args[2].replace("$-OR-$", "|"));
            hoverMessage.set(args[1].replace("$-OR-$", "|"));
            return args[0].replace("$-OR-$", "|");
          }
        });
    // A null result means the placeholder could not be used, so it is stripped from the message
    // and the message is sent as plain text.
    if (eachPlaceholderResult == null) {
      p.sendMessage(PlaceholderMgr.stripThatAdvancedPlaceholder(msg, "special"));
      return;
    }
    String firstPart = eachPlaceholderResult[0];
    String placeholderMessage = eachPlaceholderResult[1];
    String secondPart = eachPlaceholderResult[2];
    Player.Spigot spigot = p.spigot();
    ComponentBuilder builder = new ComponentBuilder("");
    HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
      new ComponentBuilder(hoverMessage.get()).create());
    // Section-sign color codes in the command are turned into ampersands before they go into the
    // click event.
    cmd.set(cmd.get().replace("§", "&"));
    ClickEvent click = new ClickEvent(
      runCmd.get() ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND,
      cmd.get() == null ? "" : cmd.get());
    builder = builder.append(placeholderMessage);
    if (!hoverMessage.get().equals(""))
      builder = builder.event(hover);
    if (cmd.get() != null)
      builder = builder.event(click);
    // The leading text becomes the root component; the placeholder components and then the
    // trailing text are added as extras, which keeps the three parts in order in one message.
    TextComponent textComponent =
      new TextComponent(TextComponent.fromLegacyText(firstPart));
    BaseComponent[] components = builder.create();
    for (BaseComponent component : components) {
      textComponent.addExtra(component);
    }
    components = TextComponent.fromLegacyText(secondPart);
    for (BaseComponent component : components) {
      textComponent.addExtra(component);
    }
    spigot.sendMessage(textComponent);
  }

  /**
   * If the server lacks the action-bar message API, the resulting linkage error is rethrown as
   * VersionNotSupportedException so that callers can handle it like any other unsupported feature.
   */
  @Override
  @SneakyThrows
  public void sendActionBar(Player p, String message) {
    try {
      p.spigot().sendMessage(
        ChatMessageType.ACTION_BAR,
        TextComponent.fromLegacyText(message));
    } catch (NoSuchMethodError | NoClassDefFoundError e) {
      throw new VersionNotSupportedException();
    }
  }

}
