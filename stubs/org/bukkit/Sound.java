// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Sounds the project plays; playing them only records them in the stand-in. */
public enum Sound {
    BLOCK_NOTE_BLOCK_BELL, ENTITY_ARROW_HIT_PLAYER, ENTITY_FIREWORK_ROCKET_TWINKLE,
    ENTITY_PLAYER_LEVELUP, EVENT_RAID_HORN, UI_TOAST_CHALLENGE_COMPLETE
}
