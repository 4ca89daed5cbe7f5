/*
 * Builds the Advent calendar chest menu and sends the join and world-change door reminders. The
 * core menu entry appears only when the feature is on, the player has the permission and the month
 * is November or December. Choosing it runs open, which may hand off to a panel opener before
 * building a 54-slot chest. Every click is cancelled and its work deferred to the next tick. Door,
 * open-all and gift actions re-check state, write through creditDoor and the gift pouch, then
 * redraw with fill. Storage exceptions go to plugin.storageFailure, and plugin.faulted()
 * afterwards gates further storage reads and redraws.
 */
package at.brirotor.winter;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiCallbacks;
import Brirotor.brirotor_core._uiMethods.menu.MenuCategory;
import Brirotor.brirotor_core._uiMethods.settings.PlayerPrefsInterface;
import Brirotor.brirotor_core.item.RewardPouch;

import at.brirotor.winter.season.AdventCalendar;

import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The Advent calendar door grid: one chest, 24 doors, each opened at most once (rules in {@link
 * AdventCalendar}).
 *
 * <p>Opening a door <b>never hands items over directly</b>: the reward is credited to the player's
 * gift pouch (one id per day), and the pouch then tries to deliver it into the inventory.
 *
 * <p>Access requires the {@code winter.calendar} permission.
 */
final class CalendarMenu implements Listener {
  /**
   * Checked for menu visibility and again in open, openChest, the gift click, openDoor, openAll
   * and remind, because each can be reached on its own.
   */
  static final String PERMISSION = "winter.calendar";

  /**
   * Last slot of the bottom control row (45 to 53) of the 54-slot chest.
   */
  private static final int GIFTS_SLOT = 53;
  private static final int INFO_SLOT = 49;

  private final WinterPlugin plugin;
  private final API core;

  CalendarMenu(final WinterPlugin plugin, final API core) {
    this.plugin = plugin;
    this.core = core;
  }

  /**
   * An alternative door panel; it returns true when it handled the player, otherwise {@link
   * #openChest} is shown.
   */
  private Predicate<Player> panelOpener = player -> false;

  /**
   * Replaces the current predicate. The default returns false for everyone, so the chest is shown
   * until another opener is installed. open consults it only after the feature and permission
   * checks pass.
   */
  void panelOpener(final Predicate<Player> opener) {
    this.panelOpener = opener;
  }

  /**
   * A failure to register is logged and swallowed, so the plugin runs on without the menu entry.
   * The visibility test uses getMonthValue() >= 11, so January (1) hides the entry and November
   * (11) shows it.
   */
  void register() {
    try {
      final var lang = plugin.lang();
      core.gui()
          .registerMenu(
              plugin.owner(),
              "advent-calendar",
              lang.ref("calendar-menu"),
              Material.CHEST,
              player ->
                  plugin.calendarSettings().enabled()
                      && player.hasPermission(PERMISSION)
                      && today(player).getMonthValue() >= 11,
              this::open,
              MenuCategory.WORLD.group(),
              lang.ref("calendar-menu-desc"));
    } catch (final RuntimeException unavailable) {
      plugin.getLogger().info("Core menu entry for the Advent calendar unavailable: " + unavailable);
    }
  }

  /** Today's date in the configured zone. */
  LocalDate today() {
    // The configured zone decides where the day boundary falls, which drives door states, the year
    // and the once-a-day reminder.
    return LocalDate.now(plugin.settings().zone());
  }

  /** The player's "today"; currently the same for everyone. */
  LocalDate today(final Player player) {
    // Ignores the player and returns today(), so every player sees the same date.
    return today();
  }

  Set<Integer> opened(final Player player, final int year) {
    // Day numbers already opened by this player in the given year; callers pass the year of
    // today(player).
    return plugin.calendarStore().opened(player.getUniqueId(), year);
  }

