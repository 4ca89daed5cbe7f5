/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Static entry to Core: its version check, its capabilities and the live API (present while the
 * CorePlugin is enabled).
 */
package Brirotor.brirotor_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    public static final String VERSION = "0.65.0";
    private static final Set<String> CAPABILITIES = Set.of("area-flags", "blocks-edited-event", "menu-hub",
            "player-picker", "panel-fallback-context", "placeholder-rankings", "edit-ask");
    private static volatile API live;

    private CoreApi() {
    }

    /** Whether Core's version is at least v, comparing the dotted numbers and ignoring suffixes. */
    public static boolean atLeast(String v) {
        int[] have = numbers(VERSION);
        int[] want = numbers(v);
        if (want == null) return false;
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = i < have.length ? have[i] : 0;
            int b = i < want.length ? want[i] : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    private static int[] numbers(String version) {
        if (version == null) return null;
        String[] parts = version.trim().split("[-+]", 2)[0].split("\\.");
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException ex) {
            return null;
        }
        return out;
    }

    public static Optional<API> api() {
        return Optional.ofNullable(live);
    }

    public static boolean has(String capability) {
        return capability != null && CAPABILITIES.contains(capability);
    }

    static void live(API api) {
        live = api;
    }
}
