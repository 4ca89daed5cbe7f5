/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Groups of the menu registry; group() is the text GuiService.registerMenu takes.
 */
package Brirotor.brirotor_core._uiMethods.menu;

import java.util.Locale;

public enum MenuCategory {
    WORLD;

    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
