/*
 * Reads one store file as text for the winter stores' VersionedStore backends.
 */
package at.brirotor.winter.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Minimal safe file access shared by small single-document stores. */
final class StoreFiles {
    private StoreFiles() {}

    /** Distinguishes a fresh install from an existing file with no content. */
    static String read(Path path) throws IOException {
        // A missing file returns null, while a blank file throws, so an emptied store is never
        // taken for a fresh install.
        if (Files.notExists(path)) return null;
        String value = Files.readString(path);
        if (value.isBlank()) throw new IOException("Empty winter store: " + path);
        return value;
    }
}
