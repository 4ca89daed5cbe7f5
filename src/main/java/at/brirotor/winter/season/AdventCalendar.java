/*
 * Computes everything the December advent calendar needs without holding any state: the caller
 * keeps the set of taken days and passes it in. Settings.read turns reward texts into validated
 * rewards. state decides from the date, the taken flag and the catch-up rule whether a door is
 * locked, ready, opened or missed, and waiting counts the ready doors. rewardFor, giftId and
 * layout map a day to its reward, its gift id and its menu slot.
 */
package at.brirotor.winter.season;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/** Rules and layout logic for the 24-door advent calendar. */
public final class AdventCalendar {
	/**
	 * Doors are numbered 1..DOORS throughout, and layout stores day d at index d - 1.
	 */
	public static final int DOORS = 24;
	public static final int MENU_SIZE = 54;

	public enum Door { LOCKED, READY, OPENED, MISSED }

	public record Reward(Material material, int amount) {}

	/**
	 * When built by read, rewards is never empty, which the modulo in rewardFor relies on.
	 */
	public record Settings(boolean enabled, boolean catchUp, boolean joinReminder, List<Reward> rewards) {
		public static final List<String> DEFAULT_REWARDS = List.of(
				"COOKIE 6", "SWEET_BERRIES 12", "PUMPKIN_PIE 2", "CANDLE 3", "GLOW_BERRIES 8", "SPRUCE_SAPLING 4",
				"HONEY_BOTTLE 2", "SNOWBALL 16", "RED_CANDLE 2", "BAKED_POTATO 6", "LANTERN 2", "GOLDEN_CARROT 3",
				"CAKE 1", "FIREWORK_ROCKET 8", "MUSHROOM_STEW 1", "GREEN_CANDLE 2", "EXPERIENCE_BOTTLE 4",
				"RABBIT_STEW 1", "LEATHER_BOOTS 1", "GLOW_INK_SAC 4", "AMETHYST_SHARD 4", "LEATHER_CHESTPLATE 1",
				"GOLDEN_APPLE 1", "DIAMOND 1");

		/** Reads and validates the advent-calendar.* entries, throwing IllegalArgumentException on a bad reward. */
		public static Settings read(final FileConfiguration config) {
			List<String> texts = config.getStringList("advent-calendar.rewards");
			// An absent or empty list falls back to DEFAULT_REWARDS; the first bad entry aborts
			// the whole read.
			if (texts.isEmpty()) texts = DEFAULT_REWARDS;
			final List<Reward> rewards = new ArrayList<>();
			for (final String text : texts) rewards.add(validate(parse(text)));
			return new Settings(
					config.getBoolean("advent-calendar.enabled", true),
					config.getBoolean("advent-calendar.catch-up", true),
					config.getBoolean("advent-calendar.join-reminder", true),
					List.copyOf(rewards));
		}
	}

	private AdventCalendar() {}

	/** Doors open on their day, December only; past doors stay ready when catch-up is allowed, else they are missed. */
	public static Door state(final int day, final LocalDate today, final boolean taken, final boolean catchUp) {
		// A taken gift shows as opened whatever the date.
		if (taken) return Door.OPENED;
		// Outside December every untaken door is locked; in December a later day is still locked,
		// so door 5 is locked on the 3rd.
		if (today.getMonthValue() != 12 || today.getDayOfMonth() < day) return Door.LOCKED;
		// Door 5 is ready on the 5th; on the 10th it is ready with catch-up and missed without it.
		return today.getDayOfMonth() == day || catchUp ? Door.READY : Door.MISSED;
	}

	/** Days already open whose gift is not yet taken. */
	public static int waiting(final LocalDate today, final Set<Integer> takenDays, final boolean catchUp) {
		int count = 0;
		// Opened, missed and locked doors are not counted.
		for (int day = 1; day <= DOORS; day++)
			if (state(day, today, takenDays.contains(day), catchUp) == Door.READY) count++;
		return count;
	}

	/** Gift id of one calendar door in the given year. */
	public static String giftId(final int year, final int day) {
		return year + "/CALENDAR/" + day;
	}

	/** Rewards cycle through the list by day. */
	public static Reward rewardFor(final int day, final List<Reward> rewards) {
		// With 5 rewards, day 7 takes index (7 - 1) % 5 = 1, the second reward; an empty list
		// would make the modulo throw.
		return rewards.get((day - 1) % rewards.size());
	}

	/** Parses 'MATERIAL [amount]'; unknown materials and bad amounts throw. */
	public static Reward parse(final String text) {
		// Leading, trailing and repeated whitespace is ignored; a blank text splits into one empty
		// part and is rejected.
		final String[] parts = text.trim().split("\\s+");
		if (parts.length < 1 || parts.length > 2 || parts[0].isEmpty())
			throw new IllegalArgumentException("advent-calendar.rewards entry '" + text
					+ "' must be 'MATERIAL amount'");
		final Material material = Material.matchMaterial(parts[0]);
		if (material == null) throw new IllegalArgumentException("advent-calendar.rewards: unknown material " + parts[0]);
		final int amount;
		try {
			// The amount defaults to 1, so "DIAMOND" equals "DIAMOND 1".
			amount = parts.length == 2 ? Integer.parseInt(parts[1]) : 1;
		} catch (final NumberFormatException badAmount) {
			throw new IllegalArgumentException("advent-calendar.rewards: invalid amount in '" + text + "'");
		}
		if (amount < 1) throw new IllegalArgumentException("advent-calendar.rewards: amount must be at least 1 in '" + text + "'");
		return new Reward(material, amount);
	}

	/** A reward must be an item and fit a single stack. */
	private static Reward validate(final Reward reward) {
		// This runs after parse, so the material is never null here.
		if (!reward.material().isItem() || reward.material().isAir())
			throw new IllegalArgumentException("advent-calendar.rewards: " + reward.material() + " is not an item");
		if (reward.amount() > reward.material().getMaxStackSize())
			throw new IllegalArgumentException("advent-calendar.rewards: at most "
					+ reward.material().getMaxStackSize() + " " + reward.material());
		return reward;
	}

	/**
	 * Door slots for days 1..24: the first 45 menu slots shuffled with a fixed seed,
	 * so the layout is the same for every player.
	 */
	public static int[] layout() {
		final List<Integer> slots = new ArrayList<>();
		// MENU_SIZE - 9 keeps the menu's last row of nine slots free of doors.
		for (int slot = 0; slot < MENU_SIZE - 9; slot++) slots.add(slot);
		// A Random with a fixed seed produces the same shuffle on every call and every run.
		Collections.shuffle(slots, new Random(1224));
		final int[] doors = new int[DOORS];
		// Slots come from one permutation, so no two doors share a slot.
		for (int day = 0; day < DOORS; day++) doors[day] = slots.get(day);
		return doors;
	}
}
