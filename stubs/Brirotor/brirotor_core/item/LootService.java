/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's loot hub: pouches().open(owner, core, name) gives the owner's persistent RewardPouch of
 * that name (the same object on every call), stored in <Core data folder>/pouches/.
 */
package Brirotor.brirotor_core.item;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class LootService {
    private final Pouches pouches;

    public LootService(Path folder, AtomicFilesInterface files) {
        this.pouches = new Pouches(folder, files);
    }

    public Pouches pouches() { return pouches; }

    public static final class Pouches {
        private final Path folder;
        private final AtomicFilesInterface files;
        private final Map<String, RewardPouch> open = new ConcurrentHashMap<>();

        Pouches(Path folder, AtomicFilesInterface files) {
            this.folder = folder;
            this.files = files;
        }

        public RewardPouch open(Plugin owner, API core, String name) {
            String id = (owner.getName() + "-" + name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
            return open.computeIfAbsent(id,
                    key -> new RewardPouch(folder.resolve(key + ".json"), files, owner.getLogger()));
        }
    }
}
