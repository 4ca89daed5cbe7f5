/*
 * Turns snowball hits between players into hit counts, seasonal scores and 1v1 duels. Damage
 * events arrive through the core event stages as hit(). It checks both players, lets the duel
 * tracker decide whether the hit counts, then updates scores, missions and chill and reports
 * either plain hits or the duel score. Duels start through challenge(): the first call sends an
 * invite with accept, decline and mute buttons, and accepting calls challenge again with the roles
 * swapped. Expired duels and invite cooldowns are swept by tick() before every hit and quit;
 * finish() scores and announces a duel's end, while cancel() ends one without either.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStages;
import Brirotor.brirotor_core.lang.Lang;

import at.brirotor.winter.storage.SnowballScores;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Snowball fight: player hits, seasonal scores and 1v1 duels.
 */
final class SnowballFight implements Listener, AutoCloseable {

    static final String PERMISSION = "winter.snowball";
    /**
     * Number of leaderboard rows shown by stats.
     */
    private static final int TOP = 5;

    /**
     * Resolves a display name: the online name, then the cached offline name, else the first 8
     * characters of the UUID text.
     */
    private static String name(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        String offline = Bukkit.getOfflinePlayer(id).getName();
        return offline == null ? id.toString().substring(0, 8) : offline;
    }

    private final WinterPlugin plugin;
    private final SnowballScores scores;
    private final API core;
    /**
     * Duel state lives only in memory and is emptied by close and disableDuels.
     */
    private final at.brirotor.winter.fun.SnowballDuels duels = new at.brirotor.winter.fun.SnowballDuels();
    SnowballFight(WinterPlugin plugin, SnowballScores scores, API core) {
        this.plugin = plugin;
        this.core = core;
        this.scores = scores;
    }

    SnowballScores scores() {
        return scores;
    }

    at.brirotor.winter.fun.SnowballDuels duels() {
        return duels;
    }

    int season() {
        // Scores are keyed by this season year, so every read and write in this class uses the
        // current one.
        return plugin.season().seasonYear();
    }

    boolean active(Player player) {
        return blocker(player) == null;
    }

    /**
     * Returns the language key for the first reason the player cannot take part, or null when none
     * applies. The order decides which message is shown: offline before permission, game mode,
     * fault, pause and world. The THAW phase pauses fights just as disabling them does.
     */
    private String blocker(Player player) {
        if (!player.isOnline()) return "snowball-offline";
        if (!player.hasPermission(PERMISSION)) return "snowball-target-permission";
        if (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE) {
            return "snowball-target-mode";
        }
        if (plugin.faulted()) return "faulted";
        if (!plugin.snowballSettings().enabled()
                || plugin.season().phase().equals("THAW")) return "snowball-paused";
        return plugin.controls(player.getWorld()) ? null : "snowball-duel-world";
    }

    void handleDamageEvents(EventStages stages) {
        // Hits are observed through the core event stages under the plugin's owner rather than
        // through a Bukkit listener.
        stages.handle(
                plugin.owner(),
                EntityDamageByEntityEvent.class,
                EventStage.OBSERVE,
                this::hit);
    }

