/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One owner's named panels. open renders the panel into a chest; an unknown name or refused access
 * gives NONE, and a render failure runs the fallback (context fallback first) and gives FALLBACK.
 */
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Panels {
    final Screens kit;
    final Plugin owner;
    private final Map<String, PanelSpec> specs = new HashMap<>();

    Panels(Screens kit, Plugin owner) {
        this.kit = kit;
        this.owner = owner;
    }

    public void register(String name, PanelSpec spec) {
        specs.put(name, spec);
    }

    public PanelOpenResult open(Player player, String name) {
        PanelSpec spec = specs.get(name);
        if (spec == null || spec.render == null || (spec.access != null && !spec.access.test(player))) {
            return PanelOpenResult.NONE;
        }
        try {
            new PanelView(this, spec, player).show();
            return PanelOpenResult.PANEL;
        } catch (RuntimeException failure) {
            kit.core().getLogger().log(Level.WARNING, "Panel " + name + " of " + owner.getName() + " failed", failure);
            try {
                if (spec.contextFallback != null) spec.contextFallback.accept(player, new FallbackContext(this, name, player));
                else if (spec.fallback != null) spec.fallback.accept(player);
                else return PanelOpenResult.NONE;
                return PanelOpenResult.FALLBACK;
            } catch (RuntimeException again) {
                return PanelOpenResult.NONE;
            }
        }
    }
}