  /**
   * The menu item's action: the panel opener when it handles the player, the chest otherwise. The
   * feature switch and the permission are checked first.
   */
  void open(final Player player) {
    // These checks run before the panel opener, so a custom panel is never offered to players who
    // may not use the calendar.
    if (!plugin.calendarSettings().enabled()) {
      plugin.lang().send(player, "feature-off");
      return;
    }
    if (!player.hasPermission(PERMISSION)) {
      plugin.lang().send(player, "calendar-denied");
      return;
    }
    // A true result means the opener showed its own panel, so the chest is skipped.
    if (this.panelOpener.test(player)) {
      return;
    }
    openChest(player);
  }

  /** The chest door grid. */
  void openChest(final Player player) {
    // openChest is package-visible and can be reached without open, so it repeats the feature and
    // permission checks.
    final var s = plugin.calendarSettings();
    if (!s.enabled()) {
      plugin.lang().send(player, "feature-off");
      return;
    }
    if (!player.hasPermission(PERMISSION)) {
      plugin.lang().send(player, "calendar-denied");
      return;
    }
    final var today = today(player);
    // A one-element array lets the click callback refer to the inventory created by this same
    // expression. It is assigned before the player can click, because the chest is only opened
    // further down.
    final Inventory[] holder = new Inventory[1];
    holder[0] =
        core.gui()
            .createInventory(
                plugin.owner(),
                null,
                player.getUniqueId(),
                AdventCalendar.MENU_SIZE,
                plugin.lang().text(player, "calendar-title", "year", today.getYear()),
                new GuiCallbacks() {
                  @Override
                  public void click(final InventoryClickEvent event) {
                    // Cancelling every click keeps the displayed items in place, so nothing can be
                    // taken out or dropped in.
                    event.setCancelled(true);
                    final var slot = event.getRawSlot();
                    // Slot 45 holds the hub compass and 52 the close barrier, as fill places them.
                    // The task runs a tick later and first checks that this exact chest is still
                    // the top inventory, since the player may have closed it or switched menus in
                    // the meantime.
                    if (slot == 45 || slot == 52) {
                      Bukkit.getScheduler()
                          .runTask(
                              plugin.owner(),
                              () -> {
                                if (!player.isOnline()
                                    || !holder[0].equals(player.getOpenInventory().getTopInventory())) {
                                  return;
                                }
                                if (slot == 45) {
                                  WinterPlayerMenu.hub(core, player);
                                } else {
                                  player.closeInventory();
                                }
                              });
                      return;
                    }
                    // Slot 48 is the open-all button. openAll works out for itself which doors are
                    // ready, so the click needs no state of its own.
                    if (slot == 48) {
                      // The work runs on the next tick, outside the click callback.
                      Bukkit.getScheduler()
                          .runTask(
                              plugin.owner(),
                              () -> {
                                if (player.isOnline()
                                    && holder[0].equals(
                                        player.getOpenInventory().getTopInventory())) {
                                  openAll(player);
                                  // fill reads storage, so the redraw is skipped once a failure
                                  // has been recorded.
                                  if (!plugin.faulted()) {
                                    fill(holder[0], player);
                                  }
                                }
                              });
                      return;
                    }
                    // Any slot that is not a door, such as a filler pane or control slot, maps to
                    // 0 and is ignored unless it is the gifts slot.
                    final var day = dayAt(slot);
                    if (day > 0) {
                      Bukkit.getScheduler()
                          .runTask(
                              plugin.owner(),
                              () -> {
                                if (!player.isOnline()) {
                                  return;
                                }
                                // openDoor makes its own feature, permission and door-state
                                // checks, so a stale grid cannot open a door that is not ready.
                                openDoor(player, day);
                                if (!plugin.faulted()) {
                                  fill(holder[0], player);
                                }
                              });
                    } else if (slot == GIFTS_SLOT) {
                      // Claims the pending gifts and shows the feedback on a paper item.
                      Bukkit.getScheduler()
                          .runTask(
                              plugin.owner(),
                              () -> {
                                if (!player.isOnline()) {
                                  return;
                                }
                                if (!holder[0].equals(
                                    player.getOpenInventory().getTopInventory())) {
                                  return;
                                }
                                if (!plugin.calendarSettings().enabled()
                                    || !player.hasPermission(PERMISSION)) {
                                  return;
                                }
                                // The paper with the claim feedback is placed after the redraw,
                                // because fill resets slot 51 to a white pane and would overwrite
                                // it.
                                final String feedback = plugin.claim(player);
                                if (!plugin.faulted()) {
                                  fill(holder[0], player);
                                }
                                holder[0].setItem(
                                    51,
                                    plugin
                                        .lang()
                                        .name(new ItemStack(Material.PAPER), player, feedback));
                              });
                    }
                  }
                });
    // Drawing before opening means the player never sees an empty chest.
    fill(holder[0], player);
    player.openInventory(holder[0]);
  }

