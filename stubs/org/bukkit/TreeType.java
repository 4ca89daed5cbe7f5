// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Kinds of grown trees and mushrooms. */
public enum TreeType { TREE, BIG_TREE, BIRCH, REDWOOD, TALL_REDWOOD, JUNGLE, SWAMP, ACACIA, DARK_OAK, BROWN_MUSHROOM, RED_MUSHROOM, CHERRY, AZALEA }
