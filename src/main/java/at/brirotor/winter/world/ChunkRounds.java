/*
 * Schedules round-robin work over a queue of chunk keys: run takes chunks from the front and puts
 * them back at the end, one visit each, until the budget refuses. A visit either advances the
 * chunk's record cursor through Chunks.nextActive and Work.record, or samples its landscape, and
 * it alternates the two when both apply. In settling mode, chunks that stay idle or unchanged long
 * enough leave the queue for settled, and wake or wakeAll brings them back. Chunks found unloaded
 * are dropped from all bookkeeping.
 */
package at.brirotor.winter.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

final class ChunkRounds<K> {

  /**
   * Ties Budget to PassBudget's snow counters. back does nothing here, while the frost version
   * calls frostColumnBack.
   */
  static Budget snow(PassBudget budget) {
    return new Budget() {
      public boolean visit() {
        return budget.mayChange() && budget.snowColumn();
      }

      public void idle() {
        budget.idleSkip();
      }

      public void changed() {
        budget.changed();
      }

      public void back() {
      }
    };
  }

  static Budget frost(PassBudget budget, boolean reservedOnly) {
    return new Budget() {
      public boolean visit() {
        return budget.frostMayChange(reservedOnly) && budget.frostColumn();
      }

      public void idle() {
        budget.frostIdleSkip();
      }

      public void changed() {
        budget.frostChanged();
      }

      public void back() {
        budget.frostColumnBack();
      }
    };
  }

  /**
   * visit is asked before each chunk. idle, changed and back report how that visit ended; back
   * means the visit was undone and will be retried.
   */
  interface Budget {

    boolean visit();

    void idle();

    void changed();

    void back();
  }

  /**
   * records and pending are only read while settling, so their defaults matter only then.
   */
  interface Chunks<K> {

    boolean loaded(K chunk);

    int nextActive(K chunk, int from);

    boolean samples(K chunk);

    default int records(K chunk) {
      return 0;
    }

    default boolean pending(K chunk) {
      return false;
    }
  }

  /**
   * record and landscape return whether they changed anything. deferred always stops the run;
   * incomplete stops it only while settling.
   */
  interface Work<K> {

    boolean record(K chunk, int cell);

    boolean landscape(K chunk, int turn);

    default boolean deferred() {
      return false;
    }

    default boolean incomplete() {
      return false;
    }
  }

  /**
   * time is checked first, so once it runs out no inner visit is spent.
   */
  static Budget timed(Budget inner, BooleanSupplier time) {
    return new Budget() {
      public boolean visit() {
        return time.getAsBoolean() && inner.visit();
      }

      public void idle() {
        inner.idle();
      }

      public void changed() {
        inner.changed();
      }

      public void back() {
        inner.back();
      }
    };
  }

  /**
   * Number of clean visits in a row a chunk needs before it settles, never below 512: 300 records
   * need 600.
   */
  static int need(int records) {
    return 2 * Math.max(256, records);
  }

  private final ArrayDeque<K> order = new ArrayDeque<>();
  /**
   * Every known chunk, queued or settled; add uses it to avoid duplicates in order.
   */
  private final Set<K> known = new HashSet<>();
  /**
   * Visits made to each chunk, used to alternate records and landscape.
   */
  private final Map<K, Integer> turns = new HashMap<>();
  /**
   * Position from which the next active record cell is searched.
   */
  private final Map<K, Integer> cursors = new HashMap<>();
  private boolean settling;
  private final Set<K> settled = new HashSet<>();
  /**
   * Per chunk: {clean visits in a row, record count when that count began}.
   */
  private final Map<K, int[]> clean = new HashMap<>();
  private long settledTotal;
  /**
   * Pops since the last sort; nearestFirst waits for a full pass.
   */
  private int popped;

  void add(K chunk) {
    if (known.add(chunk)) order.addLast(chunk);
    else wake(chunk);
  }

  int size() {
    return order.size();
  }

  /**
   * Leaving settling mode puts every settled chunk back in the queue.
   */
  void settling(boolean on) {
    if (settling && !on) wakeAll();
    settling = on;
  }

  boolean settling() {
    return settling;
  }

  int known() {
    return known.size();
  }

  int settledCount() {
    return settled.size();
  }

