/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The player picker chest: one item per candidate (denied ones grey with the reason), a click
 * selects one, Confirm calls onPick (an error keeps the picker open), Close or closing the chest
 * ends without picking. It ends through the PickReturn, or back to the panel it was opened from.
 */
package Brirotor.brirotor_core.picker;

import Brirotor.brirotor_core._uiMethods.autoGui.Screens;
import Brirotor.brirotor_core.panel.PanelAction;
import Brirotor.brirotor_core.panel.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class PickerService {
    private static final double NEARBY = 32;
    private final Screens kit;

    public PickerService(Screens kit) {
        this.kit = kit;
    }

    /** Shows the picker in place of the panel; afterwards the panel is shown again. */
    public Result players(PanelAction action, PlayerPick pick) {
        try {
            show(kit.core(), action.player(), pick, p -> action.reopen());
            return Result.ok();
        } catch (RuntimeException failure) {
            return Result.error(String.valueOf(failure.getMessage()));
        }
    }

    public void players(Plugin owner, Player viewer, PlayerPick pick, PickReturn back) {
        show(owner, viewer, pick, back::back);
    }

    private void show(Plugin owner, Player viewer, PlayerPick pick, Consumer<Player> back) {
        Map<UUID, Player> found = new LinkedHashMap<>();
        for (PlayerSource source : pick.sources) {
            for (Player other : Bukkit.getServer().getOnlinePlayers()) {
                if (source == PlayerSource.NEARBY && (other.getWorld() != viewer.getWorld()
                        || other.getLocation().distanceSquared(viewer.getLocation()) > NEARBY * NEARBY)) continue;
                if (other == viewer ? !pick.includeSelf : !viewer.canSee(other)) continue;
                found.putIfAbsent(other.getUniqueId(), other);
            }
        }
        List<Candidate> candidates = new ArrayList<>();
        for (Player p : found.values()) candidates.add(new Candidate(p.getUniqueId(), p.getName()));
        Screens.Chest chest = kit.chest(owner, 54, Screens.text(pick.titleRef, viewer), null);
        UUID[] selected = new UUID[1];
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            chest.clear();
            for (int i = 0; i < candidates.size() && i < 45; i++) {
                Candidate c = candidates.get(i);
                PickVerdict verdict = pick.rule.apply(viewer, c);
                if (!verdict.allowed) {
                    chest.set(i, Screens.item(Material.GRAY_DYE, c.name, List.of(Screens.text(verdict.reasonRef, viewer))), null);
                    continue;
                }
                boolean on = c.id.equals(selected[0]);
                ItemStack item = Screens.item(Material.PAPER, (on ? "▶ " : "") + c.name, List.of());
                chest.set(i, on ? Screens.glint(item) : item, (p, click) -> {
                    selected[0] = c.id;
                    draw[0].run();
                });
            }
            chest.set(45, Screens.item(Material.BARRIER, "Close", List.of()), (p, click) -> {
                chest.onClose(null);
                p.closeInventory();
                back.accept(p);
            });
            List<String> lore = pick.subtitleRef == null ? List.of() : List.of(Screens.text(pick.subtitleRef, viewer));
            chest.set(49, Screens.item(Material.LIME_DYE, "Confirm", lore), (p, click) -> {
                List<Candidate> chosen = candidates.stream().filter(c -> c.id.equals(selected[0])).toList();
                Result result = pick.onPick.apply(p, new Picks(chosen));
                if (result != null && !result.success()) {
                    Screens.tell(p, result.message(), true);
                    return;
                }
                if (result != null) Screens.tell(p, result.message(), false);
                chest.onClose(null);
                p.closeInventory();
                back.accept(p);
            });
        };
        draw[0].run();
        chest.onClose(back);
        viewer.openInventory(chest.getInventory());
    }
}
