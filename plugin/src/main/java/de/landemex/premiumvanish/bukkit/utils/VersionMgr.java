/*
 * Detects the running server's version from the CraftBukkit package name and hands out helper
 * objects matched to that version. The constructor derives version, then probes both helper
 * getters once. Each getter returns a cached instance, builds one on first use, or throws
 * VersionNotSupportedException. The constructor turns that throw into a false supported flag, so
 * later calls fail at once. The other methods answer version questions by substring tests on
 * version, and is_1_19_3_OrHigher also checks the ProtocolLib build number; compareVersions orders
 * dotted numeric strings.
 */
package de.landemex.premiumvanish.bukkit.utils;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.SpigotUtils;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.SpigotUtils_vSpigot;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_Paper;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_10_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_11_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_12_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_13_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_13_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_14_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_15_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_16_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_16_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_16_R3;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_17_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_18_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_18_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_19_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_19_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_19_R3;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_20_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_20_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_20_R3;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_8_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_8_R2;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_8_R3;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_9_R1;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils_v1_9_R2;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class VersionMgr {

    private final PremiumVanish plugin;
    /**
     * Package token of the server class, such as "v1_19_R2"; every version test below reads only
     * this string.
     */
    public final String version;

    /**
     * Once false, getSpigotUtils throws at once and never retries loading. The field is public and
     * mutable, so code outside this class can also change it.
     */
    public boolean spigotUtilsSupported;
    /**
     * Filled lazily by getSpigotUtils and reused afterwards; it stays null until the first
     * successful call.
     */
    private SpigotUtils spigotUtils;

    /**
     * Once false, getVersionSpecificUtils throws at once, the same way the Spigot flag works.
     */
    public boolean versionSpecificUtilsSupported;
    /**
     * Filled by the first successful getVersionSpecificUtils call and returned on every later
     * call.
     */
    private VersionSpecificUtils versionSpecificUtils;

    /**
     * Creates a new VersionMgr instance
     *
     * @param plugin The main class
     */
    public VersionMgr(PremiumVanish plugin) {
        // Both flags must start true because each getter throws as soon as its flag is false;
        // without this, the probes below would always report unsupported.
        spigotUtilsSupported = true;
        versionSpecificUtilsSupported = true;
        this.plugin = plugin;
        // Example: a server class in org.bukkit.craftbukkit.v1_19_R2 splits into org, bukkit,
        // craftbukkit and v1_19_R2, so index 3 is "v1_19_R2". A package with fewer than four
        // segments throws ArrayIndexOutOfBoundsException here, out of the constructor.
        version = plugin.getServer().getClass().getPackage().getName().replace(".", ",")
                .split(",")[3];
        // check if class "SpigotUtils" supports the server version
        try {
            // A successful probe also fills the cache, so later getSpigotUtils calls return this
            // same instance.
            getSpigotUtils();
            spigotUtilsSupported = true;
        } catch (VersionNotSupportedException ex) {
            spigotUtilsSupported = false;
        }
        // check if class "VersionSpecificUtils" supports the server version
        try {
            // The result of this probe is cached the same way; a failed probe leaves the field
            // null.
            getVersionSpecificUtils();
            versionSpecificUtilsSupported = true;
        } catch (VersionNotSupportedException ex) {
            versionSpecificUtilsSupported = false;
        }
    }

    /**
     * Compares dot-separated numeric versions part by part and treats missing parts as 0. Example:
     * "1.19.3" against "1.19" matches on 1 and 19, then compares 3 with 0 and returns a positive
     * value. "1.19" against "1.19.0" returns 0. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String versionA, String versionB) {
        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");
        int maxLength = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < maxLength; i++) {
            Integer partA = (i < partsA.length ? Integer.parseInt(partsA[i]) : 0);
            Integer partB = (i < partsB.length ? Integer.parseInt(partsB[i]) : 0);
            int comparison = partA.compareTo(partB);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Returns a fixed string; nothing here derives it from the server.
     */
    public String getPluginVersion() {
        return "1061016";
    }

    /**
     * Lombok's SneakyThrows lets the exceptions below leave the method without a throws clause.
     */
    @SneakyThrows
    public SpigotUtils getSpigotUtils() {
        if (!spigotUtilsSupported) {
            throw new VersionNotSupportedException();
        }
        if (spigotUtils != null) {
            return spigotUtils;
        }
        // Loading the BungeeCord chat class by name tests whether the server ships that API. If
        // the class is absent, these helpers count as unsupported.
        try {
            Class.forName("net.md_5.bungee.api.chat.ComponentBuilder");
        } catch (ClassNotFoundException ex) {
            throw new VersionNotSupportedException();
        }
        spigotUtils = new SpigotUtils_vSpigot(plugin);
        return spigotUtils;
    }

    @SneakyThrows
    public VersionSpecificUtils getVersionSpecificUtils() {
        if (!versionSpecificUtilsSupported) {
            throw new VersionNotSupportedException();
        }
        if (versionSpecificUtils != null) {
            return versionSpecificUtils;
        }
        // Only exact, case-insensitive matches are accepted. A package not listed here gets the
        // Paper helpers on a server with Paper's getTPS; otherwise it throws, and the constructor
        // then marks these helpers unsupported.
        if (version.equalsIgnoreCase("v1_20_R3")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_20_R3();
        } else if (version.equalsIgnoreCase("v1_20_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_20_R2();
        } else if (version.equalsIgnoreCase("v1_20_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_20_R1();
        } else if (version.equalsIgnoreCase("v1_19_R3")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_19_R3();
        } else if (version.equalsIgnoreCase("v1_19_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_19_R2();
        } else if (version.equalsIgnoreCase("v1_19_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_19_R1();
        } else if (version.equalsIgnoreCase("v1_18_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_18_R2();
        } else if (version.equalsIgnoreCase("v1_18_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_18_R1();
        } else if (version.equalsIgnoreCase("v1_17_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_17_R1();
        } else if (version.equalsIgnoreCase("v1_16_R3")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_16_R3();
        } else if (version.equalsIgnoreCase("v1_16_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_16_R2();
        } else if (version.equalsIgnoreCase("v1_16_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_16_R1();
        } else if (version.equalsIgnoreCase("v1_15_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_15_R1();
        } else if (version.equalsIgnoreCase("v1_14_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_14_R1();
        } else if (version.equalsIgnoreCase("v1_13_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_13_R2();
        } else if (version.equalsIgnoreCase("v1_13_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_13_R1();
        } else if (version.equalsIgnoreCase("v1_12_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_12_R1();
        } else if (version.equalsIgnoreCase("v1_11_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_11_R1();
        } else if (version.equalsIgnoreCase("v1_10_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_10_R1();
        } else if (version.equalsIgnoreCase("v1_9_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_9_R1();
        } else if (version.equalsIgnoreCase("v1_9_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_9_R2();
        } else if (version.equalsIgnoreCase("v1_8_R1")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_8_R1();
        } else if (version.equalsIgnoreCase("v1_8_R2")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_8_R2();
        } else if (version.equalsIgnoreCase("v1_8_R3")) {
            versionSpecificUtils = new VersionSpecificUtils_v1_8_R3();
        } else {
            // NoSuchMethodError is raised at run time when the server interface has no getTPS, and
            // this branch then reports the version as unsupported.
            try {
                plugin.getServer().getTPS();
            } catch (NoSuchMethodError ex) {
                throw new VersionNotSupportedException();
            }
            versionSpecificUtils = new VersionSpecificUtils_Paper();
        }
        return versionSpecificUtils;
    }

    /**
     * The trailing "_R" keeps numbers apart. isOneDotX(1) looks for "v1_1_R", which "v1_19_R2"
     * does not contain, while isOneDotX(19) matches it.
     */
    public boolean isOneDotX(int x) {
        return version.contains("v1_" + x + "_R");
    }

    /**
     * Example: on "v1_19_R2", isOneDotXOrHigher(17) fails for 17 and 18 and returns true at 19. On
     * "v1_16_R3" every test fails and it returns false. For x of 100 or more the loop never runs,
     * and only the "v2_" test decides.
     */
    public boolean isOneDotXOrHigher(int x) {
        // Tests 1.x up to 1.99; a "v2_" package counts as higher.
        for (int i = x; i < 100; i++) {
            if (version.contains("v1_" + i + "_R")) {
                return true;
            }
        }
        return version.contains("v2_");
    }

    /**
     * Any 1.20-or-later package passes on its own. A 1.19 package passes only as v1_19_R2 or
     * v1_19_R3, and then only if the ProtocolLib check holds. Example: "v1_19_R1" is false, and
     * "v1_20_R1" is true whatever ProtocolLib is installed.
     */
    public boolean is_1_19_3_OrHigher() {
        return isOneDotXOrHigher(20)
                || (isOneDotX(19) && (version.equalsIgnoreCase("v1_19_R2") || version.equalsIgnoreCase("v1_19_R3"))
                && isProtocolLibBuildXOrHigher(607)); // also requires ProtocolLib build 607 or higher
    }

    /**
     * Returns true when ProtocolLib is not installed or its version string cannot be read as a
     * build number. So only a readable build below x gives false.
     */
    public boolean isProtocolLibBuildXOrHigher(int x) {
        Plugin protocolLib = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        if (protocolLib == null) {
            return true;
        }
        try {
            String version = protocolLib.getDescription().getVersion();
            // Takes the last three characters as the build: a version ending in "612" gives 612,
            // which passes for x = 607. A version shorter than three characters, or one ending in
            // non-digits, throws and lands in the catch below. The local version hides the field
            // of the same name.
            int build = Integer.parseInt(version.substring(version.length() - 3));
            return build >= x;
        } catch (Exception ex) {
            return true;
        }
    }
}
