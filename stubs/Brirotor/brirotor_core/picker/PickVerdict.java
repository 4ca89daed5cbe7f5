/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A rule's answer for one candidate: allowed, or denied with a reason ref.
 */
package Brirotor.brirotor_core.picker;

public final class PickVerdict {
    final boolean allowed;
    final String reasonRef;

    private PickVerdict(boolean allowed, String reasonRef) {
        this.allowed = allowed;
        this.reasonRef = reasonRef;
    }

    public static PickVerdict ok() {
        return new PickVerdict(true, null);
    }

    public static PickVerdict deny(String reasonRef) {
        return new PickVerdict(false, reasonRef);
    }
}
