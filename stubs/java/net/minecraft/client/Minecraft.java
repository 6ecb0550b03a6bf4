/*
 * Stand-in for Minecraft's client: its connection, its open screen (initialised at the GUI size when
 * set), and the tasks it runs on its next tick, such as received payloads.
 */
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public Screen screen;
    private final int width = 640, height = 360;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, width, height);
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: runs the tasks queued so far, in order. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** Draws the open screen and saves it as a PNG. */
    public void screenshot(Path file) throws IOException {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        if (screen != null) screen.extractRenderState(graphics, -1, -1, 0);
        graphics.save(file);
    }
}
