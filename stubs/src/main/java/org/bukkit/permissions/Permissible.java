/* Stand-in for the Bukkit API. */
package org.bukkit.permissions;
public interface Permissible {
    boolean hasPermission(String name);
    boolean isOp();
    java.util.Set<PermissionAttachmentInfo> getEffectivePermissions();
}
