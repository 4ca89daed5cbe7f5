/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * An immutable region: kind, name, shape, owner name, text attributes and boolean flags.
 */
package Brirotor.brirotor_core.region;

import java.util.Map;

public record Region(String kind, String name, RegionShape shape, String owner,
        Map<String, String> attributes, Map<String, Boolean> flags) {

    public Region {
        attributes = Map.copyOf(attributes);
        flags = Map.copyOf(flags);
    }

    public static Region of(String kind, String name, RegionShape shape) {
        return new Region(kind, name, shape, null, Map.of(), Map.of());
    }

    public Region withOwner(String owner) {
        return new Region(kind, name, shape, owner, attributes, flags);
    }

    public Region withAttributes(Map<String, String> attributes) {
        return new Region(kind, name, shape, owner, attributes, flags);
    }

    public Region withFlags(Map<String, Boolean> flags) {
        return new Region(kind, name, shape, owner, attributes, flags);
    }
}
