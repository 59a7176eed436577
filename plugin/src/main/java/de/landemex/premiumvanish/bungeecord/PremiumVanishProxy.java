/*
 * Runs the plugin on a BungeeCord proxy. onEnable loads bungee-config.yml and the
 * CustomCommandMessages replies, then creates the database-backed vanish state manager and opens
 * the SQL database. Only after that does it register the plugin-message manager, the event
 * listener and the network vanish command. Network vanish flags are read and written through
 * SQLCmds against that database. vanishStateMgr holds which proxy players are vanished, and
 * getServerPlayerCountWithoutVanishedMap prunes departed players from it before counting. Layered
 * see and use levels are cached per UUID in two concurrent maps that hasPermissionToSee fills on
 * demand.
 */
package de.landemex.premiumvanish.bungeecord;

import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.SQLCmds;
import de.landemex.premiumvanish.common.database.SQLDatabase;
import de.landemex.premiumvanish.common.visibility.DatabaseVanishStateMgr;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

/**
 * Main class on a BungeeCord proxy: loads bungee-config.yml, connects the shared database and
 * registers the listeners and the network vanish command.
 */
public class PremiumVanishProxy extends Plugin implements PremiumVanishPlugin {

    /**
     * Set by loadConfig and read without null checks by databaseSetting,
     * getLayeredPermissionLevel, hasPermissionToSee and getConfigBoolean, so those expect
     * loadConfig to have succeeded.
     */
    public Configuration config;
    /** Replies by lower-cased command key; config paths split at dots and miss keys like "/tp <...>". */
    public final Map<String, String> customCommandMessages = new HashMap<>();
    /**
     * Its SQLCmds calls go through getDatabase, so they throw DatabaseException("No database")
     * until prepareDatabase has set database.
     */
    public DatabaseVanishStateMgr vanishStateMgr;
    public BungeePluginMessageMgr pluginMessageMgr;
    /**
     * Level caches: see levels keyed by viewer here, use levels keyed by vanished player below.
     * Both are filled lazily by hasPermissionToSee, and an entry stays until something outside
     * this class removes it.
     */
    public final Map<UUID, Integer> playerVanishSeeLevelMap = new ConcurrentHashMap<>();
    public final Map<UUID, Integer> playerVanishUseLevelMap = new ConcurrentHashMap<>();
    /**
     * Null until prepareDatabase connects; onDisable checks for that before closing.
     */
    private SQLDatabase database;

    public PremiumVanishProxy() {
    }

    /**
     * Bungee's initialization constructor for a plugin its PluginClassloader did not load, as on a
     * stand-in proxy with the plugin on the classpath.
     */
    protected PremiumVanishProxy(ProxyServer proxy, PluginDescription description) {
        super(proxy, description);
    }

    @Override
    public void onEnable() {
        // As on Velocity: without config or database nothing is registered.
        if (!loadConfig()) return;
        // Created before the database step, so it exists even when prepareDatabase returns false.
        vanishStateMgr = new DatabaseVanishStateMgr(this);
        // Everything registered below needs the database, so an early return here leaves the proxy
        // with no listener or command from this plugin.
        if (!prepareDatabase()) return;
        pluginMessageMgr = new BungeePluginMessageMgr(this);
        getProxy().getPluginManager().registerListener(this, pluginMessageMgr);
        getProxy().getPluginManager().registerListener(this, new BungeeEventListener(this));
        getProxy().getPluginManager().registerCommand(this, new NetworkVanishCommand(this));
    }

    @Override
    public void onDisable() {
        // database is still null when onEnable stopped at the config or connection step.
        if (database != null) database.close();
    }

    /**
     * Copies the bundled file into the data folder on first run, then reads it twice: Bungee's
     * YamlConfiguration fills config, and SnakeYAML fills customCommandMessages. Any IOException
     * is logged and gives false.
     */
    private boolean loadConfig() {
        File file = new File(getDataFolder(), "bungee-config.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                try (InputStream resource = getResourceAsStream("bungee-config.yml")) {
                    Files.copy(resource, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                // Walks Configuration, then Features, then CustomCommandMessages one level at a
                // time. A missing or non-map level makes section null, and null stays null for the
                // remaining keys. For example, if Features is a plain string, section ends null
                // and the reply map stays empty.
                Object section = new Yaml().load(reader);
                for (String key : List.of("Configuration", "Features", "CustomCommandMessages"))
                    section = section instanceof Map ? ((Map<?, ?>) section).get(key) : null;
                // Keys are lower-cased with Locale.ENGLISH so the result does not depend on the
                // system locale. Replies go through String.valueOf, so a YAML null reply is stored
                // as the text "null".
                if (section instanceof Map) ((Map<?, ?>) section).forEach((key, reply) ->
                        customCommandMessages.put(key.toString().toLowerCase(Locale.ENGLISH), String.valueOf(reply)));
            }
            return true;
        } catch (IOException e) {
            logException(e);
            return false;
        }
    }

    /**
     * Missing keys give "" and numbers give their text, e.g. Port 3306 becomes "3306".
     */
    private String databaseSetting(String key) {
        return String.valueOf(config.get("Configuration.Database." + key, ""));
    }

