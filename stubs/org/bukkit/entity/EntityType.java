// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

/** Kinds of entities; only the mobs the natural spawns of the start and tests use. */
public enum EntityType { CREEPER, SKELETON, SPIDER, ZOMBIE, UNKNOWN }
