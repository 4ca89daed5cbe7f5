// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Sounds the project plays; playing them only records them in the stand-in. */
public enum Sound {
    BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_PLING, ENTITY_ARROW_HIT_PLAYER, ENTITY_FIREWORK_ROCKET_TWINKLE,
    ENTITY_FIREWORK_ROCKET_BLAST, ENTITY_PLAYER_LEVELUP, EVENT_RAID_HORN, UI_TOAST_CHALLENGE_COMPLETE,
    UI_BUTTON_CLICK, ENTITY_SNOWBALL_THROW, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_SNOW_BREAK, BLOCK_SNOW_PLACE,
    WEATHER_RAIN, ITEM_ARMOR_EQUIP_LEATHER
}
