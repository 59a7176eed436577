/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_9_R1;
public class CraftServer extends standin.bukkit.StandinServer {}
