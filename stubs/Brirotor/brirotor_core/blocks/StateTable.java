/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Interns block states: each distinct BlockData string form gets a number, and text(id) gives
 * exactly that string back.
 */
package Brirotor.brirotor_core.blocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.data.BlockData;

public final class StateTable {
    private final Map<String, Integer> ids = new HashMap<>();
    private final List<String> texts = new ArrayList<>();

    /** Stand-in member: the id of a state's string form, added when new. */
    public synchronized int id(String state) {
        return ids.computeIfAbsent(state, s -> {
            texts.add(s);
            return texts.size() - 1;
        });
    }

    /** Stand-in member: the id of a block state. */
    public int id(BlockData data) {
        return id(data.getAsString());
    }

    public synchronized String text(int stateId) {
        if (stateId < 0 || stateId >= texts.size()) throw new IllegalArgumentException("Unknown state id " + stateId);
        return texts.get(stateId);
    }
}
