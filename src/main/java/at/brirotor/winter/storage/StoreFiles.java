/*
 * Reads one store file as text for the winter stores' VersionedStore backends, and makes the
 * backend that reads it so and writes through Core's atomic files.
 */
package at.brirotor.winter.storage;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;
import Brirotor.brirotor_core.storage.VersionedStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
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

    /** The backend of every winter store: read as above, written atomically through Core. */
    static VersionedStore.Backend backend(Path path, AtomicFilesInterface files) {
        return new VersionedStore.Backend() {
            @Override public String read() {
                try {
                    return StoreFiles.read(path);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            }

            @Override public void write(String value) {
                try {
                    files.write(path, value.getBytes(StandardCharsets.UTF_8));
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            }
        };
    }
}
