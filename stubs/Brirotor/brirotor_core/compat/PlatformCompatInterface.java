/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Platform calls that differ between server builds, routed through Core.
 */
package Brirotor.brirotor_core.compat;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface PlatformCompatInterface {
    String translationKey(Material material);

    /** Sets the lore on the stack passed in. */
    void lore(ItemStack stack, List<Component> lines);

    void sendMessage(Player player, Component message);

    void setFreezeTicks(Player player, int ticks);

    /** While locked, the game does not change the player's freeze ticks. */
    void lockFreezeTicks(Player player, boolean locked);
}
