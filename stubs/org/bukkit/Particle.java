// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** Particle kinds the project shows; spawning them only records them in the stand-in. */
public enum Particle {
    CLOUD, DUST(DustOptions.class), FIREWORK, SNOWFLAKE, WHITE_ASH;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
