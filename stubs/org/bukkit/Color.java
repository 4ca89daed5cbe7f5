// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit;

/** An RGB colour. */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color ORANGE = fromRGB(0xFFA500);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Not an RGB value: " + rgb);
        return new Color(rgb);
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour out of range");
        }
        return new Color(red << 16 | green << 8 | blue);
    }

    public int getRed() { return rgb >> 16 & 255; }
    public int getGreen() { return rgb >> 8 & 255; }
    public int getBlue() { return rgb & 255; }
    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
