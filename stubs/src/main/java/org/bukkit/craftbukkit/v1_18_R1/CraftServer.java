/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_18_R1;
public class CraftServer extends standin.bukkit.StandinServer {}
