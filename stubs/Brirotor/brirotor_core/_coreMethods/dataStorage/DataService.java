/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's data hub: files() is the atomic file writer.
 */
package Brirotor.brirotor_core._coreMethods.dataStorage;

public final class DataService {
    private final AtomicFiles files;

    public DataService(AtomicFiles files) {
        this.files = files;
    }

    public AtomicFilesInterface files() { return files; }
}
