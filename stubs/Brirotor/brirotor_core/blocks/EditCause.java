/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Why a bulk edit wrote blocks.
 */
package Brirotor.brirotor_core.blocks;

public enum EditCause { EDIT, UNDO }
