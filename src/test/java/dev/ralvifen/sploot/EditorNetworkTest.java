/*
 * Drives the editor end to end through Host. Commands open the client screen and Host.send
 * delivers save requests. The tests then read the reply from LootClient.view, the config file, its
 * .bak backup and Host.store(). They check who may open the editor, when a save is accepted or
 * refused, and how a reload replaces the client's draft.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.sploot.client.LootClient;
import dev.ralvifen.sploot.client.LootEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorNetworkTest {
    @TempDir Path dir;

    /**
     * Returns a config whose only rule turns vanilla drops off for the given entity id; the id
     * decides whether validation accepts it.
     */
    private static LootConfig zombieRule(String entity) {
        LootConfig config = new LootConfig();
        LootConfig.Rule rule = new LootConfig.Rule();
        rule.vanillaDrops = false;
        config.entities.put(entity, rule);
        return config;
    }

    @Test
    void adminOpensTheEditorWithBothCommands() {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            assertTrue(LootClient.view.open);
            assertTrue(LootClient.view.entities.contains("minecraft:zombie"));
            assertTrue(LootClient.view.items.contains("spcore:treasure_gem"));
            assertInstanceOf(LootEditor.class, Minecraft.getInstance().screen);
            // Each open hands out a new session token, so the token from /lootedit must differ
            // from the one /sploot brings.
            String token = LootClient.view.token;
            Minecraft.getInstance().setScreen(null);
            host.run(host.admin, "/sploot");
            assertInstanceOf(LootEditor.class, Minecraft.getInstance().screen);
            assertNotEquals(token, LootClient.view.token);
        }
    }

    @Test
    void othersAreRefusedOrToldToInstallTheMod() {
        try (Host host = new Host(dir)) {
            // The guest and the console both get the unknown-command error, so the commands stay
            // hidden from them, while the Vanilla player is told to install the client mod.
            var guest = host.server.join("Guest", 0, true);
            host.run(guest, "/lootedit");
            assertEquals(List.of("Unknown or incomplete command, see below for error"), guest.messages());
            assertNull(Minecraft.getInstance().screen);
            var console = new CommandSourceStack(null);
            host.server.runCommand(console, "/sploot");
            assertEquals(List.of("Unknown or incomplete command, see below for error"), console.consoleMessages());
            var vanilla = host.server.join("Vanilla", 2, false);
            host.run(vanilla, "/lootedit");
            assertEquals(List.of("Install SP Loot Manager 1.0.0 on your client to open the editor."), vanilla.messages());
        }
    }

    @Test
    void saveWritesTheFileAndRefusesStaleInvalidHurriedAndExpiredRequests() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            // Revision 0 matches the fresh store, so this save is accepted and moves the revision
            // to 1; the .bak keeps the default config the file held before.
            Host.send("save", zombieRule("minecraft:zombie"), 0);
            assertTrue(LootClient.view.accepted);
            assertEquals(1, LootClient.view.revision);
            assertEquals("Saved globally for every world on this installation.", LootClient.view.message);
            String saved = Files.readString(host.config());
            assertTrue(saved.contains("minecraft:zombie"));
            assertEquals(LootStore.JSON.toJson(new LootConfig()), Files.readString(dir.resolve("config/sp-loot-manager.json.bak")));

            // A second request right away is refused by the rate limit; after the 110 ms pause,
            // the same request with revision 0 is refused as stale.
            Host.send("save", zombieRule("minecraft:cow"), 0);
            assertEquals("Too many requests; wait a moment and try again.", LootClient.view.message);
            Thread.sleep(110);
            Host.send("save", zombieRule("minecraft:cow"), 0);
            assertEquals("Settings changed. Reload before saving.", LootClient.view.message);
            Thread.sleep(110);
            // With the current revision, validation still refuses an entity it does not know.
            Host.send("save", zombieRule("minecraft:dragon"), 1);
            assertEquals("Unknown or unsupported entity: minecraft:dragon", LootClient.view.message);
            assertFalse(LootClient.view.accepted);

            // The disconnect clears the client's view. Putting the old view back after rejoining
            // makes the request carry the old session's token, so it is refused as expired.
            var stale = LootClient.view;
            host.server.disconnect(host.admin);
            assertNull(LootClient.view);
            assertNull(Minecraft.getInstance().screen);
            host.server.join("Admin", 2, true);
            LootClient.view = stale;
            Host.send("save", zombieRule("minecraft:cow"), 1);
            assertEquals("Editor session expired. Reopen /lootedit.", LootClient.view.message);
            // None of the refused saves changed the file or the revision.
            assertEquals(saved, Files.readString(host.config()));
            assertEquals(1, host.store().revision());
        }
    }

    @Test
    void reloadResendsTheSettingsAndTheEditorDropsItsDraft() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            // These presses edit only the client draft: the cow row's label reports vanilla OFF
            // before anything is sent.
            Host.press("minecraft:cow [vanilla]");
            Host.press("Vanilla drops: ON");
            Host.press("Back");
            assertTrue(Host.labels().contains("minecraft:cow [0 custom; vanilla OFF]"), Host.labels().toString());
            // Leaves the same gap after the open request as between saves, so the reload is not
            // refused as too many requests.
            Thread.sleep(110);
            // Reload asks for confirmation; the server's settings then replace the draft, so the
            // cow row shows plain vanilla again.
            Host.press("Reload");
            Host.press("Confirm");
            assertEquals("Loaded current server settings.", LootClient.view.message);
            assertTrue(LootClient.view.accepted);
            assertTrue(LootClient.view.config.entities.isEmpty());
            assertTrue(Host.labels().contains("minecraft:cow [vanilla]"), Host.labels().toString());
        }
    }
}
