/* Stand-in for Minecraft's Font: a fixed glyph width of 6 pixels. */
package net.minecraft.client.gui;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public int width(String text) { return text.length() * GLYPH_WIDTH; }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / GLYPH_WIDTH)));
    }
}
