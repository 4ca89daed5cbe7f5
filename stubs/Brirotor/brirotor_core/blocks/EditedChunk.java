/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The blocks one edit (or undo, redo) wrote in one chunk: for entry i the world coordinates and
 * the state id (in Core's StateTable) written there. editId is shared by all chunks of the edit.
 */
package Brirotor.brirotor_core.blocks;

import java.util.UUID;

import org.bukkit.World;

public final class EditedChunk {
    private final World world;
    private final int chunkX;
    private final int chunkZ;
    private final EditCause cause;
    private final UUID editId;
    private final int[] x;
    private final int[] y;
    private final int[] z;
    private final int[] afterIds;

    /** The four arrays have one entry per written block. */
    public EditedChunk(World world, int chunkX, int chunkZ, EditCause cause, UUID editId,
            int[] x, int[] y, int[] z, int[] afterIds) {
        if (y.length != x.length || z.length != x.length || afterIds.length != x.length)
            throw new IllegalArgumentException("Entry arrays differ in length");
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.cause = cause;
        this.editId = editId;
        this.x = x.clone();
        this.y = y.clone();
        this.z = z.clone();
        this.afterIds = afterIds.clone();
    }

    public World world() { return world; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
    public EditCause cause() { return cause; }
    public UUID editId() { return editId; }
    public int size() { return x.length; }
    public int x(int i) { return x[i]; }
    public int y(int i) { return y[i]; }
    public int z(int i) { return z[i]; }
    public int afterId(int i) { return afterIds[i]; }
}
