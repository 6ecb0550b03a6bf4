/*
 * Starts a Host against different files in the game directory and checks what the mod does at
 * server start, reload and stop. It writes a default config and builds a catalog of mobs, tables,
 * biomes and trades from the loaded data. Older files are upgraded and pruned, and a file from the
 * world folder is imported. A bad file turns the manager off and is left untouched.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    @TempDir Path dir;

    @Test
    void firstStartCreatesTheConfigAndTheCatalog() throws Exception {
        try (Host host = new Host(dir)) {
            // A missing file is created holding the default config's JSON.
            assertEquals(LootStore.JSON.toJson(new LootConfig()), Files.readString(host.config()));
            var catalog = SpLoot.catalogFor(host.server);
            // Mob, table and biome keys and each item list come out sorted; in the biome list the
            // # tag sorts first.
            assertEquals(List.of("minecraft:cow", "minecraft:pig", "minecraft:skeleton", "minecraft:villager", "minecraft:zombie"),
                    List.copyOf(catalog.mobs().keySet()));
            assertEquals(List.of("minecraft:iron_ingot", "minecraft:rotten_flesh"), catalog.mobs().get("minecraft:zombie"));
            // furnace_smelt adds the cooked form.
            assertEquals(List.of("minecraft:beef", "minecraft:cooked_beef", "minecraft:leather"), catalog.mobs().get("minecraft:cow"));
            assertEquals(List.of("minecraft:chests/simple_dungeon", "minecraft:chests/village/village_weaponsmith", "minecraft:gameplay/fishing"),
                    List.copyOf(catalog.tables().keySet()));
            // A nested loot_table entry and a tag entry are followed.
            assertEquals(List.of("minecraft:apple", "minecraft:bread", "minecraft:gold_ingot", "minecraft:iron_ingot", "minecraft:iron_sword"),
                    catalog.tables().get("minecraft:chests/simple_dungeon"));
            assertEquals(List.of("minecraft:cod", "minecraft:salmon"), catalog.tables().get("minecraft:gameplay/fishing"));
            assertEquals(List.of("#minecraft:is_forest", "minecraft:birch_forest", "minecraft:desert", "minecraft:forest", "minecraft:plains", "minecraft:river"),
                    catalog.biomes());
            // Trade labels read as counts and items: the cost, any extra cost after +, then the
            // result after the arrow.
            assertEquals("20 wheat → 1 emerald", catalog.trades().labels().get("minecraft:farmer/1/wheat_for_emerald"));
            assertEquals("24 paper + 1 emerald → 1 book", catalog.trades().labels().get("minecraft:librarian/1/book"));
            // Trade set members keep their order, wheat before bread, rather than being sorted.
            assertEquals(List.of("minecraft:farmer/1/wheat_for_emerald", "minecraft:farmer/1/bread"), catalog.trades().sets().get("minecraft:farmer/level_1"));
        }
    }

    @Test
    void olderSchemaIsUpgradedPrunedInMemoryAndRewrittenWithTheUnknownIdKept() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // A schema 3 file with one known and one unknown entity rule.
        Files.writeString(dir.resolve("config/sp-loot-manager.json"),
                "{\"schemaVersion\":3,\"entities\":{\"minecraft:zombie\":{\"vanillaDrops\":false},\"othermod:ghoul\":{}}}");
        try (Host host = new Host(dir)) {
            // The ghoul rule is pruned from the loaded config and reported, yet the rewritten
            // file, now at schema 4, still contains it.
            assertEquals(List.of("entity othermod:ghoul"), host.store().pruned());
            assertFalse(host.store().config().entities.containsKey("othermod:ghoul"));
            assertFalse(host.store().config().entities.get("minecraft:zombie").vanillaDrops);
            String written = Files.readString(host.config());
            assertTrue(written.contains("\"schemaVersion\": 4") && written.contains("othermod:ghoul"), written);
        }
    }

    @Test
    void legacyWorldFileIsImportedAndKept() throws Exception {
        // The legacy file sits in the world folder and already carries schema 4.
        Path legacy = dir.resolve("world/sp-loot-manager.json");
        Files.createDirectories(legacy.getParent());
        String text = "{\"schemaVersion\":4,\"tables\":{\"minecraft:gameplay/fishing\":{\"vanillaDrops\":false}}}";
        Files.writeString(legacy, text);
        try (Host host = new Host(dir)) {
            // It is copied into the global config, reported as migrated, and left exactly as it
            // was.
            assertTrue(host.store().migrated());
            assertTrue(Files.readString(host.config()).contains("minecraft:gameplay/fishing"));
            assertEquals(text, Files.readString(legacy));
        }
    }

    @Test
    void brokenOrOversizedFileDisablesTheModAndStaysUntouched() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Three bad files: broken JSON, a chance of 150, and a valid body behind MAX_CONFIG_BYTES
        // + 1 spaces of padding.
        for (String text : List.of("{\"entities\": [", "{\"schemaVersion\":4,\"entities\":{\"minecraft:zombie\":{\"items\":[{\"item\":\"minecraft:diamond\",\"chance\":150}]}}}",
                " ".repeat(LootStore.MAX_CONFIG_BYTES + 1) + "{}")) {
            Files.writeString(dir.resolve("config/sp-loot-manager.json"), text);
            // Each case gets a fresh Host on the same directory; store() is null, the file is
            // unchanged, and /lootedit reports the manager unavailable.
            try (Host host = new Host(dir)) {
                assertNull(host.store());
                assertEquals(text, Files.readString(host.config()));
                host.run(host.admin, "/lootedit");
                assertEquals("Loot manager unavailable; check the server log and configuration.", host.admin.messages().getLast());
            }
        }
    }

    @Test
    void reloadRebuildsTheCatalogAndStopClearsTheStore() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.Rule rule = new LootConfig.Rule();
            rule.vanillaDrops = false;
            config.tables.put("minecraft:gameplay/fishing", rule);
            host.save(config);
            host.server.reloadResources(true);
            // The reloaded table is a new instance; the rebuilt index still finds its rule.
            assertEquals(List.of(), host.roll("minecraft:gameplay/fishing", net.minecraft.world.phys.Vec3.ZERO));
            // After stop the store and catalog are cleared, and the fishing roll again returns the
            // two stacks of the unchanged table.
            host.server.stop();
            assertNull(host.store());
            assertTrue(SpLoot.catalogFor(host.server).mobs().isEmpty());
            assertEquals(2, host.roll("minecraft:gameplay/fishing", net.minecraft.world.phys.Vec3.ZERO).size());
        }
    }
}
