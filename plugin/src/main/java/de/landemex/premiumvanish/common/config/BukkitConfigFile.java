/*
 * Wraps one Bukkit YAML file. The constructor reads the bundled resource into bytes, writes them
 * out when the file is missing, and loads both the bundled defaults and the file on disk, linking
 * them with setDefaults. save writes the live config back and only logs a failure.
 */
package de.landemex.premiumvanish.common.config;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file in the data folder, created from the bundled copy of the same name (or empty when
 * there is none). Keys missing in the file fall back to the bundled copy.
 */
public class BukkitConfigFile implements PluginFile<FileConfiguration> {

    private final PremiumVanish plugin;
    private final File file;
    private final FileConfiguration defaultConfig;
    private final FileConfiguration config;

    public BukkitConfigFile(PremiumVanish plugin, String name) throws IOException {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), name);
        // Creates the data folder, and any subfolder given in name, before the file can be
        // written.
        file.getParentFile().mkdirs();
        byte[] bundled;
        try (InputStream in = plugin.getResource(name)) {
            // The bytes are read once and reused for the first-run copy and for the defaults. A
            // missing resource gives an empty file and empty defaults.
            bundled = in == null ? new byte[0] : in.readAllBytes();
        }
        // An existing file is never overwritten, so edits on disk survive.
        if (!file.exists()) Files.write(file.toPath(), bundled);
        defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(new ByteArrayInputStream(bundled), StandardCharsets.UTF_8));
        config = YamlConfiguration.loadConfiguration(file);
        // Bukkit's getters on config now fall back to the bundled values for keys the file lacks.
        config.setDefaults(defaultConfig);
    }

    public FileConfiguration getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public FileConfiguration getConfig() {
        return config;
    }

    @Override
    public void save() {
        try {
            // A failed write is logged, not thrown, so callers cannot tell whether it succeeded.
            config.save(file);
        } catch (IOException e) {
            plugin.log(Level.WARNING, "Failed to save " + file.getName() + ": " + e.getMessage());
        }
    }
}
