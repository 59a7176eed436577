/*
 * Base for the Bukkit tests. Each test writes config.yml, and optionally messages.yml, into a
 * PremiumVanish folder under a JUnit temporary directory. It then starts a BukkitHost on that
 * directory and feeds it text command lines. Whatever host the test left in the field is stopped
 * after the test.
 */
package de.landemex.premiumvanish.bukkit;

import de.landemex.premiumvanish.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.BukkitHost;

/** Runs the plugin on the stand-in Bukkit host in a temporary folder and stops it after each test. */
abstract class BukkitHostTest {

    /**
     * YAML block that turns MySQL on with TestDatabase's settings. The port and password are
     * quoted so YAML reads them as strings.
     */
    static final String MYSQL = "MySQL:\n  Enable: true\n  Ip: " + TestDatabase.HOST + "\n  Port: '" + TestDatabase.PORT
            + "'\n  Database: " + TestDatabase.NAME + "\n  User: " + TestDatabase.USER + "\n  Password: '"
            + TestDatabase.PASSWORD + "'\n";
    @TempDir
    Path dir;
    BukkitHost host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** Starts a host on dir with these config.yml and (optional) messages.yml. */
    static BukkitHost start(Path dir, String config, String messages, String... args) throws Exception {
        Path data = Files.createDirectories(dir.resolve("PremiumVanish"));
        Files.writeString(data.resolve("config.yml"), config);
        if (messages != null) Files.writeString(data.resolve("messages.yml"), messages);
        // --dir always comes first, followed by the caller's extra arguments such as --plugins or
        // --version.
        BukkitHost host = new BukkitHost(Stream.concat(Stream.of("--dir", dir.toString()), Stream.of(args))
                .toArray(String[]::new));
        host.start();
        return host;
    }

    static String run(BukkitHost host, String... lines) {
        StringBuilder out = new StringBuilder();
        // Concatenates the output of each line, so callers check for substrings across all of
        // them.
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }
}
