// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.entity;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.PlainText;

/**
 * An online player. Everything sent to them is printed as {@code [NAME] text} and kept in
 * {@link #received()} (action bars and titles with an {@code [action bar]} / {@code [title]} mark);
 * an opened chest is printed slot by slot (not kept in {@code received()}), and printed again
 * after a tick in which its contents changed. Stand-in members let a test or a person act as the
 * player: {@link #chat}, {@link #click}, {@link #interact},
 * {@link #throwSnowballAt}, {@link #consume}; and read what only this client sees:
 * {@link #fakeBlock}, {@link #sounds()}, {@link #particles(Particle)}, {@link #look()}.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, BlockData> fakeBlocks = new LinkedHashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private final Map<Particle, Integer> particles = new HashMap<>();
    private final Map<Particle, Integer> particlesLooked = new HashMap<>();
    private int soundsLooked;
    private final Set<UUID> hidden = new HashSet<>();
    private boolean op;
    private String locale = "en_us";
    private WeatherType playerWeather;
    private boolean flying;
    private boolean sneaking;
    private int shownRevision = -1;

    public Player(String name, UUID id, Location location) {
        super(name, id, location);
    }

    // Messages.

    @Override
    public void sendMessage(String message) {
        if (message != null) deliver(PlainText.strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        deliver(PlainText.of(message, locale()));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        deliver("[action bar] " + PlainText.of(message, locale()));
    }

    @Override
    public void showTitle(Title title) {
        String sub = PlainText.of(title.subtitle(), locale());
        deliver("[title] " + PlainText.of(title.title(), locale()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    private void deliver(String text) {
        received.add(text);
        synchronized (System.out) {
            for (String line : text.split("\n", -1)) System.out.println("[" + getName() + "] " + line);
        }
    }

    @Override
    public List<String> received() { return received; }

    public Locale locale() { return PlainText.locale(locale); }

    // Permissions and commands.

    @Override
    public boolean hasPermission(String permission) {
        if (op) return true;
        Boolean byDefault = Bukkit.getServer().getPluginManager().permissionDefault(permission, op);
        return byDefault != null && byDefault;
    }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean op) { this.op = op; }

    /** Runs a command line as this player (without the leading slash). */
    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    /** Would resend the command tree to the client; nothing to do here. */
    public void updateCommands() {
    }

    // Online state.

    @Override
    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    public boolean isSneaking() { return sneaking; }

    public boolean isFlying() { return flying; }

    @Override
    protected void changedWorld(World from) {
        call(new PlayerChangedWorldEvent(this, from));
    }

    // What only this client sees.

    /** Shows a block that is not there to this player only. */
    public void sendBlockChange(Location at, BlockData data) {
        fakeBlocks.put(key(at), data);
    }

    /** Stand-in: the last block shown with {@link #sendBlockChange} at this block position, or null. */
    public BlockData fakeBlock(Location at) { return fakeBlocks.get(key(at)); }

    private static String key(Location at) {
        return (at.getWorld() == null ? "" : at.getWorld().getName()) + ":" + at.getBlockX() + "," + at.getBlockY() + ","
                + at.getBlockZ();
    }

    public void setPlayerWeather(WeatherType type) { this.playerWeather = type; }

    /** The personal weather, or null when the player sees the world's. */
    public WeatherType getPlayerWeather() { return playerWeather; }

    public void resetPlayerWeather() { this.playerWeather = null; }

    public void playSound(Location at, Sound sound, float volume, float pitch) { sounds.add(sound.name()); }

    public void playSound(Location at, String sound, float volume, float pitch) { sounds.add(sound); }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) { sounds.add(sound.name().asString()); }

    /** Stand-in: the sounds played to this player, oldest first. */
    public List<String> sounds() { return sounds; }

    public void spawnParticle(Particle particle, Location at, int count) { particles.merge(particle, count, Integer::sum); }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        spawnParticle(particle, at, count);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
                                  double dz, double extra, T data) {
        particles.merge(particle, count, Integer::sum);
    }

    /** Stand-in: how many particles of this kind were shown to this player. */
    public int particles(Particle particle) { return particles.getOrDefault(particle, 0); }

    /**
     * Stand-in: what this player has beside chat, a line each: the inventory by slot, potion
     * effects, freeze ticks, personal weather, the particles and sounds received since the last
     * look (counts by kind) and the blocks shown to this player alone.
     */
    public List<String> look() {
        List<String> out = new ArrayList<>();
        StringBuilder items = new StringBuilder("inventory:");
        ItemStack[] contents = getInventory().getContents();
        for (int i = 0; i < contents.length; i++)
            if (contents[i] != null) items.append(" [").append(i).append("] ").append(describe(contents[i]));
        out.add(items.toString());
        out.add("effects: " + getActivePotionEffects() + ", freeze ticks: " + getFreezeTicks() + ", weather: "
                + (playerWeather == null ? "the world's" : playerWeather));
        Map<String, Integer> seen = new TreeMap<>();
        particles.forEach((kind, n) -> {
            int before = particlesLooked.getOrDefault(kind, 0);
            if (n > before) seen.put(kind.name(), n - before);
        });
        particlesLooked.putAll(particles);
        out.add("particles since the last look: " + seen);
        seen.clear();
        for (String sound : sounds.subList(soundsLooked, sounds.size())) seen.merge(sound, 1, Integer::sum);
        soundsLooked = sounds.size();
        out.add("sounds since the last look: " + seen);
        StringBuilder shown = new StringBuilder("blocks shown to this player alone:");
        fakeBlocks.forEach((at, data) -> shown.append(' ').append(at).append('=').append(data.getAsString()));
        out.add(shown.toString());
        return out;
    }

    // Stand-in actions.

    /**
     * Stand-in: the player types a chat line. Fires {@link AsyncChatEvent}; when nothing cancels
     * it, every viewer (all online players and the console) gets {@code <NAME> message}.
     */
    public void chat(String message) {
        Set<Audience> viewers = new LinkedHashSet<>(Bukkit.getServer().getOnlinePlayers());
        viewers.add(Bukkit.getServer().getConsoleSender());
        AsyncChatEvent event = new AsyncChatEvent(this, viewers, Component.text(message));
        call(event);
        if (event.isCancelled()) return;
        Component line = Component.text("<" + getName() + "> ").append(event.message());
        for (Audience viewer : event.viewers()) viewer.sendMessage(line);
    }

    /**
     * Stand-in: the player clicks a raw slot of the open window. Fires {@link InventoryClickEvent};
     * when nothing cancels it, the click moves items as in the game (pick up, place, swap, shift
     * moves to the other inventory).
     */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        InventoryView view = getOpenInventory();
        InventoryClickEvent event =
                new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, type, action(view, rawSlot, type));
        call(event);
        if (!event.isCancelled() && getOpenInventory() == view) apply(view, rawSlot, type);
        return event;
    }

    /**
     * Stand-in: the player right-clicks an entity with the main hand (sneaking if asked), firing
     * {@link PlayerInteractEntityEvent}. True when not cancelled.
     */
    public boolean interact(Entity target, boolean sneak) {
        boolean was = sneaking;
        sneaking = sneak;
        try {
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, target, EquipmentSlot.HAND);
            call(event);
            return !event.isCancelled();
        } finally {
            sneaking = was;
        }
    }

    private static InventoryAction action(InventoryView view, int raw, ClickType type) {
        ItemStack slot = view.getItem(raw), cursor = view.getCursor();
        if (view.getInventory(raw) == null) return InventoryAction.NOTHING;
        if (type.isShiftClick()) return slot == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (type != ClickType.LEFT && type != ClickType.RIGHT) return InventoryAction.UNKNOWN;
        if (cursor == null) {
            if (slot == null) return InventoryAction.NOTHING;
            return type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        }
        if (slot == null || slot.isSimilar(cursor))
            return type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    private static void apply(InventoryView view, int raw, ClickType type) {
        Inventory inv = view.getInventory(raw);
        if (inv == null) return;
        int index = view.convertSlot(raw);
        ItemStack slot = inv.getItem(index), cursor = view.getCursor();
        switch (action(view, raw, type)) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                var left = other.addItem(slot.clone());
                inv.setItem(index, left.isEmpty() ? null : left.get(0));
            }
            case PICKUP_ALL -> { view.setCursor(slot.clone()); inv.setItem(index, null); }
            case PICKUP_HALF -> {
                ItemStack half = slot.clone();
                half.setAmount((slot.getAmount() + 1) / 2);
                view.setCursor(half);
                ItemStack rest = slot.clone();
                rest.setAmount(slot.getAmount() - half.getAmount());
                inv.setItem(index, rest);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = slot == null ? 0 : slot.getAmount();
                int room = Math.max(0, cursor.getMaxStackSize() - have);
                int move = Math.min(room, type == ClickType.LEFT ? cursor.getAmount() : 1);
                ItemStack put = cursor.clone();
                put.setAmount(have + move);
                inv.setItem(index, put);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - move);
                view.setCursor(rest);
            }
            case SWAP_WITH_CURSOR -> { inv.setItem(index, cursor); view.setCursor(slot.clone()); }
            default -> { }
        }
    }

    /**
     * Stand-in: the player throws a snowball that hits the target (see {@link Snowball#hit}).
     * Outside creative mode it uses up one snowball from the inventory; without one nothing is
     * thrown and the answer is false.
     */
    public boolean throwSnowballAt(Entity target) {
        if (getGameMode() != GameMode.CREATIVE) {
            if (!getInventory().contains(Material.SNOWBALL)) return false;
            getInventory().removeItem(new ItemStack(Material.SNOWBALL, 1));
        }
        return new Snowball(getEyeLocation(), this).hit(target);
    }

    /**
     * Stand-in: the player eats or drinks the item. Fires {@link PlayerItemConsumeEvent}; when not
     * cancelled, one such item leaves the inventory. True when eaten.
     */
    public boolean consume(ItemStack item) {
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(this, item.clone(), EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled()) return false;
        ItemStack one = item.clone();
        one.setAmount(1);
        getInventory().removeItem(one);
        return true;
    }

    // Showing windows.

    @Override
    protected void opened(InventoryView view) {
        show(view);
    }

    /** Stand-in: prints the open chest: its title, then each filled slot with name, amount and lore. */
    public void show(InventoryView view) {
        Inventory top = view.getTopInventory();
        shownRevision = top.revision();
        StringBuilder out = new StringBuilder();
        out.append("== ").append(PlainText.of(view.title(), locale())).append(" (").append(top.getSize())
                .append(" slots) ==");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null) out.append('\n').append("  [").append(i).append("] ").append(describe(item));
        }
        synchronized (System.out) {
            for (String line : out.toString().split("\n")) System.out.println("[" + getName() + "] " + line);
        }
    }

    private String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? PlainText.of(meta.displayName(), locale())
                : item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder s = new StringBuilder(item.getAmount() > 1 ? item.getAmount() + " x " + name : name);
        if (meta != null && Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) s.append(" *");
        if (meta != null && meta.hasLore())
            for (Component line : meta.lore()) s.append(" | ").append(PlainText.of(line, locale()));
        return s.toString();
    }

    /**
     * Stand-in: one game tick (see {@link LivingEntity#tick()}); an open chest whose contents
     * changed since it was printed is printed again.
     */
    @Override
    public void tick() {
        super.tick();
        InventoryView view = getOpenInventory();
        if (view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CRAFTING
                && view.getTopInventory().revision() != shownRevision) show(view);
    }
}
