/*
 * Works through a queue of circle jobs a slice at a time. A job collects its cells, sorts them
 * nearest the centre first, and visits them until the change, visit or time budget runs out; the
 * next call resumes from its cursor. If any visit answered WAIT, the circle is collected and swept
 * again after a two-call pause, up to four sweeps, and then the callback gets the total changes
 * and elapsed calls. tick counts calls to run.
 */
package at.brirotor.winter.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ClearSweep {

  public static final int MAX_SWEEPS = 4;

  static final int SWEEP_PAUSE_TICKS = 2;
  static final int MAX_JOBS = 512;

  public enum Visit {
    CHANGED,
    DONE,
    WAIT
  }

  public interface Cells {

    List<int[]> collect(BuildAreas.Clear circle);

    Visit visit(UUID world, int x, int y, int z);
  }

  public record Done(BuildAreas.Clear circle, int changed, long ticks) {
  }

  private static final class Job {

    final BuildAreas.Clear circle;
    final Consumer<Done> done;
    final long started;
    List<int[]> cells;
    int cursor;
    int sweeps;
    int changed;
    boolean waited;
    long restUntil;

    Job(BuildAreas.Clear circle, Consumer<Done> done, long started) {
      this.circle = circle;
      this.done = done;
      this.started = started;
    }
  }

  private final ArrayDeque<Job> jobs = new ArrayDeque<>();
  private long tick;
  private long changedTotal;

  public void add(BuildAreas.Clear circle, Consumer<Done> done) {
    // At 512 jobs the oldest is dropped without calling its callback.
    if (jobs.size() >= MAX_JOBS) jobs.pollFirst();
    jobs.addLast(new Job(circle, done, tick));
  }

  public boolean idle() {
    return jobs.isEmpty();
  }

  public int waiting() {
    return jobs.size();
  }

  public long changedTotal() {
    return changedTotal;
  }

  public int run(int changes, int visits, Cells cells) {
    return run(changes, visits, cells, () -> true);
  }

  int run(int changes, int visits, Cells cells, BooleanSupplier moreTime) {
    tick++;
    if (jobs.isEmpty()) return 0;
    int planned = 0;
    // rounds limits the loop to one pass over the jobs present at the start, so resting jobs that
    // are put back cannot make it spin.
    int rounds = jobs.size();
    while (!jobs.isEmpty() && planned < changes && visits > 0 && rounds-- > 0 && moreTime.getAsBoolean()) {
      Job job = jobs.pollFirst();
      if (job.restUntil > tick) {
        jobs.addLast(job);
        continue;
      }
      if (job.cells == null) {
        job.cells = new ArrayList<>(cells.collect(job.circle));
        job.cells.sort(BuildAreas.nearestFirst(job.circle.x(), job.circle.z()));
        job.cursor = 0;
        job.waited = false;
        // Collecting also costs visits: one per 16 cells, at least 1, so 400 cells cost 25.
        visits -= Math.max(1, job.cells.size() / 16);
      }
      while (job.cursor < job.cells.size()
        && planned < changes
        && visits > 0
        && moreTime.getAsBoolean()) {
        int[] p = job.cells.get(job.cursor++);
        visits--;
        switch (cells.visit(job.circle.world(), p[0], p[1], p[2])) {
          case CHANGED -> {
            planned++;
            job.changed++;
          }
          case WAIT -> job.waited = true;
          case DONE -> { }
        }
      }
      // A budget ran out mid-job, so the job keeps its place at the front and this call ends.
      if (job.cursor < job.cells.size()) {
        jobs.addFirst(job);
        break;
      }
      // Cells that had to wait get another sweep after a short pause
      if (job.waited && ++job.sweeps < MAX_SWEEPS) {
        job.cells = null;
        job.restUntil = tick + SWEEP_PAUSE_TICKS;
        jobs.addLast(job);
        continue;
      }
      // ticks is the number of run calls since the job was added.
      if (job.done != null) job.done.accept(new Done(job.circle, job.changed, tick - job.started));
    }
    // Returns only the changes made during this call.
    changedTotal += planned;
    return planned;
  }

  public void clear() {
    jobs.clear();
  }
}
