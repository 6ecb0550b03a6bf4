/* Stand-in for Minecraft's GuiGraphicsExtractor: draws fills and text onto an image that can be saved as a PNG. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /**
     * The Font argument is ignored here: text is drawn with AWT's monospaced 10-point font,
     * baseline 8 pixels below y, while Minecraft draws with the given Font.
     */
    public void text(Font font, String text, int x, int y, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 8);
    }

    public void centeredText(Font font, String text, int x, int y, int argb) { text(font, text, x - font.width(text) / 2, y, argb); }
    public void centeredText(Font font, Component text, int x, int y, int argb) { centeredText(font, text.getString(), x, y, argb); }

    public void save(Path file) throws IOException { ImageIO.write(image, "png", file.toFile()); }
}