    public void hit(EntityDamageByEntityEvent event) {
        // Only player-thrown snowballs hitting players count, and both players must pass blocker.
        if (!(event.getDamager() instanceof Snowball snowball)) return;
        if (!(snowball.getShooter() instanceof Player thrower)) return;
        if (!(event.getEntity() instanceof Player target)) return;
        if (!active(thrower) || !active(target)) return;
        // The flag must allow the fight for the thrower at both players' locations and for the
        // target at its own; the final false is passed on every check.
        if (!plugin.flags().allowed(WinterFlags.Key.SNOWBALL_FIGHT,
                thrower, thrower.getLocation(), false)
                || !plugin.flags().allowed(
                WinterFlags.Key.SNOWBALL_FIGHT, thrower, target.getLocation(), false)
                || !plugin.flags().allowed(
                WinterFlags.Key.SNOWBALL_FIGHT, target, target.getLocation(), false)) {
            return;
        }

        // Expired duels are finished before this hit is counted, so a hit after time is up cannot
        // change a result.
        tick();
        // The duel tracker decides from the current time whether this hit counts; false stops all
        // scoring and feedback.
        if (!duels.countHit(thrower.getUniqueId(), target.getUniqueId(),
                System.currentTimeMillis())) return;

        // Seasonal hits are not stored while a manual date is set; missions and chill still apply.
        if (!plugin.manualDate()) scores.hit(thrower.getUniqueId(), thrower.getName(), season());
        if (plugin.missions() != null) {
            plugin.missions().contribute(
                    thrower, CommunityMissions.Objective.SNOWBALL_HIT);
        }
        if (plugin.coldLoop() != null) {
            plugin.coldLoop().chill(target, plugin.snowballSettings().chill());
        }

        Lang lang = plugin.lang();
        // Empty means the two are not dueling each other, so only the thrower's season hit total
        // is shown.
        var duel = duels.hitInDuel(thrower.getUniqueId(), target.getUniqueId());
        if (duel.isEmpty()) {
            lang.actionBar(thrower, "snowball-hit",
                    "hits", scores.row(thrower.getUniqueId(), season()).hits());
            return;
        }
        at.brirotor.winter.fun.SnowballDuels.Duel d = duel.get();
        // A duel with no end yet is still running, and each side sees its own score first.
        if (d.end() == null) {
            lang.actionBar(thrower, "snowball-duel-point", "you", d.score(
                            thrower.getUniqueId()), "them", d.score(target.getUniqueId()),
                    "player", target.getName());
            lang.actionBar(target, "snowball-duel-score", "you", d.score(
                            target.getUniqueId()), "them", d.score(thrower.getUniqueId()),
                    "player", thrower.getName());
            thrower.playSound(thrower.getLocation(),
                    org.bukkit.Sound.ENTITY_ARROW_HIT_PLAYER, 0.5f, 1.6f);
        } else {
            finish(d);
        }
    }

    @org.bukkit.event.EventHandler
    public void quit(org.bukkit.event.player.PlayerQuitEvent event) {
        tick();
        // When a leaving player's duel is returned, it is finished like any other end.
        duels.leave(event.getPlayer().getUniqueId()).ifPresent(this::finish);
    }

    void tick() {
        long now = System.currentTimeMillis();
        // Cooldowns whose time has passed are dropped, so the map does not keep every recipient
        // ever invited.
        nextInvite.values().removeIf(until -> now >= until);
        for (var duel : duels.expire(now)) finish(duel);
    }

    @org.bukkit.event.EventHandler
    public void changedWorld(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        // Changing world cancels the player's duel without a result.
        duels.duelOf(event.getPlayer().getUniqueId()).ifPresent(this::cancel);
    }

