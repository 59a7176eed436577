/* Stand-in for the Bukkit API. */
package org.bukkit.configuration.file;
import java.io.*;
import java.nio.file.Files;
public abstract class FileConfiguration extends org.bukkit.configuration.ConfigurationSection {
    public abstract String saveToString();
    /**
     * Does not create missing parent folders, as Bukkit's save does.
     */
    public void save(File file) throws IOException { Files.writeString(file.toPath(), saveToString()); }
}
