/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * How a config editor change takes effect: RELOAD runs the owner's reload action, RESTART tells
 * the player to restart the server.
 */
package Brirotor.brirotor_core._uiMethods.settings;

public final class SettingPolicy {
    private SettingPolicy() {
    }

    public enum Activation { RELOAD, RESTART }
}
