/*
 * Tracks elapsed time against a per-pass limit and estimates per-operation write and apply costs
 * as capped moving averages. Call start before each pass; the learned costs carry over from pass
 * to pass. more and moreWithin compare elapsed time plus the estimate for the queued work against
 * the limit.
 */
package at.brirotor.winter.world;

import java.util.function.LongSupplier;

/**
 * Time budget for a batch of work. Learns per-operation write and apply
 * costs as moving averages and decides whether more work still fits into
 * the limit.
 */
public final class TimeBudget {

    private final LongSupplier clock;
    private long start;
    private long limit;
    /**
     * Both costs start at 20 microseconds, so before any measurement 10 queued operations reserve
     * 400000 ns.
     */
    private double writeCost = 20_000;
    private double applyCost = 20_000;

    public TimeBudget(LongSupplier clock) {
        this.clock = clock;
    }

    public void start(long limitNanos) {
        // elapsed is measured from this point.
        this.start = clock.getAsLong();
        this.limit = limitNanos;
    }

    /** Whether a limit is set. */
    public boolean on() {
        return limit > 0;
    }

    /** The limit of this pass in nanoseconds. */
    public long limit() {
        return limit;
    }

    /** Nanoseconds since [#start]. */
    public long elapsed() {
        return clock.getAsLong() - start;
    }

    /** Current clock value. */
    public long now() {
        return clock.getAsLong();
    }

    /**
     * Whether [queued] more operations fit into the limit; always true
     * without a limit.
     */
    public boolean more(int queued) {
        // A limit of zero or less means unlimited. Because the comparison is strict, work that
        // would exactly reach the limit does not fit.
        return limit <= 0 || elapsed() + reserve(queued) < limit;
    }

    /** Like [#more], but against the given share of the limit. */
    public boolean moreWithin(int queued, double share) {
        // Example: a share of 0.5 with a 10 ms limit stops admitting work at 5 ms, counting the
        // reserve.
        return limit <= 0 || elapsed() + reserve(queued) < limit * share;
    }

    /** Estimated apply cost per operation (nanos). */
    public double applyCost() {
        return applyCost;
    }

    /** Estimated write cost per operation (nanos). */
    public double writeCost() {
        return writeCost;
    }

    /** Estimated time for [queued] operations, write and apply combined. */
    public long reserve(int queued) {
        return (long) (queued * (writeCost + applyCost));
    }

    /** Records a measured write time for the given number of changes. */
    public void measuredWrite(long nanos, int changes) {
        // Zero changes are ignored, which also avoids dividing by zero.
        if (changes > 0) writeCost = blend(writeCost, nanos / (double) changes);
    }

    /** Records a measured apply time for the given number of changes. */
    public void measuredApply(long nanos, int changes) {
        if (changes > 0) applyCost = blend(applyCost, nanos / (double) changes);
    }

    /** Moving average with each sample capped, so single outliers cannot skew it much. */
    private static double blend(double old, double sample) {
        // Each sample weighs 20 percent. Example: old 20000 and sample 100000 give 36000, and a
        // sample of 9000000 counts as 5000000.
        return old * 0.8 + Math.min(sample, 5_000_000.0) * 0.2;
    }
}
