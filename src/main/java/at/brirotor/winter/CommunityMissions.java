/*
 * Tracks shared seasonal missions. Contributions from eligible players advance stored progress per
 * season year. When a goal completes, every online player is told and is credited the rewards of
 * all completed missions through the gift store. Settings come from the configuration, fall back
 * to three built-in missions when none are defined, and can be swapped via configure. The same
 * progress feeds the chat listing in show and the panel rows, and storage errors in contribute and
 * the join task go to plugin.storageFailure rather than propagating.
 */
package at.brirotor.winter;

import at.brirotor.winter.storage.MissionStore;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Shared winter missions advanced by player contributions. */
public final class CommunityMissions implements Listener {
    public enum Objective { SNOWBALL_HIT, HOT_MEAL, ADVENT_DOOR }
    public record Definition(String id, Objective objective, int goal,
                             String reward, int amount) {
        /**
         * Ids must be 1 to 32 lowercase letters, digits, underscores or hyphens. The goal must be
         * 1 to 1,000,000 and the amount 1 to 64, and the reward must look like an upper-case
         * material name, so a bad definition fails at construction.
         */
        public Definition {
            if (id == null || !id.matches("[a-z0-9_-]{1,32}") || objective == null
                    || goal < 1 || goal > 1_000_000 || reward == null
                    || !reward.matches("[A-Z_]{1,80}") || amount < 1 || amount > 64) {
                throw new IllegalArgumentException("Invalid community mission");
            }
        }
    }
    public record Settings(boolean enabled, List<Definition> goals) {
        /**
         * List.copyOf detaches the settings from the caller's list and rejects null elements.
         */
        public Settings { goals = List.copyOf(goals); }
        public static Settings read(org.bukkit.configuration.ConfigurationSection c) {
            var root = c.getConfigurationSection("community-missions.goals");
            var goals = new java.util.ArrayList<Definition>();
            // Without a goals section the three built-in missions are used.
            if (root == null) {
                goals.add(new Definition("snowball_festival", Objective.SNOWBALL_HIT, 100,
                    "COOKIE", 8));
                goals.add(new Definition("warm_supper", Objective.HOT_MEAL, 50,
                    "GOLDEN_CARROT", 4));
                goals.add(new Definition("advent_together", Objective.ADVENT_DOOR, 24,
                    "EMERALD", 2));
            } else {
                // More than 16 mission keys rejects the whole configuration rather than truncating
                // it.
                if (root.getKeys(false).size() > 16) {
                    throw new IllegalArgumentException("At most 16 community missions");
                }
                for (String id : root.getKeys(false)) {
                    var goal = root.getConfigurationSection(id);
                    if (goal == null) {
                        throw new IllegalArgumentException("Mission must be a section: " + id);
                    }
                    // The reward defaults to COOKIE and the amount to 1. The material must be a
                    // real non-air item and the amount must fit in one stack, so an amount of 20
                    // fails for a material that stacks to 16.
                    var item = org.bukkit.Material.matchMaterial(goal.getString("reward",
                            "COOKIE"));
                    int amount = goal.getInt("amount", 1);
                    if (item == null || item.isAir() || !item.isItem()
                            || amount > item.getMaxStackSize()) {
                        throw new IllegalArgumentException("Invalid mission reward: " + id);
                    }
                    // A missing or unknown objective makes Objective.valueOf throw
                    // IllegalArgumentException. The goal defaults to 100, and the Definition
                    // constructor then checks the id and the ranges.
                    goals.add(new Definition(id,
                        Objective.valueOf(goal.getString("objective", "")
                            .toUpperCase(java.util.Locale.ROOT)),
                        goal.getInt("goal", 100), item.name(), amount));
                }
            }
            return new Settings(c.getBoolean("community-missions.enabled", true), goals);
        }
    }

    private final WinterPlugin plugin;
    private final MissionStore store;
    /**
     * configure replaces this whole object, and the next call reads the new value.
     */
    private Settings settings;

    CommunityMissions(WinterPlugin plugin, MissionStore store, Settings settings) {
        this.plugin = plugin;
        this.store = store;
        this.settings = settings;
    }
    void configure(Settings value) { settings = value; }
    /**
     * Contributions count only when missions are on, the plugin is not faulted, no manual date is
     * set, the season is not thawed, the player has permission and the plugin controls the
     * player's world.
     */
    boolean active(org.bukkit.entity.Player player) {
        return settings.enabled() && !plugin.faulted()
            && plugin.state().data().manualDate == null
            && !plugin.state().data().thaw
            && player.hasPermission("winter.missions") && plugin.controls(player.getWorld());
    }

