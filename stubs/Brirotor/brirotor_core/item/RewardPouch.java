/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A persistent gift pouch of one owner, stored as versioned JSON in Core's data folder. Each
 * player's account keeps every gift id ever credited, the queue of pending gifts (material and
 * amount of each item) and the id of a gift being handed over. claim() delivers queued gifts
 * oldest first, each only when all its items fit, marking it in flight and saving around the
 * hand-over, so a crash in between shows as RECOVERY_REQUIRED until reconnected() settles it.
 */
package Brirotor.brirotor_core.item;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardPouch {
    public enum ClaimResult { DELIVERED, EMPTY, FULL, BUSY, RECOVERY_REQUIRED }

    static final class Data {
        Map<String, Account> players = new HashMap<>();
    }

    static final class Account {
        Set<String> credited = new LinkedHashSet<>();
        List<Gift> queue = new ArrayList<>();
        String inFlight;
    }

    record Gift(String id, List<Item> items) {}

    record Item(String material, int amount) {}

    private final VersionedStore<Data> store;
    private final Data data;
    private final Set<UUID> claiming = new HashSet<>();
    private final Logger log;

    RewardPouch(Path file, AtomicFilesInterface files, Logger log) {
        this.log = log;
        this.store = new VersionedStore<>(new VersionedStore.Backend() {
            @Override public String read() {
                try {
                    return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }

            @Override public void write(String value) {
                try {
                    files.write(file, value.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }, Data.class, 1, Map.of(), Data::new, null);
        this.data = store.load();
    }

    public synchronized boolean credit(UUID player, String giftId, ItemStack[] items) {
        Account account = data.players.computeIfAbsent(player.toString(), id -> new Account());
        if (account.credited.contains(giftId)) return false;
        List<Item> copies = new ArrayList<>();
        for (ItemStack item : items) {
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0)
                copies.add(new Item(item.getType().name(), item.getAmount()));
        }
        Gift gift = new Gift(giftId, List.copyOf(copies));
        account.credited.add(giftId);
        account.queue.add(gift);
        try {
            store.save(data);
        } catch (RuntimeException ex) {
            account.credited.remove(giftId);
            account.queue.remove(gift);
            throw ex;
        }
        return true;
    }

    public synchronized int pending(UUID player) {
        Account account = data.players.get(player.toString());
        return account == null ? 0 : account.queue.size();
    }

    public synchronized ClaimResult claim(Player player) {
        UUID id = player.getUniqueId();
        if (!claiming.add(id)) return ClaimResult.BUSY;
        try {
            Account account = data.players.get(id.toString());
            if (account != null && account.inFlight != null) return ClaimResult.RECOVERY_REQUIRED;
            if (account == null || account.queue.isEmpty()) return ClaimResult.EMPTY;
            int delivered = 0;
            while (!account.queue.isEmpty()) {
                Gift gift = account.queue.getFirst();
                if (!fits(player.getInventory().getStorageContents(), gift.items)) break;
                account.inFlight = gift.id;
                try {
                    store.save(data);
                } catch (RuntimeException ex) {
                    account.inFlight = null;
                    throw ex;
                }
                player.getInventory().addItem(stacks(gift));
                account.queue.removeFirst();
                account.inFlight = null;
                store.save(data);
                delivered++;
            }
            return delivered > 0 ? ClaimResult.DELIVERED : ClaimResult.FULL;
        } finally {
            claiming.remove(id);
        }
    }

    /**
     * On join: releases a claim lock left behind and settles a gift that was in flight: when the
     * inventory holds its items it counts as delivered, otherwise it goes back to the queue.
     */
    public synchronized void reconnected(Player player) {
        try {
            claiming.remove(player.getUniqueId());
            Account account = data.players.get(player.getUniqueId().toString());
            if (account == null || account.inFlight == null) return;
            Gift gift = account.queue.isEmpty() ? null : account.queue.getFirst();
            if (gift != null && gift.id.equals(account.inFlight)
                    && holds(player.getInventory().getStorageContents(), gift.items)) account.queue.removeFirst();
            account.inFlight = null;
            store.save(data);
        } catch (RuntimeException ex) {
            log.warning("Gift pouch could not settle " + player.getName() + ": " + ex);
        }
    }

    private static ItemStack[] stacks(Gift gift) {
        ItemStack[] out = new ItemStack[gift.items.size()];
        for (int i = 0; i < out.length; i++) {
            Item item = gift.items.get(i);
            out[i] = new ItemStack(material(item), item.amount);
        }
        return out;
    }

    private static Material material(Item item) {
        Material m = Material.matchMaterial(item.material);
        if (m == null) throw new IllegalStateException("Unknown gift material " + item.material);
        return m;
    }

    /** Whether all items fit into a copy of the contents: first onto plain stacks of their type, then into empty slots. */
    static boolean fits(ItemStack[] contents, List<Item> items) {
        int n = contents.length;
        Material[] type = new Material[n];
        int[] amount = new int[n];
        boolean[] fixed = new boolean[n];
        for (int i = 0; i < n; i++) {
            ItemStack s = contents[i];
            if (s == null || s.getType() == Material.AIR || s.getAmount() <= 0) continue;
            type[i] = s.getType();
            amount[i] = s.getAmount();
            fixed[i] = s.hasItemMeta();
        }
        for (Item item : items) {
            Material m = material(item);
            int max = Math.max(1, m.getMaxStackSize());
            int left = item.amount;
            for (int i = 0; i < n && left > 0; i++) {
                if (type[i] != m || fixed[i] || amount[i] >= max) continue;
                int take = Math.min(left, max - amount[i]);
                amount[i] += take;
                left -= take;
            }
            for (int i = 0; i < n && left > 0; i++) {
                if (type[i] != null) continue;
                type[i] = m;
                amount[i] = Math.min(left, max);
                left -= amount[i];
            }
            if (left > 0) return false;
        }
        return true;
    }

    private static boolean holds(ItemStack[] contents, List<Item> items) {
        Map<Material, Integer> have = new HashMap<>();
        for (ItemStack s : contents) if (s != null) have.merge(s.getType(), s.getAmount(), Integer::sum);
        Map<Material, Integer> need = new HashMap<>();
        for (Item item : items) need.merge(material(item), item.amount, Integer::sum);
        return need.entrySet().stream().allMatch(e -> have.getOrDefault(e.getKey(), 0) >= e.getValue());
    }
}
