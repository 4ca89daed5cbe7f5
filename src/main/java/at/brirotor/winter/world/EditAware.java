/*
 * Subscribes WinterTerrain to the core's BlocksEditedEvent and hands it each edited chunk as a
 * TrackedBlocks.EditedCells view. register sets this up once per plugin, and cells adapts a chunk
 * without copying its entries.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core.API;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core.blocks.BlocksEditedEvent;
import Brirotor.brirotor_core.blocks.EditCause;
import Brirotor.brirotor_core.blocks.EditedChunk;
import Brirotor.brirotor_core.blocks.StateTable;

import at.brirotor.winter.storage.TrackedBlocks;

import org.bukkit.plugin.Plugin;

/**
 * Forwards the core's block edit events to {@link WinterTerrain}.
 */
public final class EditAware {

    private EditAware() {
    }

    public static void register(Plugin plugin, API core, WinterTerrain terrain) {
        // The state table is fetched once at registration and reused for every event.
        StateTable states = core.blocks().states();
        // The handler runs at the OBSERVE stage and passes each wrapped chunk straight to
        // terrain.edited.
        core.priority().stages().handle(plugin, BlocksEditedEvent.class, EventStage.OBSERVE,
                event -> terrain.edited(cells(event.chunk(), states)));
    }

    /** Wraps an edited chunk as the tracker's view of the edited cells. */
    static TrackedBlocks.EditedCells cells(EditedChunk chunk, StateTable states) {
        // The undo flag and world UID are read once when the view is built; every other accessor
        // reads the chunk on each call.
        boolean undo = chunk.cause() == EditCause.UNDO;
        java.util.UUID world = chunk.world().getUID();
        return new TrackedBlocks.EditedCells() {
            @Override public java.util.UUID world() {
                return world;
            }

            @Override public int chunkX() {
                return chunk.chunkX();
            }

            @Override public int chunkZ() {
                return chunk.chunkZ();
            }

            @Override public boolean undo() {
                return undo;
            }

            @Override public java.util.UUID edit() {
                return chunk.editId();
            }

            @Override public int size() {
                return chunk.size();
            }

            @Override public int x(int i) {
                return chunk.x(i);
            }

            @Override public int y(int i) {
                return chunk.y(i);
            }

            @Override public int z(int i) {
                return chunk.z(i);
            }

            @Override public int afterId(int i) {
                return chunk.afterId(i);
            }

            // State ids are mapped to text through the table captured in register.
            @Override public String text(int stateId) {
                return states.text(stateId);
            }
        };
    }
}
