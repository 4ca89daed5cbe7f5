// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** A player's personal weather. */
public enum WeatherType { CLEAR, DOWNFALL }
