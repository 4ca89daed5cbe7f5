/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's admin hub. updates().spigot(owner, id) would look the owner up on the plugin site; that
 * site is an outside server, so the stand-in only remembers the owner and id (an id of 0 or less
 * has nothing to check) and makes no network call.
 */
package Brirotor.brirotor_core.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class AdminService {
    private final Updates updates = new Updates();

    public Updates updates() { return updates; }

    public static final class Updates {
        private final Map<String, Integer> checks = new ConcurrentHashMap<>();

        public void spigot(Plugin owner, int resourceId) {
            if (resourceId <= 0) checks.remove(owner.getName());
            else checks.put(owner.getName(), resourceId);
        }
    }
}