    public void contribute(org.bukkit.entity.Player player, Objective objective) {
        // Nothing is counted outside survival and adventure mode.
        if (!active(player) || (player.getGameMode() != org.bukkit.GameMode.SURVIVAL
                && player.getGameMode() != org.bukkit.GameMode.ADVENTURE)) return;
        try {
            for (var goal : settings.goals()) {
                // The objective is matched against the definition returned by the store's
                // progress, not against the configured goal directly.
                if (store.progress(plugin.season().seasonYear(), goal).definition()
                        .objective() != objective) continue;
                // Players are notified only when advance returns true for this contribution.
                boolean completed = store.advance(plugin.season().seasonYear(), goal);
                if (!completed) continue;
                // The message goes only to players with permission, but credit is called for
                // everyone and rechecks the permission itself.
                for (var online : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission("winter.missions")) plugin.lang().send(online,
                            "missions-complete", "mission", displayName(online, goal.id()));
                    credit(online);
                }
            }
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
        }
    }
    void credit(org.bukkit.entity.Player player) {
        // Unlike active, this ignores thaw and the player's world, so rewards for completed
        // missions are still credited then.
        if (!settings.enabled() || plugin.faulted()
                || plugin.state().data().manualDate != null
                || !player.hasPermission("winter.missions")) return;
        // Every completed mission of the season is credited under its rewardId. An invalid stored
        // reward material throws instead of crediting anything for it.
        for (var progress : store.completed(plugin.season().seasonYear())) {
            var material = org.bukkit.Material.matchMaterial(
                progress.definition().reward());
            if (material == null || material.isAir() || !material.isItem()
                    || progress.definition().amount() > material.getMaxStackSize()) {
                throw new IllegalStateException("Stored mission reward is unavailable; retain mission data");
            }
            plugin.gifts().credit(player.getUniqueId(), progress.rewardId(),
                new org.bukkit.inventory.ItemStack[] {
                    new org.bukkit.inventory.ItemStack(material,
                        progress.definition().amount())});
        }
    }
    private String displayName(org.bukkit.entity.Player player, String id) {
        // A configured display-name wins, and a blank value counts as unset.
        String custom = plugin.getConfig().getString(
            "community-missions.goals." + id + ".display-name", "");
        if (!custom.isBlank()) return custom;
        // Only the three built-in ids have language keys; any other id is shown as it stands.
        return switch (id) {
            case "snowball_festival", "warm_supper", "advent_together" ->
                plugin.lang().plain(player, "goal-" + id);
            default -> id;
        };
    }

    void show(org.bukkit.entity.Player player) {
        if (!player.hasPermission("winter.missions")) {
            plugin.lang().send(player, "missions-denied");
            return;
        }
        if (!settings.enabled()) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        plugin.lang().send(player, "missions-title",
            "season", plugin.season().seasonYear());
        for (var definition : settings.goals()) {
            var progress = store.progress(plugin.season().seasonYear(), definition);
            var goal = progress.definition();
            plugin.lang().send(player, "missions-row", "mission",
                displayName(player, goal.id()),
                "objective", plugin.lang().plain(plugin.lang().language(player),
                    "missions-objective-" + goal.objective().name()
                        .toLowerCase(java.util.Locale.ROOT)),
                "progress", progress.count(), "goal", goal.goal());
        }
        // The paused notice follows the rows whenever contributions would not count. Rewards are
        // credited before the claim hint is sent.
        if (!active(player)) plugin.lang().send(player, "missions-paused");
        credit(player);
        plugin.lang().send(player, "missions-claim");
    }
    List<WinterPlayerPanel.Mission> rows(org.bukkit.entity.Player player) {
        // Returns null rather than an empty list when missions are off or the player lacks
        // permission.
        if (!settings.enabled() || !player.hasPermission("winter.missions")) return null;
        var rows = new java.util.ArrayList<WinterPlayerPanel.Mission>();
        for (var definition : settings.goals()) {
            var progress = store.progress(plugin.season().seasonYear(), definition);
            var goal = progress.definition();
            rows.add(new WinterPlayerPanel.Mission(displayName(player, goal.id()),
                plugin.lang().plain(plugin.lang().language(player),
                    "missions-objective-" + goal.objective().name()
                        .toLowerCase(java.util.Locale.ROOT)),
                progress.count(), goal.goal()));
        }
        return rows;
    }

    @EventHandler
    public void join(org.bukkit.event.player.PlayerJoinEvent event) {
        // Crediting runs in a scheduled task; the online check covers a player who left before it
        // ran.
        org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            if (!event.getPlayer().isOnline()) return;
            try { credit(event.getPlayer()); } catch (RuntimeException failure) {
                plugin.storageFailure(failure);
            }
        });
    }
}
