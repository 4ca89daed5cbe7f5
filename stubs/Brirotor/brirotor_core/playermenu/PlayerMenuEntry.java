/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One entry of the player menu: shown while visibleWhen(viewer, target) holds, by priority, drawn
 * with icon(viewer, target); a click calls onClick.
 */
package Brirotor.brirotor_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PlayerMenuEntry {
    final String id;
    final int priority;
    final BiPredicate<Player, Player> visibleWhen;
    final BiFunction<Player, Player, ItemStack> icon;
    final MenuClick onClick;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visibleWhen = b.visibleWhen;
        icon = b.icon;
        onClick = b.onClick;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visibleWhen = (v, t) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private MenuClick onClick = (v, t, c) -> PlayerMenu.Result.KEEP;

        private Builder(String id) {
            this.id = id;
        }

        public Builder priority(int priority) { this.priority = priority; return this; }
        public Builder visibleWhen(BiPredicate<Player, Player> visibleWhen) { this.visibleWhen = visibleWhen; return this; }
        public Builder icon(BiFunction<Player, Player, ItemStack> icon) { this.icon = icon; return this; }
        public Builder onClick(MenuClick onClick) { this.onClick = onClick; return this; }
        public PlayerMenuEntry build() { return new PlayerMenuEntry(this); }
    }
}
