/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_20_R3;
public class CraftServer extends standin.bukkit.StandinServer {}
