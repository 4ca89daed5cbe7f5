/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's bulk block hub: the state table, and edit(), the stand-in's way to make a bulk edit:
 * it writes the blocks, then fires one BlocksEditedEvent per chunk with one shared edit id.
 */
package Brirotor.brirotor_core.blocks;

import Brirotor.brirotor_core.visual.BlockPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class BlockService {
    private final StateTable states = new StateTable();

    public StateTable states() { return states; }

    /**
     * Stand-in member: writes the blocks of one edit (or undo, redo) into the world and fires a
     * BlocksEditedEvent for each chunk it touched, all with the returned edit id. Main thread only.
     */
    public UUID edit(World world, EditCause cause, Map<BlockPosition, BlockData> changes) {
        UUID editId = UUID.randomUUID();
        Map<Long, List<Map.Entry<BlockPosition, BlockData>>> chunks = new LinkedHashMap<>();
        for (Map.Entry<BlockPosition, BlockData> change : changes.entrySet()) {
            BlockPosition p = change.getKey();
            world.getBlockAt(p.x(), p.y(), p.z()).setBlockData(change.getValue());
            long key = ((long) (p.x() >> 4) << 32) ^ ((p.z() >> 4) & 0xffffffffL);
            chunks.computeIfAbsent(key, k -> new ArrayList<>()).add(change);
        }
        for (List<Map.Entry<BlockPosition, BlockData>> entries : chunks.values()) {
            int n = entries.size();
            int[] x = new int[n], y = new int[n], z = new int[n], after = new int[n];
            for (int i = 0; i < n; i++) {
                BlockPosition p = entries.get(i).getKey();
                x[i] = p.x();
                y[i] = p.y();
                z[i] = p.z();
                after[i] = states.id(entries.get(i).getValue());
            }
            BlockPosition first = entries.getFirst().getKey();
            Bukkit.getPluginManager().callEvent(new BlocksEditedEvent(
                    new EditedChunk(world, first.x() >> 4, first.z() >> 4, cause, editId, x, y, z, after)));
        }
        return editId;
    }
}
