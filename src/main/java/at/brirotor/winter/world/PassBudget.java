/*
 * Tracks what one engine pass may still spend. Changes accrue fractionally, tick by tick, up to
 * one full pass, while columns, skips, search cells and rays are refilled to fixed amounts every
 * tick. tick must run at the start of each tick; the may and column methods ask for budget, and
 * the matching past-tense methods pay for it.
 */
package at.brirotor.winter.world;

/**
 * Per-tick budget for one engine pass: block changes (with a reserved
 * share for frost), column visits, cheap skips, neighbourhood search
 * cells and wind rays.
 */
public final class PassBudget {

    /** Frost's reserved share of the changes is one part in this many. */
    static final int FROST_SHARE_DIVISOR = 4;

    /**
     * Changes are fractional so a pass spread over many ticks still gets its changes: maxChanges
     * 10 over period 40 adds 0.25 a tick, allowing one change every fourth tick.
     */
    private double changes;
    /**
     * frostShare is a separate counter, not carved out of changes; frost changes pay from both.
     */
    private double frostShare;
    private int snowColumns;
    private int frostColumns;
    private int waterSkips;
    private int idleSkips;
    private int frostIdleSkips;
    private int cells;
    private int cellLimit;
    /**
     * Set once any search has run this tick; until then, the first search is allowed whatever its
     * bound.
     */
    private boolean searched;
    public static final int RAYS_PER_TICK = 128;
    private int rays;

    /**
     * Adds this tick's share of changes, capped at one full pass, and
     * resets the per-tick column, skip, search and ray budgets.
     *
     * @param maxChanges      the changes allowed per pass
     * @param period          how many ticks one pass spans
     * @param columnsThisTick columns this pass visits each tick
     * @param searchBudget    the cell budget for neighbourhood searches
     */
    public void tick(int maxChanges, int period, int columnsThisTick, int searchBudget) {
        int max = Math.max(1, maxChanges);
        // Example: maxChanges 100 with period 20 adds 5 a tick, capped at 100, and frost's share
        // gains 1.25 a tick, capped at 25. Unspent changes carry over to later ticks.
        changes = Math.min(changes + (double) maxChanges / period, max);
        double share = Math.max(1.0, max / (double) FROST_SHARE_DIVISOR);
        frostShare = Math.min(frostShare + (double) maxChanges / period / FROST_SHARE_DIVISOR, share);
        snowColumns = columnsThisTick;
        frostColumns = columnsThisTick;
        waterSkips = columnsThisTick * 8;
        idleSkips = columnsThisTick * 8;
        frostIdleSkips = columnsThisTick * 8;
        // Searches get half the given budget, and at least 1.
        cellLimit = Math.max(1, searchBudget / 2);
        cells = 0;
        searched = false;
        rays = RAYS_PER_TICK;
    }

    /** Whether at least 8 rays are left to trace. */
    public boolean mayTrace() {
        return rays >= 8;
    }

    public void traced(int count) {
        // Any count is subtracted, so rays can fall below the 8 that mayTrace asks for.
        rays -= count;
    }

    /** Rays left this tick. */
    public int rays() {
        return rays;
    }

    public boolean mayChange() {
        return changes >= 1;
    }

    public void changed() {
        changes -= 1;
    }

    public double changes() {
        return changes;
    }

    /** Whether frost may make a change; with {@code reservedOnly} it must
     *  also fit frost's reserved share. */
    public boolean frostMayChange(boolean reservedOnly) {
        // changed() does not touch frostShare, so other work cannot use up frost's reserve, but
        // frost still needs a change from the shared account.
        return changes >= 1 && (!reservedOnly || frostShare >= 1);
    }

    /** Frost changes pay the shared account and use up the reserved share. */
    public void frostChanged() {
        changes -= 1;
        // The reserve never drops below 0, so frost changes made without reservedOnly keep drawing
        // on the shared account after the reserve is spent.
        frostShare = Math.max(0, frostShare - 1);
    }

    public boolean snowColumn() {
        if (snowColumns <= 0) {
            return false;
        }
        snowColumns--;
        return true;
    }

    /** Frost has its own column budget, separate from snow's. */
    public boolean frostColumn() {
        if (frostColumns <= 0) {
            return false;
        }
        frostColumns--;
        return true;
    }

    /** A skipped water column uses a skip and gives its snow column back. */
    public boolean waterSkip() {
        if (waterSkips <= 0) {
            return false;
        }
        waterSkips--;
        // Because the column is given back, up to 8 skips per budgeted column can pass before
        // visits run out.
        snowColumns++;
        return true;
    }

    /** An idle column uses a skip and gives its snow column back. */
    public boolean idleSkip() {
        if (idleSkips <= 0) {
            return false;
        }
        idleSkips--;
        snowColumns++;
        return true;
    }

    /** An idle frost column uses a frost skip and gives its frost column back. */
    public boolean frostIdleSkip() {
        if (frostIdleSkips <= 0) {
            return false;
        }
        frostIdleSkips--;
        frostColumns++;
        return true;
    }

    /** Returns a frost column that was not used. */
    public void frostColumnBack() {
        frostColumns++;
    }

    /** A search may run if none has yet, or if its bound fits what is left. */
    public boolean maySearch(int bound) {
        // Example: a search budget of 100 gives a limit of 50. After a first search that visited
        // 40 cells, a bound of 13 is refused, since 53 > 50.
        return !searched || cells + bound <= cellLimit;
    }

    /** Records the cells a search actually visited. */
    public void searched(int visited) {
        searched = true;
        cells += visited;
    }

    public int cells() {
        return cells;
    }
}
