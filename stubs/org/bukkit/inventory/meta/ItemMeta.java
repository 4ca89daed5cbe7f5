// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

/**
 * The extra data of an item stack: display name, lore, glint override, hidden tooltip and custom
 * model data. {@link org.bukkit.inventory.ItemStack#getItemMeta()} hands out copies.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private boolean hideTooltip;
    private Integer customModelData;

    public ItemMeta() {
    }

    public boolean hasDisplayName() { return displayName != null; }

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public Boolean getEnchantmentGlintOverride() { return glint; }

    public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

    public void setHideTooltip(boolean hide) { this.hideTooltip = hide; }

    /** Stand-in: whether nothing is set (such meta does not count for {@code hasItemMeta}). */
    public boolean isEmpty() {
        return displayName == null && lore == null && glint == null && !hideTooltip && customModelData == null;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(glint, m.glint) && hideTooltip == m.hideTooltip
                && Objects.equals(customModelData, m.customModelData);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, glint, hideTooltip, customModelData); }
}
