/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's client packet hub.
 */
package Brirotor.brirotor_core.packet;

public final class PackageService {
    private final ClientBiomes clientBiomes = new ClientBiomes();

    public ClientBiomes clientBiomes() { return clientBiomes; }
}
