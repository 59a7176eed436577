/*
 * Velocity plugin entry point. On proxy start it loads the YAML config, creates the
 * database-backed vanish state manager and connects to SQL. It then starts count support, the 1.5
 * s sync task, the event listener and, optionally, replacement list and server commands, and last
 * registers itself with the API class. Each step relies on the ones before, and a failed config
 * load or database connection stops initialization with later fields left null. It also maps
 * java.util.logging levels to SLF4J and decides whether one player may see a vanished one, using
 * either a single permission or cached layered levels.
 */
package de.landemex.premiumvanish.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.landemex.api.vanish.VelocityVanishAPI;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;
import de.landemex.premiumvanish.common.PremiumVanishPlugin;
import de.landemex.premiumvanish.common.database.DatabaseException;
import de.landemex.premiumvanish.common.database.SQLCmds;
import de.landemex.premiumvanish.common.database.SQLDatabase;
import de.landemex.premiumvanish.common.visibility.DatabaseVanishStateMgr;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;
import de.landemex.premiumvanish.velocity.commands.ListCommand;
import de.landemex.premiumvanish.velocity.commands.ServerCommand;
import de.landemex.premiumvanish.velocity.utils.ExceptionLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class PremiumVanishVelocity implements PremiumVanishPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path pluginFolder;
    private CommentedConfigurationNode config;
    private VanishStateMgr vanishStateMgr;
    private SQLDatabase database;
    private PlayerCountPlaceholderSupport playerCountPlaceholderSupport;
    /**
     * Cached layered levels per player, filled lazily by hasPermissionToSee and cleared on
     * disconnect by EventListener; a level computed once is reused until the player leaves.
     */
    public Map<UUID, Integer> playerVanishUseLevelMap = new HashMap<>();
    public Map<UUID, Integer> playerVanishSeeLevelMap = new HashMap<>();

    /**
     * Velocity injects the proxy, its SLF4J logger and the data directory; nothing else runs until
     * proxy initialization.
     */
    @Inject
    public PremiumVanishVelocity(ProxyServer server,
                                 Logger logger,
                                 @DataDirectory Path pluginFolder) {
        this.server = server;
        this.logger = logger;
        this.pluginFolder = pluginFolder;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Returning here leaves the state manager, database and listeners unset.
        if (!loadConfigFile()) return;
        vanishStateMgr = new DatabaseVanishStateMgr(this);
        if (!prepareDatabase()) return;
        playerCountPlaceholderSupport = new PlayerCountPlaceholderSupport(this);
        // 1500 ms serves as both the start delay and the interval of the sync task.
        new DatabaseVanishStateSync(this, 1500).start();
        server.getEventManager().register(this, new EventListener(this));
        if (config.node("Configuration", "Features", "ReplaceVelocityCommands").getBoolean(true)) {
            new ListCommand(this).register();
            new ServerCommand(this).register();
        }
        VelocityVanishAPI.setPlugin(this);
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public void log(Level level, String message) {
        try {
            // SLF4J has no SEVERE or WARNING, so those names become ERROR and WARN while INFO
            // passes through. Names with no SLF4J match, such as FINE or CONFIG, make valueOf
            // throw and fall into the catch.
            logger.atLevel(org.slf4j.event.Level.valueOf(level.getName()
                    .replace("SEVERE", "ERROR").replace("WARNING", "WARN")))
                    .log(message);
        } catch (Exception ex) {
            // Fall back to standard error
            ex.printStackTrace();
            System.err.println(message);
        }
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        try {
            logger.atLevel(org.slf4j.event.Level.valueOf(level.getName()
                            .replace("SEVERE", "ERROR")
                            .replace("WARNING", "WARN")))
                    .log(message, throwable);
        } catch (Exception ex) {
            // Fall back to standard error
            ex.printStackTrace();
            System.err.println(message);
            // On this path the message and the original throwable both go to standard error, after
            // the trace of the mapping failure.
            throwable.printStackTrace();
        }
    }

    @Override
    public void scheduleAsync(Runnable runnable) {
        // No delay or repeat is set, so the task runs once on Velocity's scheduler threads as soon
        // as possible.
        server.getScheduler().buildTask(this, runnable).schedule();
    }

    @Override
    public void logException(Throwable throwable) {
        ExceptionLogger.logException(throwable, this);
    }

    @Override
    public SQLDatabase getDatabase() {
        return database;
    }

    public PlayerCountPlaceholderSupport getPlayerCountPlaceholderSupport() {
        return playerCountPlaceholderSupport;
    }

    @Override
    public boolean getConfigBoolean(String key) {
        try {
            // The dotted key is split into a node path, e.g. "Special.NoPlayerCountPluginMessages"
            // becomes node("Special", "NoPlayerCountPluginMessages"). Pattern.quote is needed
            // because a bare dot in split's regex matches any character. A missing node yields
            // false.
            return config.node((Object[]) key.split(Pattern.quote("."))).getBoolean(false);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public CommentedConfigurationNode getConfig() {
        return config;
    }

    @Override
    public VanishStateMgr getVanishStateMgr() {
        return vanishStateMgr;
    }

    @Override
    public @Nullable ThreadFactory getThreadFactory() {
        return null;
    }

    public ProxyServer getServer() {
        return server;
    }

    private boolean loadConfigFile() {
        // A failed directory creation is only logged, and the steps below still run.
        if (!Files.exists(pluginFolder)) {
            try {
                Files.createDirectory(pluginFolder);
            } catch (IOException e) {
                logException(e);
            }
        }
        Path configFile = pluginFolder.resolve("velocity-config.yml");
        // The bundled default is copied only when no file exists, so an edited config is never
        // overwritten.
        if (!Files.exists(configFile)) {
            try (InputStream resource = getClass().getClassLoader()
                    .getResourceAsStream("velocity-config.yml")) {
                // getResourceAsStream gives null when the jar lacks the resource;
                // try-with-resources accepts a null resource.
                if (resource != null) {
                    Files.copy(resource, configFile);
                } else {
                    logger.error("Cannot find resource velocity-config.yml");
                }
            } catch (IOException e) {
                logException(e);
            }
        }
        YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                .path(configFile).build();
        try {
            config = loader.load();
        } catch (IOException ex) {
            logException(ex);
            // Only a load failure stops initialization; directory and copy errors above are logged
            // but not fatal.
            return false;
        }
        return true;
    }

    private boolean prepareDatabase() {
        // Missing keys default to empty strings.
        String ip = config.node("Configuration", "Database", "Ip").getString("");
        String port = config.node("Configuration", "Database", "Port").getString("");
        String database = config.node("Configuration", "Database", "Database").getString("");
        String user = config.node("Configuration", "Database", "User").getString("");
        String pw = config.node("Configuration", "Database", "Password").getString("");
        String customUrl = config.node("Configuration", "Database", "CustomURI").getString("");
        // The pool is used unless BasicDatabaseConnector is true.
        boolean isPool = !config.node("Configuration", "Database", "BasicDatabaseConnector").getBoolean(false);
        // A host or a custom URI is each enough on its own; with both empty the config counts as
        // unedited and startup stops.
        if (ip.isEmpty() && customUrl.isEmpty()) {
            logger.warn("PremiumVanish has not been configured yet, please do so in the newly generated velocity-config.yml");
            return false;
        }
        try {
            this.database = new SQLDatabase(ip, port, database, user, pw,
                    this, isPool, 5, customUrl);
        } catch (DatabaseException e) {
            logger.error("Failed to connect to the database. " +
                    "Are your settings in the velocity-config.yml file correct? " +
                    "Does the database have a firewall? " +
                    "Does the MySQL-User have enough permissions? " +
                    "Message: " + e.getMessage());
            return false;
        }
        SQLCmds.prepareTables(null, this);
        return true;
    }

    public int getLayeredPermissionLevel(Player sender, String permissionNode) {
        if (sender == null) {
            throw new IllegalArgumentException("sender cannot be null");
        }
        if (permissionNode == null) {
            throw new IllegalArgumentException("permission cannot be null");
        }
        int highestFound = 0;
        // Levels above the configured maximum (default 100) are never checked.
        int maxLevel = config.node("Configuration", "Features", "LayeredPermissionsMaxLevel").getInt(100);
        // The bare pv.<node> permission counts as level 1, then the ascending loop keeps the
        // largest granted level. Example: pv.use plus pv.use.level3 and pv.use.level7 gives 7; no
        // matching permission gives 0.
        if (sender.hasPermission("pv."+permissionNode)) {
            highestFound = 1;
        }
        for (int i = 1; i <= maxLevel; i++) {
            if (sender.hasPermission("pv."+permissionNode+".level"+i)) {
                highestFound = i;
            }
        }
        return highestFound;
    }

    public boolean hasPermissionToSee(Player onlinePlayer, Player vanishedPlayer) {
        if (onlinePlayer == null) {
            throw new IllegalArgumentException("viewer cannot be null");
        }
        if (vanishedPlayer == null) {
            throw new IllegalArgumentException("viewed cannot be null");
        }
        // Compared by reference: a player can always see themselves.
        if (onlinePlayer == vanishedPlayer) {
            return true;
        }
        if (config.node("Configuration", "Features", "LayeredSeeAndUsePermissions").getBoolean(false)) {
            int seeLevel = playerVanishSeeLevelMap.computeIfAbsent(onlinePlayer.getUniqueId(),
                    uuid -> getLayeredPermissionLevel(onlinePlayer, "see"));
            // A viewer at level 0 is refused before the vanished player's use level is looked up,
            // so that level is not cached on this path.
            if (seeLevel == 0) return false;
            int useLevel = playerVanishUseLevelMap.computeIfAbsent(vanishedPlayer.getUniqueId(),
                    uuid -> getLayeredPermissionLevel(vanishedPlayer, "use"));
            // Equal levels are enough: see level 3 shows players with use levels 0 to 3 but hides
            // use level 4.
            return seeLevel >= useLevel;
        } else {
            return onlinePlayer.hasPermission("pv.see");
        }
    }

    public boolean canSee(Player onlinePlayer, Player vanishedPlayer) {
        if (onlinePlayer == null) {
            throw new IllegalArgumentException("viewer cannot be null");
        }
        if (vanishedPlayer == null) {
            throw new IllegalArgumentException("viewed cannot be null");
        }
        // Players not marked online vanished are visible to everyone, so permissions matter only
        // for vanished targets.
        if (!getVanishStateMgr().isOnlineVanished(vanishedPlayer.getUniqueId())) {
            return true;
        }
        return hasPermissionToSee(onlinePlayer, vanishedPlayer);
    }
}
