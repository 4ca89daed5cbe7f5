/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Replaces a file as a whole: readers see either the old or the new content, never a mix. The
 * bytes go to a temporary file in the same folder, are forced to disk and then moved over the
 * target. On failure the old file stays as it was and the IOException reaches the caller.
 */
package Brirotor.brirotor_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

/** Whole-file writes that either land completely or leave the old file in place. */
public interface AtomicFilesInterface {
    /** Writes the bytes to the path, creating missing parent folders. */
    void write(Path path, byte[] bytes) throws IOException;

    /** Writes the configuration's saveToString() text in UTF-8, the same way. */
    void write(Path path, YamlConfiguration yaml) throws IOException;
}
