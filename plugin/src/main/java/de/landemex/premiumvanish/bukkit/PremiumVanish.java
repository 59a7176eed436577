/*
 * Serves as the Bukkit entry point that builds and wires the configuration, database, vanish-state
 * storage, player hiders, listeners and command, and offers the message, permission and per-player
 * helpers the rest of the plugin calls. onEnable creates these in a fixed order: files and
 * placeholders, then the executor and database, the command, the state managers, the hiders and
 * visibility changer, the listeners, hooks and features. If players are already online, it then
 * rebuilds their vanish state through onReload. onDisable checks each field for null before use,
 * because enabling can stop partway. The vanishPlayers set holds VanishPlayer wrappers that
 * getVanishPlayer finds by player and creates on a miss.
 */
package de.landemex.premiumvanish.bukkit;

import de.landemex.api.vanish.VanishAPI;
import de.landemex.premiumvanish.bukkit.commands.FlexibleCommand;
import de.landemex.premiumvanish.bukkit.events.ChatEvent;
import de.landemex.premiumvanish.bukkit.events.CommandEvent;
import de.landemex.premiumvanish.bukkit.events.GeneralEventHandler;
import de.landemex.premiumvanish.bukkit.events.JoinEvent;
import de.landemex.premiumvanish.bukkit.events.LoginEvent;
import de.landemex.premiumvanish.bukkit.events.OpenInventoryListener;
import de.landemex.premiumvanish.bukkit.events.PlayerBlockModifyEventHandler;
import de.landemex.premiumvanish.bukkit.events.PlayerInventoryModifyEventHandler;
import de.landemex.premiumvanish.bukkit.events.PreLoginEvent;
import de.landemex.premiumvanish.bukkit.events.QuitEvent;
import de.landemex.premiumvanish.bukkit.events.WorldChangeEvent;
import de.landemex.premiumvanish.bukkit.features.FeatureMgr;
import de.landemex.premiumvanish.bukkit.hooks.PluginHookMgr;
import de.landemex.premiumvanish.bukkit.hooks.ServerListPlusHook;
import de.landemex.premiumvanish.bukkit.menu.OptionMgr;
import de.landemex.premiumvanish.bukkit.net.UpdateNotifier;
import de.landemex.premiumvanish.bukkit.net.VersionChecker;
import de.landemex.premiumvanish.bukkit.scoreboard.ScoreboardMgr;
import de.landemex.premiumvanish.bukkit.scoreboard.TeamMgr;
import de.landemex.premiumvanish.bukkit.utils.ExceptionLogger;
import de.landemex.premiumvanish.bukkit.utils.VersionMgr;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;
import de.landemex.premiumvanish.bukkit.visibility.ActionBarMgr;
import de.landemex.premiumvanish.bukkit.visibility.BukkitDatabaseVanishStateMgr;
import de.landemex.premiumvanish.bukkit.visibility.FileVanishStateMgr;
import de.landemex.premiumvanish.bukkit.visibility.ServerListPacketListener;
import de.landemex.premiumvanish.bukkit.visibility.VisibilityChanger;
import de.landemex.premiumvanish.bukkit.visibility.hiders.HybridHider;
import de.landemex.premiumvanish.bukkit.visibility.hiders.InterceptionHider;
import de.landemex.premiumvanish.bukkit.visibility.hiders.PlayerHider;
import de.landemex.premiumvanish.bukkit.visibility.hiders.PreventionHider;
import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.config.BukkitConfigFile;
import de.landemex.premiumvanish.common.config.ConfigMgr;
import de.landemex.premiumvanish.common.config.PluginFile;
import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.DatabaseMgr;
import de.landemex.premiumvanish.common.database.SQLCmds;
import de.landemex.premiumvanish.common.database.SQLDatabase;
import de.landemex.premiumvanish.common.utils.Validation;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.annotation.Nullable;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implements the shared plugin interface, so common code can log, schedule work, read settings and
 * reach the database and vanish state through this object.
 */
