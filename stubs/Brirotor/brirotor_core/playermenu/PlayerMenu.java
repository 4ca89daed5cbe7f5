/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a player-menu click asks for afterwards: close the chest, keep it, or draw it again.
 */
package Brirotor.brirotor_core.playermenu;

public final class PlayerMenu {
    private PlayerMenu() { }

    public enum Result { CLOSE, KEEP, REFRESH }
}