  /** The inventory slot of each door, indexed by day - 1. */
  private static final int[] LAYOUT =
      AdventCalendar.layout();

  /** The day behind the grid spot {@code slot}, 0 when it is not a door spot. */
  static int dayAt(final int slot) {
    // Linear scan over the 24 layout slots. The first match wins, so if LAYOUT[0] equals the slot
    // the result is day 1.
    for (var i = 0; i < LAYOUT.length; i++) {
      if (LAYOUT[i] == slot) {
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * Redraws the whole chest from the stored state. The backdrop goes in first, then the doors and
   * controls overwrite their slots, so the order of these blocks matters.
   */
  private void fill(final Inventory inventory, final Player player) {
    final var lang = plugin.lang();
    final var s = plugin.calendarSettings();
    final var today = today(player);
    final var year = today.getYear();
    final var opened = opened(player, year);

    // A frame of alternating red/green panes behind the doors; the control row is white.
    for (var slot = 0; slot < 45; slot++) {
      // Even slots are red and odd slots green: slot 0 is red, slot 1 green, slot 2 red.
      inventory.setItem(
          slot, blank(slot % 2 == 0 ? Material.RED_STAINED_GLASS_PANE : Material.GREEN_STAINED_GLASS_PANE));
    }
    // The bottom row starts white; the buttons, clock and gifts item placed later replace some of
    // these panes.
    for (var slot = 45; slot < AdventCalendar.MENU_SIZE; slot++) {
      inventory.setItem(slot, blank(Material.WHITE_STAINED_GLASS_PANE));
    }

    // Each door's state comes from the date, whether it was opened and the catch-up setting.
    // Locked, ready and missed doors use the day as the stack size, so door 7 shows a count of 7.
    // Opened doors show the reward's material as a single item.
    for (var day = 1; day <= AdventCalendar.DOORS; day++) {
      final var status =
          AdventCalendar.state(day, today, opened.contains(day), s.catchUp());
      final var reward = AdventCalendar.rewardFor(day, s.rewards());
      final var base =
          switch (status) {
            // Locked doors show the date on which they open.
            case LOCKED ->
                lang.lore(
                    lang.name(
                        new ItemStack(Material.IRON_DOOR, day),
                        player,
                        "calendar-door-locked",
                        "day",
                        day),
                    player,
                    "calendar-door-locked-lore",
                    "date",
                    LocalDate.of(year, 12, day));
            // Ready doors get a forced enchantment glint so they stand out from locked and missed
            // ones.
            case READY ->
                glint(
                    lang.lore(
                        lang.name(
                            new ItemStack(Material.CHEST, day),
                            player,
                            "calendar-door-ready",
                            "day",
                            day),
                        player,
                        "calendar-door-ready-lore"));
            // The item name is sent as a translatable component built from the platform's
            // translation key, so each client renders it in its own language.
            case OPENED ->
                lang.lore(
                    lang.name(
                        new ItemStack(reward.material()),
                        player,
                        "calendar-door-opened",
                        "day",
                        day),
                    player,
                    "calendar-door-opened-lore",
                    "amount",
                    reward.amount(),
                    "item",
                    Component.translatable(
                        core.compat().platform().translationKey(reward.material())));
            case MISSED ->
                lang.lore(
                    lang.name(
                        new ItemStack(Material.GRAY_STAINED_GLASS_PANE, day),
                        player,
                        "calendar-door-missed",
                        "day",
                        day),
                    player,
                    "calendar-door-missed-lore");
          };
      // LAYOUT is indexed by day - 1, so day 1 goes to LAYOUT[0].
      inventory.setItem(LAYOUT[day - 1], base);
    }

    // The open-all button appears only when at least two doors wait; with one waiting, that door's
    // own item is enough.
    if (AdventCalendar.waiting(today, opened, s.catchUp()) > 1) {
      inventory.setItem(48, lang.name(new ItemStack(Material.CHEST), player, "calendar-all"));
    }
    inventory.setItem(
        45, lang.name(new ItemStack(Material.COMPASS), player, "menu-hub"));
    inventory.setItem(
        52, lang.name(new ItemStack(Material.BARRIER), player, "menu-close"));

    // The clock shows which day it is and how many doors have waited.
    inventory.setItem(
        INFO_SLOT,
        lang.lore(
            lang.name(new ItemStack(Material.CLOCK), player, "calendar-info", "date", today),
            player,
            "calendar-info-lore",
            "opened",
            opened.size(),
            "doors",
            AdventCalendar.DOORS,
            "waiting",
            AdventCalendar.waiting(today, opened, s.catchUp())));

    // When faulted, the pouch is not queried and the item shows an empty minecart with a count of
    // 0.
    final int pending = plugin.faulted() ? 0 : plugin.gifts().pending(player.getUniqueId());
    inventory.setItem(
        GIFTS_SLOT,
        lang.lore(
            lang.name(
                new ItemStack(
                    pending > 0 ? Material.CHEST_MINECART : Material.MINECART),
                player,
                "calendar-gifts",
                "pending",
                pending),
            player,
            "calendar-gifts-lore"));
  }

  /**
   * Opening a ready door credits one pouch entry, then tries to deliver it into the inventory and
   * reports the outcome.
   */
  void openDoor(final Player player, final int day) {
    // This runs a tick after the click, so the player may have logged out in between.
    if (!player.isOnline()) {
      return;
    }
    final var lang = plugin.lang();
    final var s = plugin.calendarSettings();
    // A recorded storage failure blocks opening entirely and tells the player, unlike the silent
    // feature and permission exits below.
    if (plugin.faulted()) {
      lang.send(player, "faulted");
      return;
    }
    if (!s.enabled() || !player.hasPermission(PERMISSION)) {
      return;
    }
    final var today = today(player);
    final var year = today.getYear();
    final var opened = opened(player, year);
    final var status =
        AdventCalendar.state(day, today, opened.contains(day), s.catchUp());
    // A locked door explains when it opens, then falls through to the READY test and returns.
    // Opened and missed doors return without any message.
    if (status == AdventCalendar.Door.LOCKED) {
      lang.send(
          player,
          "calendar-door-locked-click",
          "day",
          day,
          "date",
          LocalDate.of(year, 12, day));
    }
    if (status != AdventCalendar.Door.READY) {
      return;
    }
    final var reward = AdventCalendar.rewardFor(day, s.rewards());
    try {
      creditDoor(player, year, day, reward);
      // creditDoor can record a failure without throwing, so faulted() is checked before the pouch
      // is claimed.
      if (plugin.faulted()) {
        lang.send(player, "faulted");
        return;
      }

      // Into the inventory at once when there is room; otherwise the pouch keeps it.
      switch (plugin.gifts().claim(player)) {
        case DELIVERED -> {
          lang.send(
              player,
              "calendar-opened",
              "day",
              day,
              "amount",
              reward.amount(),
              "item",
              Component.translatable(core.compat().platform().translationKey(reward.material())));
          player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.4f);
        }
        case BUSY -> lang.send(player, "gift-busy");
        case FULL, EMPTY -> lang.send(player, "calendar-kept", "day", day);
        case RECOVERY_REQUIRED -> lang.send(player, "gift-recovery");
        default -> {
        }
      }
    } catch (final RuntimeException failure) {
      plugin.storageFailure(failure);
      lang.send(player, "faulted");
    }
  }

  /**
   * One door, credited: the reward into the gift pouch, then the door marked as opened, then the
   * community mission contribution.
   */
  private void creditDoor(
      final Player player, final int year, final int day, final AdventCalendar.Reward reward) {
    // The pouch credit comes first, then the door is marked opened, then the mission is credited.
    // An exception stops the remaining steps and reaches the caller's catch. The gift id is
    // derived from year and day, one per door.
    final UUID id = player.getUniqueId();
    plugin
        .gifts()
        .credit(
            id,
            AdventCalendar.giftId(year, day),
            new ItemStack[] {new ItemStack(reward.material(), reward.amount())});
    plugin.calendarStore().open(id, year, day);
    // A door counts toward the community mission.
    if (plugin.missions() != null) {
      plugin.missions().contribute(player, CommunityMissions.Objective.ADVENT_DOOR);
    }
  }

  /**
   * Opens every ready door at once, then claims the pouch once per credited door until a claim
   * stops delivering.
   */
  void openAll(final Player player) {
    // Like openDoor, this runs a tick after the click, so all gates are checked again. A recorded
    // failure returns silently here.
    final var s = plugin.calendarSettings();
    if (!player.isOnline() || plugin.faulted() || !s.enabled() || !player.hasPermission(PERMISSION)) {
      return;
    }
    final var today = today(player);
    // The opened set is read once, before any door in the loop is credited.
    final var opened = opened(player, today.getYear());
    var count = 0;
    try {
      for (var day = 1; day <= AdventCalendar.DOORS; day++) {
        if (AdventCalendar.state(day, today, opened.contains(day), s.catchUp())
            == AdventCalendar.Door.READY) {
          creditDoor(player, today.getYear(), day, AdventCalendar.rewardFor(day, s.rewards()));
          // On a failure mid-loop, the doors credited so far stay credited and the rest are
          // skipped.
          if (plugin.faulted()) {
            plugin.lang().send(player, "faulted");
            return;
          }
          count++;
        }
      }
      if (count == 0) {
        return;
      }
      // Claims once per credited door and stops at the first result that is not DELIVERED. For
      // example, with 3 doors credited, two DELIVERED and then FULL, the sound plays, the batch
      // message reports 3 and the full message follows. The batch count is the number of doors
      // credited, not the number of gifts delivered.
      RewardPouch.ClaimResult lastResult = RewardPouch.ClaimResult.EMPTY;
      var delivered = false;
      for (var i = 0; i < count; i++) {
        lastResult = plugin.gifts().claim(player);
        if (lastResult != RewardPouch.ClaimResult.DELIVERED) {
          break;
        }
        delivered = true;
      }
      if (delivered) {
        player.playSound(player.getLocation(), "minecraft:entity.player.levelup", 0.6f, 1.4f);
      }
      plugin.lang().send(player, "calendar-batch", "count", count);
      switch (lastResult) {
        case BUSY -> plugin.lang().send(player, "gift-busy");
        case FULL -> plugin.lang().send(player, "full");
        case RECOVERY_REQUIRED -> plugin.lang().send(player, "gift-recovery");
        default -> {
        }
      }
    } catch (final RuntimeException failure) {
      plugin.storageFailure(failure);
      plugin.lang().send(player, "faulted");
    }
  }

  @EventHandler
  public void join(final PlayerJoinEvent event) {
    final Player player = event.getPlayer();
    // The visit waits 60 ticks, three seconds at the standard 20 ticks per second, and is dropped
    // if the player has left by then.
    Bukkit.getScheduler()
        .runTaskLater(
            plugin.owner(),
            () -> {
              if (player.isOnline()) {
                visit(player);
              }
            },
            60L);
  }

  @EventHandler
  public void changedWorld(final PlayerChangedWorldEvent event) {
    // A world change triggers the visit at once; remind's world filter decides whether a reminder
    // fits the new world.
    visit(event.getPlayer());
  }

  /** What a visit does, in order: the holiday atmosphere, then at most one door reminder. */
  private void visit(final Player player) {
    // The holiday atmosphere always comes first. The reminder may then do nothing because of its
    // own gates.
    plugin.holidayVisit(player);
    remind(player);
  }

  /**
   * One short reminder when doors wait unopened and the player has not muted it this year: at most
   * once per day. A dismissal stores the year, so it lapses by itself in the next year.
   */
  void remind(final Player player) {
    final var s = plugin.calendarSettings();
    // Reminders require the feature switch, the join-reminder setting, no recorded failure and the
    // permission.
    if (!s.enabled() || !s.joinReminder() || plugin.faulted() || !player.hasPermission(PERMISSION)) {
      return;
    }
    // Only in the worlds the plugin covers.
    if (!plugin.settings().includes(player.getWorld())) {
      return;
    }
    final var today = today();
    final var waiting =
        AdventCalendar.waiting(
            today,
            plugin.calendarStore().opened(player.getUniqueId(), today.getYear()),
            s.catchUp());
    // With no waiting doors nothing is sent and the reminded date is not stored, so a later visit
    // that same day can still remind.
    if (waiting == 0) {
      return;
    }
    final PlayerPrefsInterface prefs = core.settings().prefs();
    // The mute preference holds a year and defaults to 0.0, which matches no calendar year. The
    // reminded preference holds LocalDate.toString() of the last reminder day, so a match means
    // the player was already reminded today.
    if (prefs.number(plugin.owner(), player, "calendar-muted-year", 0.0) == today.getYear()
        || today.toString().equals(prefs.text(plugin.owner(), player, "calendar-reminded", ""))) {
      return;
    }
    // The date is stored before the message is sent, so a world change later the same day finds it
    // and sends nothing.
    prefs.setText(plugin.owner(), player, "calendar-reminded", today.toString());

    final var lang = plugin.lang();
    // The open button calls open, which re-checks the feature and permission on click. The dismiss
    // button stores the year captured when this message was built.
    core.compat()
        .platform()
        .sendMessage(
            player,
            lang.component(player, "calendar-reminder", "count", waiting)
                .append(Component.space())
                .append(
                    core.message()
                        .chat()
                        .button(
                            lang.ref("calendar-open-button"),
                            lang.ref("calendar-open-hover"),
                            CalendarMenu.this::open))
                .append(Component.space())
                .append(
                    core.message()
                        .chat()
                        .button(
                            lang.ref("calendar-dismiss"),
                            lang.ref("calendar-dismiss"),
                            p ->
                                prefs.setNumber(
                                    plugin.owner(),
                                    p,
                                    "calendar-muted-year",
                                    today.getYear()))));
  }

  /**
   * Filler panes hide their tooltip, so hovering the backdrop shows nothing.
   */
  private static ItemStack blank(final Material material) {
    final var item = new ItemStack(material);
    final var meta = item.getItemMeta();
    meta.setHideTooltip(true);
    item.setItemMeta(meta);
    return item;
  }

  /**
   * Adds the glint to the item it is given and returns that same item, so it can wrap an item
   * expression.
   */
  private static ItemStack glint(final ItemStack item) {
    final var meta = item.getItemMeta();
    meta.setEnchantmentGlintOverride(true);
    item.setItemMeta(meta);
    return item;
  }
}
