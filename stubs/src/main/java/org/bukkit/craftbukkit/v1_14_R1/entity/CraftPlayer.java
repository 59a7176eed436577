/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_14_R1.entity;
public class CraftPlayer extends standin.bukkit.StandinPlayer {}
