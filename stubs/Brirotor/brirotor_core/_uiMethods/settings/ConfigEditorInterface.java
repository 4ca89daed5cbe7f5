/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The chest editor of a plug-in's config.yml: which paths it shows, with what labels, and whether a
 * change needs a reload (default) or a restart.
 */
package Brirotor.brirotor_core._uiMethods.settings;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ConfigEditorInterface {
    void registerAll(Plugin owner, Runnable reload, boolean flag);

    void feature(Plugin owner, String path, String labelRef, String descRef);

    void label(Plugin owner, String path, String labelRef, String descRef);

    void activation(Plugin owner, String path, SettingPolicy.Activation activation);

    void open(Player player, String pluginName);
}