    private void cancel(at.brirotor.winter.fun.SnowballDuels.Duel duel) {
        // Cancelled duels are neither scored nor announced as won or lost; each player still
        // online gets a notice.
        duels.cancel(duel);
        for (UUID id : java.util.List.of(duel.first(), duel.second())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) plugin.lang().send(player, "duel-cancelled");
        }
    }

    void disableDuels() {
        // Each running duel is cancelled with its notice before the tracker is emptied.
        for (var duel : duels.activeDuels()) cancel(duel);
        duels.clear();
    }

    private void finish(at.brirotor.winter.fun.SnowballDuels.Duel duel) {
        // If either online player is not allowed the fight at their location, the method returns
        // before any scoring or message.
        for (UUID id : java.util.List.of(duel.first(), duel.second())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && !plugin.flags().allowed(
                    WinterFlags.Key.SNOWBALL_FIGHT, player, player.getLocation(), false)) {
                return;
            }
        }

        Lang lang = plugin.lang();
        UUID winner = duel.winner();
        String first = name(duel.first());
        String second = name(duel.second());
        // A draw has no winner and scores nothing; wins are not stored while a manual date is set.
        if (winner != null && !plugin.manualDate()) {
            scores.win(winner, name(winner), season());
        }
        for (UUID id : java.util.List.of(duel.first(), duel.second())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            UUID other = duel.opponent(id);
            String score = duel.score(id) + ":" + duel.score(other);
            // The draw case comes first because the later branches call winner.equals. Surrender
            // and forfeit messages omit the score. Scores are shown from the reader's side: a
            // player with 3 against 5 sees 3:5.
            if (winner == null) {
                lang.send(player, "snowball-duel-draw", "player", name(other), "score", score);
            } else if (duel.end() == at.brirotor.winter.fun.SnowballDuels.End.SURRENDER) {
                lang.send(player, winner.equals(id)
                        ? "snowball-surrender-won" : "snowball-surrender-lost", "player", name(other));
            } else if (duel.end() == at.brirotor.winter.fun.SnowballDuels.End.FORFEIT) {
                lang.send(player, "snowball-duel-forfeit", "player", name(other));
            } else if (winner.equals(id)) {
                lang.send(player, "snowball-duel-won", "player", name(other), "score", score);
                player.playSound(player.getLocation(),
                        org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
            } else {
                lang.send(player, "snowball-duel-lost", "player", name(other), "score", score);
            }
        }
        plugin.getLogger().fine("Snowball duel " + first + " vs " + second
                + " ended: " + duel.end());
    }

    void challenge(Player from, Player to) {
        // A fresh challenge carries no invitation expiry; only the accept button passes one.
        challenge(from, to, null);
    }

    void invitations(Player player) {
        var prefs = core.settings().prefs();
        // Flips the stored mute flag, which defaults to false, so the first call mutes.
        boolean mute = !prefs.bool(plugin.owner(), player, "mute-duels", false);
        prefs.setBool(plugin.owner(), player, "mute-duels", mute);
        plugin.lang().send(player, mute ? "duel-muted" : "duel-unmuted");
    }

    private void challenge(Player from, Player to, Long invitation) {
        Lang lang = plugin.lang();
        at.brirotor.winter.fun.SnowballDuels.Settings s = plugin.snowballSettings();
        if (plugin.duelsRefused(from)) return;
        if (!from.hasPermission(PERMISSION)) {
            lang.send(from, "snowball-denied");
            return;
        }
        if (!to.isOnline()) {
            lang.send(from, "snowball-offline");
            return;
        }
        // The challenger is checked first and the target only if the challenger passes, so the
        // message names whichever player is blocked.
        Player blocked = from;
        String reason = blocker(from);
        if (reason == null) {
            blocked = to;
            reason = blocker(to);
        }
        if (reason != null) {
            lang.send(from, reason, "player", blocked.getName());
            return;
        }
        // The challenger is checked with true and the target with false.
        if (!plugin.flags().allowed(WinterFlags.Key.SNOWBALL_FIGHT, from, from.getLocation(), true)
                || !plugin.flags().allowed(WinterFlags.Key.SNOWBALL_FIGHT, to, to.getLocation(), false)) {
            return;
        }

        long now = System.currentTimeMillis();
        UUID sender = from.getUniqueId();
        UUID recipient = to.getUniqueId();
        // An accept click carries the expiry of the invite it came from; if the tracker no longer
        // holds that invite as current, the click is refused.
        if (invitation != null && !duels.current(recipient, sender, invitation, now)) {
            lang.send(from, "duel-expired");
            return;
        }
        // Duels need both players in one world, and this is checked again when an invite is
        // accepted.
        if (!Objects.equals(from.getWorld(), to.getWorld())) {
            lang.send(from, "snowball-duel-world", "player", to.getName());
            return;
        }

        // Accepting a waiting invitation needs inventory space; a new invitation respects the
        // recipient's mute and the invitation cooldown.
        if (duels.waiting(recipient, sender, now)) {
            // Both players are checked, so each is told how many slots they must free; the loop
            // does not stop at the first shortfall.
            boolean ready = true;
            for (Player p : java.util.List.of(from, to)) {
                int slots = missingSlots(p, s.duelSnowballs());
                if (slots > 0) {
                    lang.send(p, "duel-space", "slots", slots);
                    ready = false;
                }
            }
            if (!ready) return;
        } else if (!duels.waiting(sender, recipient, now)
                && (core.settings().prefs().bool(plugin.owner(), to, "mute-duels", false)
                || now < nextInvite.getOrDefault(recipient, 0L))) {
            // A challenger who already has a waiting invite to this player skips the mute and
            // cooldown check and goes on to the tracker.
            lang.send(from, "duel-unavailable");
            return;
        }

        // The duel length is converted from seconds to milliseconds for the tracker.
        var result = duels.challenge(sender, recipient, now,
                s.duelHits(), s.duelSeconds() * 1000L);
        switch (result) {
            case SELF -> lang.send(from, "snowball-duel-self");
            case BUSY -> lang.send(from, "snowball-duel-busy");
            case PENDING -> lang.send(from, "snowball-duel-pending", "player", to.getName());
            case SENT -> {
                lang.send(from, "snowball-duel-sent",
                        "player", to.getName(), "seconds", 60L);
                var invite = lang.component(to, "snowball-duel-invite",
                        "player", from.getName(), "hits", s.duelHits());
                // The invite lives 60 seconds, matching the 60 shown to the challenger. That time
                // also becomes the recipient's cooldown, so no new invite reaches them before it
                // passes.
                UUID challenger = from.getUniqueId(); long expires = now + at.brirotor.winter.fun.SnowballDuels.CHALLENGE_MILLIS;
                nextInvite.put(recipient, expires);
                // Accepting re-enters challenge with the clicker as challenger and the original
                // sender as target, so the waiting branch above treats it as an acceptance and
                // checks inventory space.
                invite = invite.append(Component.space()).append(core.message().chat().button(
                        lang.ref("snowball-accept-button"), lang.ref("snowball-accept-hover"),
                        PERMISSION, p -> {
                            Player back = Bukkit.getPlayer(challenger);
                            if (back == null) lang.send(p, "snowball-offline");
                            else challenge(p, back, expires);
                        }));
                // Decline and mute hand the tracker the same challenger and expiry as the accept
                // button.
                invite = invite.append(Component.space()).append(core.message().chat().button(
                        lang.ref("duel-decline"), lang.ref("duel-decline"), PERMISSION,
                        p -> duels.decline(challenger, p.getUniqueId(), expires)));
                invite = invite.append(Component.space()).append(core.message().chat().button(
                        lang.ref("duel-mute"), lang.ref("duel-mute"), PERMISSION, p -> {
                            duels.decline(challenger, p.getUniqueId(), expires);
                            core.settings().prefs().setBool(plugin.owner(),
                                    p, "mute-duels", true);
                            lang.send(p, "duel-muted");
                        }));
                core.compat().platform().sendMessage(to, invite);
                to.playSound(to.getLocation(),
                        org.bukkit.Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, 1.2f);
            }
            case STARTED -> {
                // Both players get the start message, a snowball top-up and the horn.
                for (Player player : java.util.List.of(from, to)) {
                    lang.send(player, "snowball-duel-start", "player",
                            (player == from ? to : from).getName(), "hits", s.duelHits(),
                            "seconds", s.duelSeconds());
                    topUp(player, s.duelSnowballs());
                    player.playSound(player.getLocation(),
                            org.bukkit.Sound.EVENT_RAID_HORN, 0.4f, 1.5f);
                }
            }
        }
    }

    void surrender(Player player) {
        if (!player.hasPermission(PERMISSION)) {
            plugin.lang().send(player, "snowball-denied");
            return;
        }
        // A surrender returns the ended duel for finish; with no duel the player is told so.
        duels.surrender(player.getUniqueId(), System.currentTimeMillis())
                .ifPresentOrElse(this::finish,
                        () -> plugin.lang().send(player, "snowball-no-duel"));
    }

    /**
     * Maps a recipient's UUID to the epoch millisecond from which they may receive an invite
     * again. It is written on SENT, read in challenge and swept in tick.
     */
    private final java.util.Map<UUID, Long> nextInvite = new java.util.HashMap<>();

    private static int missingSlots(Player player, int wanted) {
        // Zero requested snowballs never needs any space.
        if (wanted == 0) return 0;
        int capacity = 0, stack = org.bukkit.Material.SNOWBALL.getMaxStackSize();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) capacity += stack;
            else if (item.getType() == org.bukkit.Material.SNOWBALL) {
                capacity += item.hasItemMeta() ? item.getAmount() : Math.max(item.getAmount(), stack);
            }
        }
        // Capacity is counted in snowballs, and the shortfall is rounded up to whole stacks. With
        // a stack size of 16, wanting 40 with room for 8 gives ceilDiv(32, 16) = 2 slots.
        return Math.ceilDiv(Math.max(0, wanted - capacity), stack);
    }

    private static void topUp(Player player, int wanted) {
        if (wanted <= 0) return;
        // Only main storage is counted, and the top-up adds just the shortfall: holding 5 with 16
        // wanted adds 11.
        int have = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == org.bukkit.Material.SNOWBALL) have += item.getAmount();
        }
        if (have < wanted) player.getInventory().addItem(
                new ItemStack(org.bukkit.Material.SNOWBALL, wanted - have));
    }

    void stats(Player player) {
        Lang lang = plugin.lang();
        // A disabled feature is reported before the permission check.
        if (!plugin.snowballSettings().enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        if (!player.hasPermission(PERMISSION)) {
            lang.send(player, "snowball-denied");
            return;
        }

        int season = season();
        SnowballScores.Row own = scores.row(player.getUniqueId(), season);
        lang.send(player, "snowball-stats", "hits", own.hits(),
                "wins", own.wins(), "rank", rankText(player, season));

        java.util.List<SnowballScores.Row> top = scores.top(TOP, season);
        // With an empty leaderboard the running-duel line is not shown either.
        if (top.isEmpty()) {
            lang.send(player, "snowball-top-empty");
            return;
        }
        lang.send(player, "snowball-top-header", "season", season);
        for (int i = 0; i < top.size(); i++) {
            lang.send(player, "snowball-top-line",
                    "rank", i + 1,
                    "name", top.get(i).name(),
                    "hits", top.get(i).hits(),
                    "wins", top.get(i).wins());
        }
        // Remaining seconds round down and never go below 0 once the end time has passed.
        duels.duelOf(player.getUniqueId()).ifPresent(d -> lang.send(player, "snowball-duel-running",
                "player", name(d.opponent(player.getUniqueId())),
                "you", d.score(player.getUniqueId()),
                "them", d.score(d.opponent(player.getUniqueId())),
                "seconds", Math.max(0L, (d.endsAt() - System.currentTimeMillis()) / 1000L)));
    }

    private String rankText(Player player, int season) {
        int rank = scores.rank(player.getUniqueId(), season);
        // Rank 0 means the player has no row this season.
        return rank == 0 ? "-" : "#" + rank;
    }

    void registerPlayerMenu() {
        SnowballMenuEntry.register(plugin, core.gui().playerMenu(), this);
    }

    void save() {
        // Storage errors are handed to the plugin instead of propagating to the caller.
        try {
            scores.saveIfDirty();
        } catch (RuntimeException failure) {
            plugin.storageFailure(failure);
        }
    }

    @Override
    public void close() {
        // Scores are saved before the duel state is dropped.
        save();
        duels.clear();
    }
}
