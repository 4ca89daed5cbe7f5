/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Fired synchronously once per chunk after a bulk edit, undo or redo has written that chunk; not
 * cancellable. BlockService.edit fires it for edits made through Core; another plug-in or a test
 * may also construct and call it itself.
 */
package Brirotor.brirotor_core.blocks;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BlocksEditedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final EditedChunk chunk;

    public BlocksEditedEvent(EditedChunk chunk) {
        this.chunk = chunk;
    }

    public EditedChunk chunk() { return chunk; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
