/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a panel callback may do with the panel it came from: refresh it in place, or close it and
 * hand the player on (next tick).
 */
package Brirotor.brirotor_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PanelAction {
    private final PanelView view;

    PanelAction(PanelView view) {
        this.view = view;
    }

    public Player player() {
        return view.player;
    }

    /** Renders again and redraws the open chest; the current tab and page are kept. */
    public void refresh() {
        view.refresh();
    }

    public void closeAndThen(Consumer<Player> then) {
        view.closed = true;
        view.player.closeInventory();
        view.panels.kit.later(() -> then.accept(view.player));
    }

    /** Shows the panel again (used by screens shown in its place, such as the player picker). */
    public void reopen() {
        view.show();
    }
}
