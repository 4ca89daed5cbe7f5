/*
 * Keeps a byte array record for each chunk in that chunk's persistent data container under one
 * key, serving as the storage TrackedBlocks reads and writes. A chunk handed in through current is
 * reused when its coordinates and world match. Any other chunk is used only if it is already
 * loaded, so nothing here loads a chunk.
 */
package at.brirotor.winter.world;

import at.brirotor.winter.storage.TrackedBlocks;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

public final class ChunkRecordStorage implements TrackedBlocks.Storage {

  private final NamespacedKey key;
  private Chunk current;

  public ChunkRecordStorage(NamespacedKey key) {
    this.key = key;
  }

  void current(Chunk chunk) {
    current = chunk;
  }

  /**
   * Returns null rather than loading a chunk that is not loaded.
   */
  private Chunk chunk(TrackedBlocks.ChunkId id) {
    Chunk cached = current;
    if (cached != null
      && cached.getX() == id.x()
      && cached.getZ() == id.z()
      && cached.getWorld().getUID().equals(id.world())) {
      return cached;
    }
    World world = Bukkit.getWorld(id.world());
    if (world != null && world.isChunkLoaded(id.x(), id.z())) {
      return world.getChunkAt(id.x(), id.z());
    }
    return null;
  }

  @Override
  public byte[] read(TrackedBlocks.ChunkId id) {
    Chunk chunk = chunk(id);
    // null means either no record or no loaded chunk.
    return chunk == null ? null : chunk.getPersistentDataContainer().get(key, PersistentDataType.BYTE_ARRAY);
  }

  @Override
  public void write(TrackedBlocks.ChunkId id, byte[] data) {
    Chunk chunk = chunk(id);
    // There is no container to hold the data, so the call fails instead of dropping the change.
    if (chunk == null) throw new IllegalStateException(
      "Winter record of chunk " + id.x() + "," + id.z() + " changed while the chunk is not loaded");
    // A null array deletes the entry instead of storing an empty one.
    if (data == null) chunk.getPersistentDataContainer().remove(key);
    else chunk.getPersistentDataContainer().set(key, PersistentDataType.BYTE_ARRAY, data);
  }
}
