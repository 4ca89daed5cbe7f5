// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** An RGB colour. */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Not an RGB value: " + rgb);
        return new Color(rgb);
    }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