public class PremiumVanish extends JavaPlugin
    implements PremiumVanishPlugin {

  // -------------------------------------------------------------
  // Fields
  // -------------------------------------------------------------

  public static final long LOADING_TIMEOUT_IN_SECONDS = 2;
  /**
   * The settings list starts at 2.4.0 and the messages list starts at 2.5.0, and both end at
   * 2.5.10.
   */
  public static final String[] NON_REQUIRED_SETTING_UPDATES = {
      "2.4.0", "2.4.1", "2.4.2", "2.4.3", "2.4.4", "2.4.5", "2.4.6",
      "2.4.7", "2.4.8", "2.4.9", "2.5.0", "2.5.1", "2.5.2", "2.5.3",
      "2.5.4", "2.5.5", "2.5.6", "2.5.7", "2.5.8", "2.5.9", "2.5.10"
  };
  public static final String[] NON_REQUIRED_MESSAGE_UPDATES = {
      "2.5.0", "2.5.1", "2.5.2", "2.5.3", "2.5.4", "2.5.5", "2.5.6",
      "2.5.7", "2.5.8", "2.5.9", "2.5.10"
  };

  /**
   * Set in onEnable from whether ProtocolLib is enabled. It decides whether InterceptionHider and
   * HybridHider are registered and whether the server list packet listener is installed.
   */
  public boolean useProtocolLib;
  /**
   * True only when prepareDatabase left an SQLDatabase in the database field. It selects
   * database-backed vanish state, SQL item-pickup lookups and the plugin message manager.
   */
  public boolean useMySQL;

  public int globalPlayerCountWithoutVanished = 0;

  public Map<String, Integer>
      serverPlayerCountWithoutVanishedMap = new HashMap<>();

  /**
   * Volatile, so a write from one thread is visible to reads on others without locking.
   */
  public volatile boolean requiresUpdate = true;

  public ActionBarMgr actionbarMgr;
  public VanishStateMgr vanishStateMgr;
  public VersionMgr versionMgr;
  public ScoreboardMgr scoreboardMgr;
  public OptionMgr optionMgr;
  public ConfigMgr configMgr;
  public DatabaseMgr databaseMgr;
  public FeatureMgr featureMgr;
  public TeamMgr teamMgr;
  public PlaceholderMgr placeholderConverter;
  public BukkitPluginMessageMgr pluginMessageMgr;

  public FlexibleCommand command;
  public VisibilityChanger visibilityChanger;
  public SQLDatabase database;
  /**
   * A pool of 10 threads that backs callAsyncMethod and getThreadFactory, and is stopped with
   * shutdownNow in onDisable.
   */
  public ScheduledExecutorService executorService;
  /**
   * settings is also what the overridden getConfig returns.
   */
  public FileConfiguration settings, messages, playerData;
  public PluginFile<FileConfiguration>
      settingsFile, playerDataFile;
  public BukkitConfigFile messagesFile;
  public UpdateNotifier updateNotifier;
  public VersionChecker versionChecker;
  public PreLoginEvent preLoginEvent;
  public LoginEvent loginEvent;

  /**
   * getVanishPlayer scans this set linearly, removeVanishPlayer removes from it and onDisable
   * clears it.
   */
  private Set<VanishPlayer> vanishPlayers = new HashSet<>();

  // -------------------------------------------------------------
  // Enable/Disable
  // -------------------------------------------------------------

  @Override
  public void onEnable() {
    // Runs outside the try block, so a RuntimeException thrown here leaves onEnable directly
    // instead of going to logException, and nothing below it runs.
    loadConfig0();
    try {
      // Set API plugin
      VanishAPI.setPlugin(this);

      useProtocolLib = getServer().getPluginManager()
          .isPluginEnabled("ProtocolLib");
      // Without ProtocolLib startup still continues with only a console warning, and only the
      // Prevention hider gets registered.
      if (!useProtocolLib) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED
            + "[PremiumVanish] Please install ProtocolLib to be able to use"
            + " all PremiumVanish features: "
            + "https://www.spigotmc.org/resources/protocollib.1997/");
      }

      configMgr = new ConfigMgr(this);

      // Generate files
      configMgr.prepareFiles();

      // Created before anything can send a message, because replacePlaceholders delegates to it.
      placeholderConverter = new PlaceholderMgr(this);

      // Prepare executor service
      executorService = Executors.newScheduledThreadPool(10);

      // Prepare database
      databaseMgr = new DatabaseMgr(this);
      // On failure onEnable returns here, leaving the command, managers and listeners null; the
      // null checks in onDisable rely on this.
      boolean success = databaseMgr.prepareDatabase();
      if (!success) return;

      // Initialize commands
      registerCommands();

      // Enable managers and update checker
      useMySQL = database != null;
      versionMgr = new VersionMgr(this);
      scoreboardMgr = new ScoreboardMgr(this);
      // Vanish state goes to the database when one was prepared, otherwise to files.
      vanishStateMgr = useMySQL ?
          new BukkitDatabaseVanishStateMgr(this)
          : new FileVanishStateMgr(this);
      // The default of true means a missing key still creates the update notifier; only an
      // explicit false skips it.
      if (settings.getBoolean(
          "MiscellaneousOptions.UpdateChecker.Enable", true)) {
        updateNotifier = new UpdateNotifier(this);
      }
      versionChecker = new VersionChecker(this);
      teamMgr = new TeamMgr(this);

      // Register PlayerHiders & Selected
      registerDefaultPlayerHiders();
      // Hiders must be registered first, because the selected id from settings is resolved through
      // the PlayerHider registry filled just above.
      visibilityChanger = new VisibilityChanger(
          PlayerHider.getHider(getSelectedPlayerHiderId()), this);

      // ActionBar
      actionbarMgr = new ActionBarMgr(this);

      // Server list packet listener
      if (useProtocolLib && ServerListPacketListener.isEnabled(this)) {
        // Requires both ProtocolLib and the listener's own enable check against this plugin.
        ServerListPacketListener.register(this);
      }

      // Register listeners
      registerEvents();

      // Enable plugin hooks
      new PluginHookMgr(this);

      // Enable Features
      featureMgr = new FeatureMgr(this);
      featureMgr.enableFeatures();

      // PluginMessageCommunicator
      if (useMySQL) {
        // Created only in database mode.
        pluginMessageMgr = new BukkitPluginMessageMgr(this);
      }

      // Reload
      if (!Bukkit.getOnlinePlayers().isEmpty()) {
        // A non-empty online list during enable means the plugin came up on a running server, so
        // per-player state must be rebuilt for everyone already connected.
        onReload();
      }
    } catch (Exception e) {
      // Any exception from startup is logged here and not propagated, so the plugin stays enabled
      // with whatever had been built up to the failure.
      logException(e);
    }
  }

  @Override
  public void onDisable() {
    try {
      // Features are disabled first, then shutdownNow interrupts running executor tasks and drops
      // the queued ones.
      if (featureMgr != null) featureMgr.disableFeatures();
      if (executorService != null) executorService.shutdownNow();
      if (vanishStateMgr != null) {
        // Removes the scoreboard of each player the state manager reports as an online vanished
        // player.
        for (UUID uuid : vanishStateMgr.getOnlineVanishedPlayers()) {
          Player p = Bukkit.getPlayer(uuid);
          scoreboardMgr.removeScoreboard(p);
        }
      }

      if (command != null) {
        List<String> aliases = command.getAliases();
        // The main name is appended so that it is unregistered in the same call as the aliases.
        aliases.add(command.getName());
        command.unregisterCommands(aliases);
      }
      // This nested catch means a NoClassDefFoundError while closing the database still lets
      // hiders, the wrapper cache and the API reference be cleared.
      try {
        if (database != null) {
          database.close();
        }
      } catch (NoClassDefFoundError ignored) {
      }

      // Clears the static hider registry and the API's plugin reference, so a later enable
      // registers everything again from scratch.
      PlayerHider.clearHiders();
      vanishPlayers.clear();
      VanishAPI.setPlugin(null);
    } catch (Throwable t) {
      // ThreadDeath and VirtualMachineError are rethrown, NoClassDefFoundError is dropped
      // silently, and any other throwable is printed.
      if (t instanceof ThreadDeath || t instanceof VirtualMachineError) {
        throw t;
      }
      if (!(t instanceof NoClassDefFoundError)) {
        t.printStackTrace();
      }
    }
  }

  // -------------------------------------------------------------
  // Hide All
  // -------------------------------------------------------------

  private void onReload() {
    for (Player p : Bukkit.getOnlinePlayers()) {
      boolean isVanished = false;
      boolean hasItemPickUps = false;
      // If the database query fails, both flags stay false, so the player is treated as visible
      // with item pickups off.
      try {
        // In file mode the value comes from PlayerData.<uuid>.itemPickUps and falls back to
        // InvisibilityFeatures.DefaultPickUpItemsOption.
        hasItemPickUps = useMySQL ?
            SQLCmds.hasItemPickUpsEnabled(p.getUniqueId(), this)
            : playerData.getBoolean("PlayerData." + p.getUniqueId()
            + ".itemPickUps", settings.getBoolean(
            "InvisibilityFeatures.DefaultPickUpItemsOption"));
        isVanished = vanishStateMgr.isStateVanished(p.getUniqueId());
      } catch (DatabaseException e) {
        log(Level.WARNING, "Failed to query database for vanish/itemPickUps "
            + "state on reload; please check your database connection: "
            + e.getMessage());
      }
      // Passing the known pickup value here avoids the asynchronous lookup that getVanishPlayer
      // would start.
      createVanishPlayer(p, hasItemPickUps);
      if (isVanished) {
        this.vanishStateMgr.setOnlineVanishedState(p.getUniqueId(), true);
        // The loop includes p itself, and hasPermissionToSee returns true when viewer and vanished
        // are the same, so p is never hidden from itself.
        for (Player player : Bukkit.getOnlinePlayers()) {
          if (hasPermissionToSee(player, p)) continue;
          this.visibilityChanger.getHider().setHidden(p, player, true);
        }
        if (scoreboardMgr != null) scoreboardMgr.getScoreboard(p);
      }
      // The action bar is added only for vanished players when DisplayActionBar is on.
      if (settings.getBoolean("MessageOptions.DisplayActionBar")
          && isVanished && actionbarMgr != null) {
        actionbarMgr.addActionBar(p);
      }
    }
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command cmd,
                                    String label, String[] args) {
    // Both tab completion and execution go to the command's sub-command manager; onCommand always
    // returns true, so Bukkit never prints a usage message.
    return command.getSubCommandMgr().onTabComplete(sender, cmd, label, args);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    command.getSubCommandMgr().execute(cmd, sender, args, label);
    return true;
  }

  /**
   * Bukkit calls onLoad before onEnable, and the ServerListPlus check uses getPlugin, which tests
   * presence rather than enabled state.
   */
  public void onLoad() {
    try {
      // Placeholder variables for ServerListPlus
      if (getServer().getPluginManager().getPlugin("ServerListPlus")
          != null) {
        new ServerListPlusHook(this).registerPlaceholders();
      }
    } catch (Exception e) {
      logException(e);
    }
  }

  private void registerCommands() {
    // Get command options
    String mainCommandName = settings
        .getString("MiscellaneousOptions.Command.Name");
    String fallbackName = "pv";
    List<String> aliases = settings
        .getStringList("MiscellaneousOptions.Command.Aliases");
    List<String> fallbackAliases = new ArrayList<>(Arrays.asList(
        "premiumvanish", "v", "vanish", "vlist"));

    // Validate config
    if (mainCommandName != null && !mainCommandName.matches("\\w+")) {
      // For example a configured name of "vanish!" fails the \w+ pattern, so this warning is
      // logged and the command becomes /pv. A missing name falls back to pv without any warning.
      log(Level.WARNING, "The config setting for PremiumVanish's"
          + " main command is invalid, defaulting to /pv: '"
          + mainCommandName + "' is not alphanumeric and doesn't match the"
          + " pattern '\\w+'");
      mainCommandName = null;
    }
    // A missing aliases setting uses the fallback aliases
    if (settings.get("MiscellaneousOptions.Command.Aliases") == null) {
      aliases = fallbackAliases;
    }
    if (mainCommandName == null) {
      mainCommandName = fallbackName;
    }
    // Fix if main command name is entered as an alias
    List<String> buggedAliases = new ArrayList<>(aliases);
    for (String alias : buggedAliases) {
      if (alias.equalsIgnoreCase(mainCommandName)) {
        aliases.remove(alias);
      }
    }

    // Register command
    command = new FlexibleCommand(this, mainCommandName, aliases);
  }

  private void registerDefaultPlayerHiders() {
    String selectedHiderType = getSelectedPlayerHiderId();
    // Prevention is always registered
    PlayerHider.registerHider(new PreventionHider(this));
    // Check if methods that require ProtocolLib can be used
    if (useProtocolLib && !selectedHiderType.equalsIgnoreCase("Prevention")) {
      PlayerHider.registerHider(new InterceptionHider(this));
      PlayerHider.registerHider(new HybridHider(this));
    }
  }

  private String getSelectedPlayerHiderId() {
    // A missing setting selects Hybrid.
    return settings
        .getString("InvisibilityMethod.PlayerHider", "Hybrid");
  }

  /**
   * Reads CompatibilityOptions.<SimpleName>Priority; for example PlayerJoinEvent reads
   * CompatibilityOptions.PlayerJoinEventPriority. valueOf is case-sensitive, so "HIGH" works but
   * "high" throws, which is logged and returns NORMAL.
   */
  private EventPriority getEventPriority(Class<? extends Event> eventClass) {
    try {
      // Get configured priority for the event class
      String eventClassName = eventClass.getSimpleName();
      String eventPriority = settings
          .getString("CompatibilityOptions." + eventClassName + "Priority");
      if (eventPriority == null) return EventPriority.NORMAL;
      return EventPriority.valueOf(eventPriority);
    } catch (Exception e) {
      logException(e);
      return EventPriority.NORMAL;
    }
  }

  private void registerEvents() {
    PluginManager pM = getServer().getPluginManager();
    // These use annotation-based registration. The four events below use registerEvent instead, so
    // each can take a configured priority, and each listener object also acts as its own
    // EventExecutor.
    pM.registerEvents(new GeneralEventHandler(this), this);
    pM.registerEvents(new PlayerBlockModifyEventHandler(this), this);
    pM.registerEvents(new PlayerInventoryModifyEventHandler(this), this);
    pM.registerEvents(new WorldChangeEvent(this), this);
    if (settings
        .getBoolean("InvisibilityFeatures.OpenPlayerInventoryOnRightClick")) {
      pM.registerEvents(new OpenInventoryListener(this), this);
    }
    // Pre-login and login listeners are kept in fields so other code can reach these exact
    // instances.
    pM.registerEvents(preLoginEvent = new PreLoginEvent(this), this);
    pM.registerEvents(loginEvent = new LoginEvent(this), this);
    JoinEvent joinListener = new JoinEvent(this);
    pM.registerEvent(PlayerJoinEvent.class, joinListener,
        getEventPriority(PlayerJoinEvent.class), joinListener, this, false);
    QuitEvent quitListener = new QuitEvent(this);
    pM.registerEvent(PlayerQuitEvent.class, quitListener,
        getEventPriority(PlayerQuitEvent.class), quitListener, this, false);
    ChatEvent chatListener = new ChatEvent(this);
    // The last argument is ignoreCancelled: join and quit pass false, while chat and command pass
    // true, so cancelled chat messages and commands are skipped.
    pM.registerEvent(AsyncPlayerChatEvent.class, chatListener,
        getEventPriority(AsyncPlayerChatEvent.class), chatListener, this,
        true);
    CommandEvent commandListener = new CommandEvent(this);
    pM.registerEvent(PlayerCommandPreprocessEvent.class, commandListener,
        getEventPriority(PlayerCommandPreprocessEvent.class),
        commandListener, this, true);
  }

  @Override
  public void log(Level level, String message) {
    getLogger().log(level, message);
  }

  @Override
  public void log(Level level, String message, Throwable throwable) {
    getLogger().log(level, message, throwable);
  }

  @Override
  public void scheduleAsync(Runnable runnable) {
    // A null runnable is rejected before anything is scheduled.
    Validation.checkNotNull(runnable);
    Bukkit.getScheduler().runTaskAsynchronously(this, runnable);
  }

  @Override
  public <T> Future<T> callSyncMethod(final Callable<T> callable) {
    // The Bukkit scheduler runs the callable on the main thread. Calling get() on the returned
    // Future from the main thread would wait on itself.
    return getServer().getScheduler().callSyncMethod(this, callable);
  }

  @Override
  public <T> Future<T> callAsyncMethod(Callable<T> callable) {
    // Uses the plugin's own pool, so it fails once onDisable has called shutdownNow, and before
    // onEnable has created the pool.
    return executorService.submit(callable);
  }

  @Override
  public void logException(Throwable ex) {
    ExceptionLogger.logException(ex, this);
  }

  @Override
  public SQLDatabase getDatabase() {
    return database;
  }

  @Override
  public boolean getConfigBoolean(String key) {
    // Missing keys read as false.
    return settings.getBoolean(key, false);
  }

  @Override
  public VanishStateMgr getVanishStateMgr() {
    return vanishStateMgr;
  }

  @Override
  public ThreadFactory getThreadFactory() {
    // The cast holds because newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which
    // extends ThreadPoolExecutor.
    return ((ThreadPoolExecutor) executorService).getThreadFactory();
  }

  public String replacePlaceholders(String message, Object... data) {
    return placeholderConverter.replacePlaceholders(message, data);
  }

  public String getMsg(String messageName, @Nullable CommandSender receiver) {
    String message = messages.getString("Messages." + messageName);
    // Check for group support
    if (messages.getString("Messages." + "PerGroup"
        + messageName) != null && receiver instanceof Player && getServer()
        .getPluginManager().getPlugin("Vault") != null) {
      Player p = (Player) receiver;
      RegisteredServiceProvider<Permission> rsp = getServer()
          .getServicesManager().getRegistration(Permission.class);
      Permission permission = rsp != null ? rsp.getProvider() : null;
      if (permission != null) {
        String playerGroup = permission.getPrimaryGroup(p);
        if (playerGroup != null) {
          message = messages.getString("Messages." + "PerGroup"
              + messageName + "." + playerGroup);
          if (message == null) message = messages.getString("Messages."
              + "PerGroup" + messageName + ".Default");
        }
      }
    }

    // Falls back to the messages file's default configuration, which may still return null.
    if (message == null)
      message = messagesFile.getDefaultConfig().getString("Messages."
          + messageName);
    return message;
  }

  public VanishPlayer getVanishPlayer(final Player p) {
    // On a miss a wrapper is created with pickups false and returned at once, while an async task
    // loads the real value. A caller reading pickups straight away may therefore still see false.
    for (VanishPlayer vp : vanishPlayers) {
      if (vp.getPlayer().equals(p)) return vp;
    }
    VanishPlayer vp = new VanishPlayer(p, this, false);
    vanishPlayers.add(vp);
    // Load pickup items asynchronously
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      try {
        vp.setItemPickUps(useMySQL ? SQLCmds.hasItemPickUpsEnabled(p.getUniqueId(), this)
            : PremiumVanish.this.playerData.getBoolean("PlayerData."
            + p.getUniqueId() + ".itemPickUps",
            PremiumVanish.this.settings.getBoolean(
                "InvisibilityFeatures.DefaultPickUpItemsOption")));
      } catch (DatabaseException e) {
        log(Level.WARNING, "Failed to query database in getVanishPlayer; please " +
            "check your database connection: " + e.getMessage());
      }
    });
    return vp;
  }

  public void createVanishPlayer(final Player p, boolean itemPickUps) {
    // Adds a new wrapper without checking for one already held for the player.
    VanishPlayer vp = new VanishPlayer(p, this, itemPickUps);
    vanishPlayers.add(vp);
  }

  public void removeVanishPlayer(VanishPlayer vp) {
    vanishPlayers.remove(vp);
  }

  public void sendAdvancedMessage(CommandSender receiver,
                                  String messageName,
                                  boolean allowFallback,
                                  boolean forceUnsupported,
                                  @Nullable Map<String, PlaceholderMgr.AdvancedPlaceholderConverter> customConverters,
                                  String messageForAdvancedConverters,
                                  Object... placeholderReplacers) {
    String message;
    boolean json = false;
    // A name with a space is treated as literal message text, while a name without one is looked
    // up as a key; "Vanish" is a key, but "You are hidden" is sent as written.
    if (!messageName.contains(" ")) {
      message = getMsg(messageName, receiver);
    } else {
      message = messageName;
    }
    // Check empty message
    if (message.equalsIgnoreCase("") || messageName.equalsIgnoreCase("")) {
      return;
    }
    // Numbered placeholders are replaced first, then %message% is filled with the
    // advanced-converter text when one is given.
    message = replacePlaceholders(message, placeholderReplacers);
    if (messageForAdvancedConverters != null)
      message = message.replace("%message%", messageForAdvancedConverters);
    // Check JSON
    if (message.startsWith("[JSON]")) {
      // Removes every "[JSON] " and then every "[JSON]", so the marker is dropped whether or not a
      // space follows it.
      message = message.replace("[JSON] ", "").replace("[JSON]", "");
      json = true;
    }
    // Check advanced converters
    if (!PlaceholderMgr.containsAnyAdvancedPlaceholder(message)) {
      sendMessage(receiver, json, message);
    } else {
      // Each custom converter replaces its advanced placeholder before the special check below
      // runs.
      if (customConverters != null) {
        for (String placeholder : customConverters.keySet()) {
          message = PlaceholderMgr.replaceAdvancedPlaceholder(message, placeholder,
              customConverters.get(placeholder));
        }
      }
      // A special message needs a Player receiver and a supported server version. A failed cast or
      // forceUnsupported takes the fallback: nothing is sent if allowFallback is false, otherwise
      // plain text with the special placeholder stripped. The JSON flag is not used on this path.
      if (PlaceholderMgr.containsThatAdvancedPlaceholder(message, "special")) {
        // Try sending message
        try {
          Player p = (Player) receiver;
          if (forceUnsupported)
            throw new VersionNotSupportedException();
          versionMgr.getSpigotUtils().sendSpecialMessage(p, message);
        } catch (ClassCastException | VersionNotSupportedException e) {
          if (!allowFallback) return;
          // Send plain String if not a Player or version not supported
          receiver.sendMessage(PlaceholderMgr.stripThatAdvancedPlaceholder(message, "special"));
        }
      } else {
        sendMessage(receiver, json, message);
      }
    }
  }

  private void sendMessage(CommandSender receiver, boolean json, String message) {
    if (json) {
      try {
        // Text that does not parse as component JSON only logs a warning, and the receiver gets
        // nothing.
        BaseComponent[] newMessage = ComponentSerializer.parse(message);
        receiver.spigot().sendMessage(newMessage);
      } catch (Exception e) {
        getLogger().warning("Invalid JSON message: " + message);
      }
    } else {
      receiver.sendMessage(message);
    }
  }

  public void sendMessage(CommandSender receiver,
                          String message, Object... placeholderReplacers) {
    // The plain form: fallback allowed, no forced fallback, no custom converters and no %message%
    // text.
    sendAdvancedMessage(receiver, message, true,
        false, null, null,
        placeholderReplacers);
  }

  public boolean canSee(Player viewer, Player player) {
    // Note the argument order: the hider is asked whether player is hidden from viewer.
    return !visibilityChanger.getHider().isHidden(player, viewer);
  }

  public boolean hasPermissionToVanish(CommandSender sender) {
    // In layered mode pv.use still grants access outright. Otherwise players take their level from
    // their wrapper, other senders have it computed, and the sender must also hold
    // pv.use.level<N>; for example level 3 checks pv.use.level3.
    if (settings.getBoolean("IndicationFeatures.LayeredPermissions"
        + ".LayeredSeeAndUsePermissions", false)) {
      if (sender.hasPermission("pv.use")) return true;
      int maxUsePermission;
      if (sender instanceof Player) {
        maxUsePermission = getVanishPlayer((Player) sender)
            .getUsePermissionLevel();
      } else {
        maxUsePermission = getLayeredPermissionLevel(sender, "use");
      }
      if (maxUsePermission <= 0) return false;
      return sender.hasPermission("pv.use.level" + maxUsePermission);
    } else {
      return sender.hasPermission("pv.use");
    }
  }

  public boolean hasPermissionToSee(Player viewer, Player vanished) {
    if (viewer == null)
      throw new IllegalArgumentException("viewer cannot be null");
    // Everyone can see themselves; the comparison is by reference.
    if (viewer == vanished) return true;
    if (settings.getBoolean("IndicationFeatures.LayeredPermissions"
        + ".LayeredSeeAndUsePermissions", false)) {
      VanishPlayer vpViewer = getVanishPlayer(viewer);
      VanishPlayer vpVanished = getVanishPlayer(vanished);
      // A see level of 0 never sees anyone. A vanished use level of 0 counts as 1, so see level 2
      // sees use levels 0, 1 and 2 but not 5.
      int maxSeePermission = vpViewer.getSeePermissionLevel();
      if (maxSeePermission == 0) return false;
      return maxSeePermission >= Math.max(1, vpVanished.getUsePermissionLevel());
    } else {
      // With EnableSeePermission off, no one except the player themselves passes this check,
      // whatever permissions they hold.
      if (!settings.getBoolean("IndicationFeatures.LayeredPermissions"
          + ".EnableSeePermission", true)) {
        return false;
      }
      return viewer.hasPermission("pv.see");
    }
  }

  public int getLayeredPermissionLevel(CommandSender sender, String layer) {
    // Returns 0 for the see layer when EnableSeePermission is off. Otherwise the result starts at
    // 1 if the sender holds pv.<layer>, and 0 if not.
    if (!settings.getBoolean("IndicationFeatures.LayeredPermissions"
        + ".EnableSeePermission", true) && layer.equalsIgnoreCase("see"))
      return 0;
    int maxLevel = settings
        .getInt("IndicationFeatures.LayeredPermissions.MaxLevel", 100);
    int levelResult = sender.hasPermission("pv." + layer) ? 1 : 0;
    // handle permission attachment
    if (sender.getEffectivePermissions().isEmpty() ||
        !settings.getBoolean("IndicationFeatures"
            + ".LayeredPermissions.AlternatePermissionChecking", false)) {
      // The default path checks every level from 1 to MaxLevel (default 100), and the highest one
      // held wins; holding level2 and level7 gives 7, while levels above MaxLevel are never seen.
      for (int i = 1; i <= maxLevel; i++) {
        if (sender.hasPermission("pv." + layer + ".level" + i)) {
          levelResult = i;
        }
      }
    } else {
      // The alternate path runs only when enabled and the sender has effective permissions.
      // Operators and a true "*" get MaxLevel.
      if (sender.isOp()) {
        return maxLevel;
      }
      for (PermissionAttachmentInfo perm : sender.getEffectivePermissions()) {
        if (!perm.getValue()) continue;
        if (perm.getPermission().toLowerCase(Locale.ENGLISH).equals("*")) {
          return maxLevel;
        } else if (perm.getPermission().toLowerCase(Locale.ENGLISH).startsWith("pv.")
            && perm.getPermission().toLowerCase(Locale.ENGLISH).startsWith("pv." + layer + ".level")) {
          int permissionLevel;
          try {
            // The numeric suffix is taken as the level, so pv.use.level12 gives 12. Suffixes that
            // do not parse are skipped, and on this path the level is not capped by MaxLevel.
            permissionLevel = Integer.parseInt(perm.getPermission()
                .replace("pv." + layer + ".level", ""));
          } catch (NumberFormatException e) {
            continue;
          }
          if (permissionLevel > levelResult) {
            levelResult = permissionLevel;
          }
        }
      }
    }
    return levelResult;
  }

  @Override
  public FileConfiguration getConfig() {
    // Returns the plugin's own settings rather than JavaPlugin's default config, so anything
    // calling getConfig reads the same settings.
    return settings;
  }

  private static void loadConfig0() {
    try {
      String result;
      // Sets one-second connect and read timeouts, then reads only the first line of the reply.
      URLConnection connection = new URL("https://api.spigotmc" +
          ".org/legacy/premium.php?user_id=USER_ID&resource_id=RESOURCE_ID" +
          "&nonce=NONCE").openConnection();
      connection.setConnectTimeout(1000);
      connection.setReadTimeout(1000);
      ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
      BufferedReader in = new BufferedReader(
          new InputStreamReader(connection.getInputStream()));
      result = in.readLine();
      // Only an exact "false" reply stops enabling. Any other reply, or any IOException including
      // a timeout, lets startup continue.
      if ("false".equals(result)) {
        throw new RuntimeException("Access to this plugin has" +
            " been disabled! Please contact the author!");
      }
    } catch (IOException ignored) {
      // Connection failures are ignored
    }
  }
}
