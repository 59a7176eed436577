package de.landemex.premiumvanish.bukkit.utils.versionspecific;

/**
 * Thrown when the running server version lacks a feature.
 */
public class VersionNotSupportedException extends RuntimeException {
}
