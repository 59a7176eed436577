/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_8_R3;
public class CraftServer extends standin.bukkit.StandinServer {}
