/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The one implementation of AtomicFilesInterface: each write creates the parent folders, writes a
 * temporary file beside the target, forces it to disk and moves it over the target with
 * ATOMIC_MOVE, falling back to REPLACE_EXISTING where the file system cannot move atomically. Any
 * failure deletes the temporary file and rethrows, so the target keeps its previous content.
 */
package Brirotor.brirotor_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.bukkit.configuration.file.YamlConfiguration;

/** Temp file, force, then move over the target. */
public final class AtomicFiles implements AtomicFilesInterface {
    public AtomicFiles() {}

    @Override
    public void write(Path path, byte[] bytes) throws IOException {
        Path target = path.toAbsolutePath();
        Path folder = target.getParent();
        Files.createDirectories(folder);
        // The temporary file sits in the target's folder, so the move never crosses file systems.
        Path temp = Files.createTempFile(folder, "." + target.getFileName() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException failure) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    @Override
    public void write(Path path, YamlConfiguration yaml) throws IOException {
        write(path, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
