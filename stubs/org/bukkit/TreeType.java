// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Kinds of grown trees and mushrooms. */
public enum TreeType { }
