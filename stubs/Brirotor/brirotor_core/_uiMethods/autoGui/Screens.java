/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The shared plumbing of Core's screens, one per Core plugin: chest holders whose clicks are
 * cancelled and routed (an action runs on the next tick while the same view is open), chat prompts
 * answered by the player's next chat line, chat buttons used through the /corebutton command, the
 * yes/no confirm chest, text rendering of refs, and dropping an owner's entries on its disable.
 */
package Brirotor.brirotor_core._uiMethods.autoGui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.translation.GlobalTranslator;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class Screens implements Listener {
    private static final Map<Plugin, Screens> KITS = new HashMap<>();
    private static final long BUTTON_MILLIS = 10 * 60_000L;

    private final Plugin core;
    private final Map<String, Button> buttons = new HashMap<>();
    private final Map<UUID, Prompt> prompts = new HashMap<>();
    private final List<Consumer<Plugin>> disableHooks = new ArrayList<>();

    private Screens(Plugin core) {
        this.core = core;
    }

    /** The kit of this Core plugin, created (listener and /corebutton command) on first use. */
    public static synchronized Screens of(Plugin core) {
        Screens kit = KITS.get(core);
        if (kit != null) return kit;
        kit = new Screens(core);
        KITS.put(core, kit);
        Bukkit.getServer().getPluginManager().registerEvents(kit, core);
        CommandMap map = Bukkit.getServer().getCommandMap();
        if (map.getCommand("corebutton") == null) map.register("brirotor_core", new ButtonCommand(core));
        return kit;
    }

    public Plugin core() {
        return core;
    }

    /** Runs the task on the next tick, on the main thread. */
    public void later(Runnable task) {
        Bukkit.getScheduler().runTask(core, task);
    }

    /** Called with each plug-in that is disabled, to drop what it registered. */
    public void onDisable(Consumer<Plugin> hook) {
        disableHooks.add(hook);
    }

    // ---- chests -------------------------------------------------------------------------------

    /** A Core chest: either project callbacks get every click, or per-slot actions run. */
    public static final class Chest implements InventoryHolder {
        final Plugin owner;
        final GuiCallbacks callbacks;
        private final Inventory inventory;
        private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();
        private Consumer<Player> onClose;

        Chest(Plugin owner, int size, String title, GuiCallbacks callbacks) {
            this.owner = owner;
            this.callbacks = callbacks;
            this.inventory = Bukkit.createInventory(this, size, title);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void set(int slot, ItemStack item, BiConsumer<Player, ClickType> action) {
            inventory.setItem(slot, item);
            if (action == null) actions.remove(slot);
            else actions.put(slot, action);
        }

        public void clear() {
            inventory.clear();
            actions.clear();
        }

        /** Runs once when the player closes this chest; replaced or dropped with null. */
        public void onClose(Consumer<Player> onClose) {
            this.onClose = onClose;
        }
    }

    public Chest chest(Plugin owner, int size, String title, GuiCallbacks callbacks) {
        return new Chest(owner, size, strip(title), callbacks);
    }

    /** Whether this chest is the top inventory the player looks at. */
    public static boolean showing(Player player, Chest chest) {
        return player.isOnline() && player.getOpenInventory().getTopInventory() == chest.getInventory();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void click(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Chest chest)) return;
        event.setCancelled(true);
        if (chest.callbacks != null) {
            chest.callbacks.click(event);
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        BiConsumer<Player, ClickType> action = slot >= 0 && slot < top.getSize() ? chest.actions.get(slot) : null;
        if (action == null) return;
        ClickType type = event.getClick();
        later(() -> {
            if (showing(player, chest)) action.accept(player, type);
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Chest) event.setCancelled(true);
    }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Chest chest) || chest.onClose == null) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        Consumer<Player> then = chest.onClose;
        chest.onClose = null;
        later(() -> then.accept(player));
    }

    // ---- confirm ------------------------------------------------------------------------------

    /** A small chest with yes and no; each answer runs only while stillValid holds. */
    public void confirm(Plugin owner, Player player, String title, String message, Runnable onYes,
                        Runnable onNo, Predicate<Player> stillValid) {
        Chest chest = chest(owner, 9, title, null);
        List<String> lore = List.of(strip(message));
        chest.set(2, item(Material.GREEN_STAINED_GLASS_PANE, "Yes", lore), (p, click) -> {
            p.closeInventory();
            if (stillValid == null || stillValid.test(p)) onYes.run();
        });
        chest.set(4, item(Material.PAPER, strip(message), List.of()), null);
        chest.set(6, item(Material.RED_STAINED_GLASS_PANE, "No", lore), (p, click) -> {
            p.closeInventory();
            if (onNo != null && (stillValid == null || stillValid.test(p))) onNo.run();
        });
        player.openInventory(chest.getInventory());
    }

    // ---- chat prompts -------------------------------------------------------------------------

    private record Prompt(Plugin owner, Consumer<String> answer, Runnable cancel, Runnable timeout,
                          Predicate<Player> stillValid) {}

    /**
     * The player's next chat line goes to answer (typing "cancel" runs cancel); after the given
     * seconds of silence timeout runs (null: dropped silently). stillValid is checked first.
     */
    public void prompt(Plugin owner, Player player, Consumer<String> answer, Runnable cancel,
                       Runnable timeout, Predicate<Player> stillValid, int seconds) {
        UUID id = player.getUniqueId();
        Prompt prompt = new Prompt(owner, answer, cancel, timeout, stillValid);
        synchronized (prompts) {
            prompts.put(id, prompt);
        }
        Bukkit.getScheduler().runTaskLater(core, () -> {
            if (!take(id, prompt)) return;
            if (timeout != null && valid(player, prompt)) timeout.run();
        }, seconds * 20L);
    }

    /** Ends the player's open prompt as if "cancel" was typed; false if none is open. */
    public boolean cancelPrompt(Player player) {
        Prompt prompt;
        synchronized (prompts) {
            prompt = prompts.remove(player.getUniqueId());
        }
        if (prompt == null) return false;
        if (prompt.cancel() != null && valid(player, prompt)) prompt.cancel().run();
        return true;
    }

    private boolean take(UUID id, Prompt prompt) {
        synchronized (prompts) {
            return prompts.remove(id, prompt);
        }
    }

    private static boolean valid(Player player, Prompt prompt) {
        return player.isOnline() && (prompt.stillValid() == null || prompt.stillValid().test(player));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void chat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt;
        synchronized (prompts) {
            prompt = prompts.get(player.getUniqueId());
        }
        if (prompt == null) return;
        event.setCancelled(true);
        String line = plain(event.message());
        later(() -> {
            if (!take(player.getUniqueId(), prompt) || !valid(player, prompt)) return;
            if (line.trim().equalsIgnoreCase("cancel")) {
                if (prompt.cancel() != null) prompt.cancel().run();
            } else {
                prompt.answer().accept(line);
            }
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        synchronized (prompts) {
            prompts.remove(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void disable(PluginDisableEvent event) {
        Plugin plugin = event.getPlugin();
        if (plugin == core) {
            synchronized (Screens.class) {
                KITS.remove(core);
            }
        }
        synchronized (prompts) {
            prompts.values().removeIf(p -> p.owner() == plugin);
        }
        for (Player player : List.copyOf(Bukkit.getServer().getOnlinePlayers())) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Chest chest
                    && (chest.owner == plugin || plugin == core)) {
                chest.onClose = null;
                player.closeInventory();
            }
        }
        for (Consumer<Plugin> hook : disableHooks) hook.accept(plugin);
    }

    // ---- chat buttons -------------------------------------------------------------------------

    private record Button(Consumer<Player> action, String permission, long until) {}

    /** A clickable [label] that runs the action for a player who uses it (about 10 minutes). */
    public Component button(Component label, Component hover, String permission, Consumer<Player> action) {
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString().substring(0, 8);
        synchronized (buttons) {
            buttons.values().removeIf(b -> b.until() < now);
            buttons.put(id, new Button(action, permission, now + BUTTON_MILLIS));
        }
        Component text = Component.text("[").append(label).append(Component.text("]"))
            .color(NamedTextColor.AQUA).clickEvent(ClickEvent.runCommand("/corebutton " + id));
        return hover == null ? text : text.hoverEvent(HoverEvent.showText(hover));
    }

    private static final class ButtonCommand extends Command {
        private final Plugin core;

        ButtonCommand(Plugin core) {
            super("corebutton");
            this.core = core;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            Screens kit;
            synchronized (Screens.class) {
                kit = KITS.get(core);
            }
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Only players can use chat buttons.");
                return true;
            }
            Button button = null;
            if (kit != null && args.length == 1) {
                synchronized (kit.buttons) {
                    button = kit.buttons.get(args[0]);
                }
            }
            if (button == null || button.until() < System.currentTimeMillis()) {
                player.sendMessage(Component.text("This button has expired.", NamedTextColor.RED));
            } else if (button.permission() != null && !player.hasPermission(button.permission())) {
                player.sendMessage(Component.text("You may not use this button.", NamedTextColor.RED));
            } else {
                button.action().accept(player);
            }
            return true;
        }
    }

    // ---- text ---------------------------------------------------------------------------------

    /** A ref rendered for the player; plain text that is no registered key renders as itself. */
    public static String text(String ref, Player player) {
        if (ref == null) return "";
        return strip(plain(GlobalTranslator.render(Component.translatable(ref), locale(player))));
    }

    /** A component rendered for the player as plain text. */
    public static String text(Component component, Player player) {
        return strip(plain(GlobalTranslator.render(component, locale(player))));
    }

    public static Locale locale(Player player) {
        return player == null || player.locale() == null ? Locale.ENGLISH : player.locale();
    }

    public static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        ComponentFlattener.basic().flatten(component, out::append);
        return out.toString();
    }

    /** Drops §-colour codes of legacy text. */
    public static String strip(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("§.", "");
    }

    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name).decoration(TextDecoration.ITALIC, false));
        List<Component> lines = new ArrayList<>();
        for (String line : lore) {
            for (String part : line.split("\n")) {
                lines.add(Component.text(part, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            }
        }
        meta.lore(lines);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack glint(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    /** A message in chat: red for an error. */
    public static void tell(Player player, String message, boolean error) {
        if (message == null || message.isEmpty()) return;
        player.sendMessage(Component.text(strip(message), error ? NamedTextColor.RED : NamedTextColor.GREEN));
    }
}
