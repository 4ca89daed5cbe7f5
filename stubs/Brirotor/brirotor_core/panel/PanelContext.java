/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a panel renderer gets: the viewer and the owner's texts in the viewer's language.
 */
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core.CoreApi;
import Brirotor.brirotor_core.lang.Lang;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class PanelContext {
    private final Panels panels;
    private final Player player;

    PanelContext(Panels panels, Player player) {
        this.panels = panels;
        this.player = player;
    }

    public Player player() {
        return player;
    }

    public String text(String key, Object... args) {
        return lang().text(player, key, args);
    }

    public Component component(String key, Object... args) {
        return lang().component(player, key, args);
    }

    /** The owner's Lang, as registered with Core's lang service. */
    private Lang lang() {
        Lang lang = CoreApi.api().orElseThrow().lang().of(panels.owner);
        if (lang == null) throw new IllegalStateException("No lang registered for " + panels.owner.getName());
        return lang;
    }
}