  boolean settled(K chunk) {
    return settled.contains(chunk);
  }

  Set<K> settledKeys() {
    return Collections.unmodifiableSet(settled);
  }

  long settledTotal() {
    return settledTotal;
  }

  /**
   * Only a settled chunk is re-queued. A chunk still queued just loses its clean count.
   */
  void wake(K chunk) {
    clean.remove(chunk);
    if (settled.remove(chunk)) order.addLast(chunk);
  }

  void wakeAll() {
    clean.clear();
    if (settled.isEmpty()) return;
    order.addAll(settled);
    settled.clear();
  }

  /**
   * Only settled chunks are forgotten here. A queued chunk is dropped when run finds it unloaded.
   */
  void remove(K chunk) {
    clean.remove(chunk);
    if (settled.remove(chunk)) {
      known.remove(chunk);
      turns.remove(chunk);
      cursors.remove(chunk);
    }
  }

  /**
   * Sorts at most once per pass over the queue, and works out each key's distance only once.
   */
  void nearestFirst(ToIntFunction<K> distance) {
    if (popped < order.size()) return;
    popped = 0;
    List<K> list = new ArrayList<>(order);
    Map<K, Integer> d = new HashMap<>();
    for (K k : list) d.put(k, distance.applyAsInt(k));
    list.sort(Comparator.comparingInt(d::get));
    order.clear();
    order.addAll(list);
  }

  private void settle(K ref) {
    clean.remove(ref);
    settled.add(ref);
    settledTotal++;
  }

  void run(PassBudget budget, boolean touches, Chunks<K> chunks, Work<K> work) {
    run(snow(budget), touches, chunks, work);
  }

  void run(Budget budget, boolean touches, Chunks<K> chunks, Work<K> work) {
    while (!order.isEmpty() && budget.visit()) {
      K ref = order.removeFirst();
      popped++;
      if (!chunks.loaded(ref)) {
        known.remove(ref);
        turns.remove(ref);
        cursors.remove(ref);
        clean.remove(ref);
        continue;
      }
      // Moved to the back before the work, so the rotation continues; the retry path below moves
      // it to the front instead.
      order.addLast(ref);
      boolean samples = chunks.samples(ref);
      int next = touches ? chunks.nextActive(ref, cursors.getOrDefault(ref, 0)) : -1;
      // Nothing to do: while settling, a chunk with nothing pending settles at once.
      if (next < 0 && !samples) {
        budget.idle();
        if (settling && !chunks.pending(ref)) {
          order.removeLastOccurrence(ref);
          settle(ref);
        }
        continue;
      }
      // turn is the count before this visit, so the first visit is 0 and records go first when
      // both kinds apply.
      int turn = turns.merge(ref, 1, Integer::sum) - 1;
      Integer cursor = cursors.get(ref);
      boolean changed;
      // Records and landscape samples take turns when a chunk has both
      if (next >= 0 && (!samples || turn % 2 == 0)) {
        cursors.put(ref, next + 1);
        changed = work.record(ref, next);
      } else {
        changed = samples && work.landscape(ref, turn);
      }
      if (work.deferred() || (settling && work.incomplete())) {
        // Undo this visit and retry the chunk first next time
        turns.put(ref, turn);
        if (cursor == null) cursors.remove(ref);
        else cursors.put(ref, cursor);
        order.removeLastOccurrence(ref);
        order.addFirst(ref);
        budget.back();
        return;
      }
      if (changed) budget.changed();
      // A change or pending work counts as a dirty visit and restarts the chunk's count toward
      // settling.
      if (settling) count(ref, changed || chunks.pending(ref), chunks.records(ref));
    }
  }

  /**
   * A dirty visit starts the count at 0. A clean visit with no count, or with a different record
   * count, starts it at 1. With 10 records the chunk settles on the 512th clean visit in a row.
   */
  private void count(K ref, boolean dirty, int records) {
    int[] c = clean.get(ref);
    if (dirty || c == null || c[1] != records) {
      clean.put(ref, new int[] {dirty ? 0 : 1, records});
      return;
    }
    if (++c[0] >= need(records)) {
      order.removeLastOccurrence(ref);
      settle(ref);
    }
  }
}
