/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One tab of the hub: id, title per viewer, order, visibility and the content drawn on a canvas.
 */
package Brirotor.brirotor_core.hub;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class HubTab {
    final String id;
    final Function<Player, Component> title;
    final int order;
    final Predicate<Player> visible;
    final BiConsumer<HubCanvas, Player> content;

    private HubTab(String id, Function<Player, Component> title, int order, Predicate<Player> visible,
                   BiConsumer<HubCanvas, Player> content) {
        this.id = id;
        this.title = title;
        this.order = order;
        this.visible = visible;
        this.content = content;
    }

    public static HubTab localized(String id, Function<Player, Component> title, int order,
                                   Predicate<Player> visible, BiConsumer<HubCanvas, Player> content) {
        return new HubTab(id, title, order, visible, content);
    }
}
