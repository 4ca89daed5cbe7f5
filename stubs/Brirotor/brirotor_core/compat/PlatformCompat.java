/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The platform calls on a Paper-like server: each is the direct server call.
 */
package Brirotor.brirotor_core.compat;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlatformCompat implements PlatformCompatInterface {
    @Override public String translationKey(Material material) {
        return material.translationKey();
    }

    @Override public void lore(ItemStack stack, List<Component> lines) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;
        meta.lore(lines);
        stack.setItemMeta(meta);
    }

    @Override public void sendMessage(Player player, Component message) {
        player.sendMessage(message);
    }

    @Override public void setFreezeTicks(Player player, int ticks) {
        player.setFreezeTicks(ticks);
    }

    @Override public void lockFreezeTicks(Player player, boolean locked) {
        player.lockFreezeTicks(locked);
    }
}
