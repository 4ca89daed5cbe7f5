/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Hands out one Panels registry per owner; an owner's panels go with its disable.
 */
package Brirotor.brirotor_core.panel;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PanelService {
    private final Screens kit;
    private final Map<Plugin, Panels> owners = new HashMap<>();

    public PanelService(Screens kit) {
        this.kit = kit;
        kit.onDisable(owners::remove);
    }

    public Panels of(Plugin owner) {
        return owners.computeIfAbsent(owner, o -> new Panels(kit, o));
    }
}
