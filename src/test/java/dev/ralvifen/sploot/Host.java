/*
 * Starts one server per instance in a given game directory with Admin joined. Tests get helpers
 * that run commands, send editor actions, roll loot tables and press widgets on the client screen.
 * Each client-facing helper ends with tick, which runs queued client tasks so that replies and
 * screen changes are visible before the next assertion. close stops the server, so tests hold an
 * instance in try-with-resources.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.sploot.client.LootClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Test host: the mod loaded by the stand-in loader, a started server in a game directory, and an operator with the client mod. */
public final class Host implements AutoCloseable {
    static {
        // The loader is launched once per JVM, when the class loads and before any server starts;
        // a checked reflection failure is rethrown unchecked.
        try {
            FabricLoader.getInstance().launch();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public final Path dir;
    public final MinecraftServer server;
    public final ServerPlayer admin;

    public Host(Path dir) {
        this.dir = dir;
        // The game directory is set before the server is built, so the config path resolves under
        // dir.
        FabricLoader.getInstance().setGameDir(dir);
        server = new MinecraftServer(dir);
        server.start();
        // Admin joins as the operator with the client mod that the editor tests rely on.
        admin = server.join("Admin", 2, true);
    }

    public Path config() { return dir.resolve("config/sp-loot-manager.json"); }
    /**
     * Null when the mod is disabled or the server has stopped, as ServerStartTest checks.
     */
    public LootStore store() { return SpLoot.store(server); }
    public void run(ServerPlayer player, String line) {
        server.runCommand(new CommandSourceStack(player), line);
        tick();
    }

    /** Sends an editor action as LootClient does, and lets the client take the reply. */
    public static void send(String action, LootConfig draft, long revision) {
        LootClient.send(action, draft, revision);
        tick();
    }

    public static void tick() { Minecraft.getInstance().runAllTasks(); }

    /** Saves a config the way the editor does: open it, then send the draft; the server must accept it. */
    public void save(LootConfig config) throws InterruptedException {
        run(admin, "/lootedit");
        // The pause keeps this save apart from the open request; a save sent right after it is
        // refused as too many requests.
        Thread.sleep(110);
        // Uses the revision the open just delivered, so the save is not stale.
        send("save", config, LootClient.view.revision);
        assertTrue(LootClient.view.accepted, LootClient.view.message);
    }

    public List<ItemStack> roll(String table, Vec3 origin) {
        List<ItemStack> out = new ArrayList<>();
        server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(table)))
                .getRandomItems(new LootParams(server.overworld(), new ContextMap(Map.of(LootContextParams.ORIGIN, origin))), out::add);
        return out;
    }

    public static List<AbstractWidget> widgets() { return Minecraft.getInstance().screen.children(); }

    public static List<String> labels() { return widgets().stream().map(w -> w.getMessage().getString()).toList(); }

    public static void press(String prefix) {
        // Takes the first button whose label starts with the prefix; if there is none, the failure
        // lists the labels on screen.
        Button button = (Button) widgets().stream().filter(w -> w instanceof Button && w.getMessage().getString().startsWith(prefix))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + prefix + " in " + labels()));
        assertTrue(button.active, prefix + " is inactive");
        button.onPress();
        tick();
    }

    public static EditBox box(String label) {
        return (EditBox) widgets().stream().filter(w -> w instanceof EditBox && w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("No box " + label + " in " + labels()));
    }

    public static String title() { return Minecraft.getInstance().screen.getTitle().getString(); }

    @Override public void close() { server.stop(); }
}
