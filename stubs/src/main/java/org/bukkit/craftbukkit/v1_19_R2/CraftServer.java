/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_19_R2;
public class CraftServer extends standin.bukkit.StandinServer {}
