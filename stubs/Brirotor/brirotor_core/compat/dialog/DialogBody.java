/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A line of text shown above a dialog's inputs.
 */
package Brirotor.brirotor_core.compat.dialog;

import net.kyori.adventure.text.Component;

public final class DialogBody {
    final Component message;

    private DialogBody(Component message) {
        this.message = message;
    }

    public static DialogBody plainMessage(Component message, int width) {
        return new DialogBody(message);
    }
}
