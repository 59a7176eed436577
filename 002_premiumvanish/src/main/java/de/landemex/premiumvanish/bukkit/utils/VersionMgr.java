/*
 * Works out the server's internal package version and chooses the matching helper objects,
 * recording for each helper whether this server supports it. The constructor derives the version
 * string and then calls both getters once. Each getter builds and caches its helper on first
 * success, or throws VersionNotSupportedException. The constructor turns that exception into the
 * two supported flags, so later getter calls on an unsupported server throw at once. The remaining
 * methods compare dotted version strings, test the package version against a minor release number,
 * and check the installed ProtocolLib build.
 */
package de.landemex.premiumvanish.bukkit.utils;

import de.landemex.premiumvanish.bukkit.PremiumVanish;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.SpigotUtils;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.SpigotUtils_vSpigot;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionNotSupportedException;
import de.landemex.premiumvanish.bukkit.utils.versionspecific.VersionSpecificUtils;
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
   * Fourth dot-separated segment of the server class's package name, for example "v1_12_R1" from
   * org.bukkit.craftbukkit.v1_12_R1; every version check in this class matches against it.
   */
  public final String version;
  /**
   * Both flags start true so that the constructor's first getter calls actually probe; once a
   * probe fails, the flag stays false and the getter throws without probing again.
   */
  public boolean spigotUtilsSupported = true,
    versionSpecificUtilsSupported = true;
  private SpigotUtils spigotUtils;
  private VersionSpecificUtils versionSpecificUtils;
  
  public VersionMgr(PremiumVanish plugin) {
    this.plugin = plugin;
    String pathPackage = plugin.getServer().getClass().getPackage().getName();
    // Dots become commas before splitting because String.split takes a regex, in which a bare dot
    // matches any character; a package with fewer than four segments makes this throw
    // ArrayIndexOutOfBoundsException.
    this.version = pathPackage.replace(".", ",").split(",")[3];
    // The getters throw VersionNotSupportedException sneakily, so it is matched by type here
    try {
      getSpigotUtils();
      spigotUtilsSupported = true;
    } catch (Exception e) {
      if (!(e instanceof VersionNotSupportedException))
        throw e;
      spigotUtilsSupported = false;
    }
    try {
      getVersionSpecificUtils();
      versionSpecificUtilsSupported = true;
    } catch (Exception e) {
      if (!(e instanceof VersionNotSupportedException))
        throw e;
      versionSpecificUtilsSupported = false;
    }
  }
  
  /**
   * Compares numerically part by part and treats missing parts as 0, so "1.10" vs "1.9.2" returns
   * a positive value at the second part, and "1.2" vs "1.2.0" returns 0; a non-numeric part throws
   * NumberFormatException.
   */
  public int compareVersions(String version1, String version2) {
    String[] v1 = version1.split("\\.");
    String[] v2 = version2.split("\\.");
    int length = Math.max(v1.length, v2.length);
    for (int i = 0; i < length; i++) {
      Integer v1Part = i < v1.length ? Integer.parseInt(v1[i]) : 0;
      Integer v2Part = i < v2.length ? Integer.parseInt(v2[i]) : 0;
      int compare = v1Part.compareTo(v2Part);
      if (compare != 0)
        return compare;
    }
    return 0;
  }

  public String getPluginVersion() {
    return "%%__USER__%%";
  }

  /**
   * The BungeeCord ComponentBuilder class is loaded only as a probe: if it is absent, the Spigot
   * helper cannot work, so VersionNotSupportedException is thrown instead of creating it.
   */
  @SneakyThrows
  public SpigotUtils getSpigotUtils() {
    if (!spigotUtilsSupported)
      throw new VersionNotSupportedException();
    if (spigotUtils == null) {
      try {
        Class.forName("net.md_5.bungee.api.chat.ComponentBuilder");
      } catch (ClassNotFoundException ignored) {
        throw new VersionNotSupportedException();
      }
      spigotUtils = new SpigotUtils_vSpigot(plugin);
    }
    return spigotUtils;
  }
  
  /**
   * Picks the implementation by a case-insensitive exact match on the version string and caches
   * it; a string not in the list throws VersionNotSupportedException and leaves the cache null.
   */
  @SneakyThrows
  public VersionSpecificUtils getVersionSpecificUtils() {
    if (!versionSpecificUtilsSupported)
      throw new VersionNotSupportedException();
    if (versionSpecificUtils == null) {
      if (version.equalsIgnoreCase("v1_18_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_18_R1();
      else if (version.equalsIgnoreCase("v1_17_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_17_R1();
      else if (version.equalsIgnoreCase("v1_16_R3"))
        versionSpecificUtils = new VersionSpecificUtils_v1_16_R3();
      else if (version.equalsIgnoreCase("v1_16_R2"))
        versionSpecificUtils = new VersionSpecificUtils_v1_16_R2();
      else if (version.equalsIgnoreCase("v1_16_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_16_R1();
      else if (version.equalsIgnoreCase("v1_15_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_15_R1();
      else if (version.equalsIgnoreCase("v1_14_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_14_R1();
      else if (version.equalsIgnoreCase("v1_13_R2"))
        versionSpecificUtils = new VersionSpecificUtils_v1_13_R2();
      else if (version.equalsIgnoreCase("v1_13_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_13_R1();
      else if (version.equalsIgnoreCase("v1_12_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_12_R1();
      else if (version.equalsIgnoreCase("v1_11_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_11_R1();
      else if (version.equalsIgnoreCase("v1_10_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_10_R1();
      else if (version.equalsIgnoreCase("v1_9_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_9_R1();
      else if (version.equalsIgnoreCase("v1_9_R2"))
        versionSpecificUtils = new VersionSpecificUtils_v1_9_R2();
      else if (version.equalsIgnoreCase("v1_8_R1"))
        versionSpecificUtils = new VersionSpecificUtils_v1_8_R1();
      else if (version.equalsIgnoreCase("v1_8_R2"))
        versionSpecificUtils = new VersionSpecificUtils_v1_8_R2();
      else if (version.equalsIgnoreCase("v1_8_R3"))
        versionSpecificUtils = new VersionSpecificUtils_v1_8_R3();
      else
        throw new VersionNotSupportedException();
    }
    return versionSpecificUtils;
  }
  
  public boolean isOneDotX(int x) {
    // The trailing "_R" keeps x=8 from matching "v1_18_R1", because "v1_8_R" is not a substring of
    // it.
    return version.contains("v1_" + x + "_R");
  }
  
  /**
   * Tries every minor number from x up to 99, so x=13 with "v1_16_R3" matches at 16; any "v2_"
   * package also counts as higher.
   */
  public boolean isOneDotXOrHigher(int x) {
    for (int i = x; i < 100; i++) {
      if (version.contains("v1_" + i + "_R"))
        return true;
    }
    return version.contains("v2_");
  }
  
  /**
   * With no ProtocolLib installed the answer is true; otherwise the last three characters of its
   * version string are read as the build number, so a version ending in 512 passes for any x up to
   * 512. A short or non-numeric ending also yields true.
   */
  public boolean isProtocolLibBuildXOrHigher(int x) {
    Plugin protocolLibPlugin =
      Bukkit.getPluginManager().getPlugin("ProtocolLib");
    if (protocolLibPlugin == null)
      return true;
    try {
      String version = protocolLibPlugin.getDescription().getVersion();
      String build = version.substring(version.length() - 3);
      return Integer.parseInt(build) >= x;
    } catch (Exception ignored) {
      return true;
    }
  }
  
}
