/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Per (owner, player, key) preferences, persisted in Core's data folder, cached and written
 * through. Any method may throw a RuntimeException when storage fails.
 */
package Brirotor.brirotor_core._uiMethods.settings;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface PlayerPrefsInterface {
    boolean bool(Plugin owner, Player player, String key, boolean def);

    void setBool(Plugin owner, Player player, String key, boolean value);

    double number(Plugin owner, Player player, String key, double def);

    void setNumber(Plugin owner, Player player, String key, double value);

    String text(Plugin owner, Player player, String key, String def);

    void setText(Plugin owner, Player player, String key, String value);
}
