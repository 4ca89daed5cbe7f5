/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's compatibility hub; the project uses only platform().
 */
package Brirotor.brirotor_core.compat;

public final class CompatService {
    private final PlatformCompat platform = new PlatformCompat();

    public PlatformCompatInterface platform() { return platform; }
}
