/* Stand-in for Minecraft's client: its connection and open screen, initialised at the GUI size when set. */
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public Screen screen;
    private int width = 640, height = 360;
    private ClientPacketListener connection;

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, width, height);
    }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** Resizes the window, which lays the open screen out anew. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.init(this, width, height);
    }

    /** Draws the open screen and saves it as a PNG. */
    public void screenshot(Path file) throws IOException {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        if (screen != null) screen.extractRenderState(graphics, -1, -1, 0);
        graphics.save(file);
    }
}
