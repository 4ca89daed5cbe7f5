/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's lang hub: one Lang per owner, made by register (again on every call, so a reload reads
 * the files anew) and dropped when the owner is disabled.
 */
package Brirotor.brirotor_core.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class LangService {
    private final Map<String, Lang> langs = new ConcurrentHashMap<>();

    public Lang register(Plugin owner) {
        Lang lang = new Lang(owner);
        Lang old = langs.put(owner.getName(), lang);
        if (old != null) old.close();
        return lang;
    }

    /** Stand-in member: the owner's registered Lang, or null. */
    public Lang of(Plugin owner) {
        return owner == null ? null : langs.get(owner.getName());
    }

    /** Stand-in member: called by Core when the owner is disabled. */
    public void ownerDisabled(Plugin owner) {
        Lang old = langs.remove(owner.getName());
        if (old != null) old.close();
    }
}