    /**
     * Needs Ip or CustomURI; with both empty it only warns and returns false. SQLDatabase receives
     * the negation of BasicDatabaseConnector. Table creation is started asynchronously without an
     * exception handler, so this returns true before the table exists.
     */
    private boolean prepareDatabase() {
        String ip = databaseSetting("Ip");
        String customUrl = databaseSetting("CustomURI");
        if (ip.isEmpty() && customUrl.isEmpty()) {
            getLogger().warning("PremiumVanish has not been configured yet, please do so in the newly generated bungee-config.yml");
            return false;
        }
        try {
            database = new SQLDatabase(ip, databaseSetting("Port"), databaseSetting("Database"),
                    databaseSetting("User"), databaseSetting("Password"), this,
                    !config.getBoolean("Configuration.Database.BasicDatabaseConnector"), 5, customUrl);
        } catch (DatabaseException e) {
            getLogger().severe("Failed to connect to the database. Are your settings in the bungee-config.yml file correct? Message: " + e.getMessage());
            return false;
        }
        SQLCmds.prepareTables(null, this);
        return true;
    }

    /**
     * Blocking query on the calling thread; throws DatabaseException when there is no database or
     * the query fails.
     */
    public boolean hasNetworkVanish(UUID uuid) {
        return SQLCmds.hasNetworkVanish(uuid, this);
    }

    /**
     * Creates the row if missing; the name is passed as null, so a stored name is kept.
     */
    public void setNetworkVanish(UUID uuid, boolean networkVanish) {
        SQLCmds.setNetworkVanish(uuid, networkVanish, this);
    }

    /**
     * Lower-cased server names plus a null key for the whole proxy, each counting the connected
     * players that are not vanished. Vanished players no longer on the proxy are cleared.
     */
    public Map<String, Integer> getServerPlayerCountWithoutVanishedMap() {
        // Before counting, removes each vanished UUID whose player getPlayer no longer finds on
        // the proxy. It loops over a copy of the current set.
        Map<String, Integer> map = new HashMap<>();
        for (UUID uuid : new HashSet<>(vanishStateMgr.getOnlineVanishedPlayers()))
            if (getProxy().getPlayer(uuid) == null) vanishStateMgr.setOnlineVanishedState(uuid, false);
        for (ServerInfo info : getProxy().getServers().values())
            map.put(info.getName().toLowerCase(Locale.ENGLISH), countConnectedVisible(info.getPlayers()));
        // The null key, which HashMap accepts, holds the proxy-wide count. Example: 3 connected
        // players, 1 vanished, gives null → 2.
        map.put(null, countConnectedVisible(getProxy().getPlayers()));
        return map;
    }

    private int countConnectedVisible(Collection<ProxiedPlayer> players) {
        int count = 0;
        for (ProxiedPlayer p : players)
            if (p.isConnected() && !vanishStateMgr.isOnlineVanished(p.getUniqueId())) count++;
        return count;
    }

    /**
     * 0 without permission, 1 for pv.<node>, else the highest i up to LayeredPermissionsMaxLevel
     * with pv.<node>.level<i>.
     */
    public int getLayeredPermissionLevel(CommandSender sender, String permissionNode) {
        // Starts at 1 for the plain node; the loop then sets highestFound to each level node it
        // finds, so the last match wins. Example: pv.use plus pv.use.level3 and pv.use.level10
        // gives 10; pv.use alone gives 1.
        int highestFound = sender.hasPermission("pv." + permissionNode) ? 1 : 0;
        // Default 100. A call makes up to maxLevel + 1 permission checks, and hasPermissionToSee
        // stores the result per UUID so this runs once per player and node.
        int maxLevel = config.getInt("Configuration.Features.LayeredPermissionsMaxLevel", 100);
        for (int i = 1; i <= maxLevel; i++) {
            if (sender.hasPermission("pv." + permissionNode + ".level" + i)) highestFound = i;
        }
        return highestFound;
    }

    public boolean hasPermissionToSee(ProxiedPlayer onlinePlayer, ProxiedPlayer vanishedPlayer) {
        // With layering off only pv.see counts, and the vanished player's level plays no part.
        if (!config.getBoolean("Configuration.Features.LayeredSeeAndUsePermissions"))
            return onlinePlayer.hasPermission("pv.see");
        int seeLevel = playerVanishSeeLevelMap.computeIfAbsent(onlinePlayer.getUniqueId(),
                uuid -> getLayeredPermissionLevel(onlinePlayer, "see"));
        // The viewer needs a see level above 0 that reaches the vanished player's use level.
        // Examples: see 5 and use 3 gives true, see 2 and use 3 gives false, and see 0 gives false
        // whatever the use level.
        return seeLevel != 0 && seeLevel >= playerVanishUseLevelMap.computeIfAbsent(
                vanishedPlayer.getUniqueId(), uuid -> getLayeredPermissionLevel(vanishedPlayer, "use"));
    }

    @Override
    public boolean getConfigBoolean(String key) {
        return config.getBoolean(key);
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
    public void logException(Throwable throwable) {
        // Uses the three-argument log, so the throwable's stack trace is logged with the message.
        log(Level.WARNING, "Unknown exception occurred! Please report this issue.", throwable);
    }

    @Override
    public void scheduleAsync(Runnable runnable) {
        // The task runs on Bungee's scheduler and is registered under this plugin.
        getProxy().getScheduler().runAsync(this, runnable);
    }

    @Override
    public SQLDatabase getDatabase() {
        return database;
    }

    @Override
    public VanishStateMgr getVanishStateMgr() {
        return vanishStateMgr;
    }

    @Override
    public ThreadFactory getThreadFactory() {
        // Returns null, which the @Nullable on the interface allows.
        return null;
    }
}
