/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's settings hub: the config editor (a chest screen) and the player preferences.
 */
package Brirotor.brirotor_core._uiMethods.settings;

public final class SettingsService {
    private final ConfigEditor config;
    private final PlayerPrefs prefs;

    public SettingsService(ConfigEditor config, PlayerPrefs prefs) {
        this.config = config;
        this.prefs = prefs;
    }

    public ConfigEditorInterface config() { return config; }

    public PlayerPrefsInterface prefs() { return prefs; }
}
