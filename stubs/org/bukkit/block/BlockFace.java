// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.block;

import org.bukkit.util.Vector;

/** The six faces plus the horizontal diagonals. */
public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
    NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }
    public Vector getDirection() {
        Vector v = new Vector(modX, modY, modZ);
        return v.isZero() ? v : v.normalize();
    }
    public boolean isCartesian() { return ordinal() <= DOWN.ordinal(); }

    public BlockFace getOppositeFace() {
        return switch (this) {
            case NORTH -> SOUTH; case SOUTH -> NORTH; case EAST -> WEST; case WEST -> EAST; case UP -> DOWN;
            case DOWN -> UP; case NORTH_EAST -> SOUTH_WEST; case SOUTH_WEST -> NORTH_EAST;
            case NORTH_WEST -> SOUTH_EAST; case SOUTH_EAST -> NORTH_WEST; case SELF -> SELF;
        };
    }
}
