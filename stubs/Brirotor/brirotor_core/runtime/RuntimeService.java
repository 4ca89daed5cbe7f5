/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's runtime hub.
 */
package Brirotor.brirotor_core.runtime;

public final class RuntimeService {
    private final RuntimeContextHub context = new RuntimeContextHub();

    public RuntimeContextHub context() { return context; }
}
