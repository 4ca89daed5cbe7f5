/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * How Panels.open ended: NONE means nothing was shown.
 */
package Brirotor.brirotor_core.panel;

public enum PanelOpenResult {
    NONE, PANEL, FALLBACK
}
