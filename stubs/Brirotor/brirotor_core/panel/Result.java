/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The answer of a panel action: success or error, with an optional chat message (red for an
 * error). The panel stays open either way.
 */
package Brirotor.brirotor_core.panel;

public final class Result {
    private final boolean success;
    private final String message;

    private Result(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static Result ok() {
        return new Result(true, null);
    }

    public static Result ok(String message) {
        return new Result(true, message);
    }

    public static Result error(String message) {
        return new Result(false, message);
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }
}
