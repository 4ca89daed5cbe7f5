/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Where a standalone picker hands the player back when it ends.
 */
package Brirotor.brirotor_core.picker;

import Brirotor.brirotor_core.panel.FallbackContext;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PickReturn {
    private final Consumer<Player> back;

    private PickReturn(Consumer<Player> back) {
        this.back = back;
    }

    public static PickReturn to(Consumer<Player> back) {
        return new PickReturn(back);
    }

    public static PickReturn panel(FallbackContext ctx) {
        return new PickReturn(ctx::back);
    }

    void back(Player player) {
        back.accept(player);
    }
}
