/* Stand-in for CraftBukkit. */
package org.bukkit.craftbukkit.v1_13_R2.entity;
public class CraftPlayer extends standin.bukkit.StandinPlayer {}
