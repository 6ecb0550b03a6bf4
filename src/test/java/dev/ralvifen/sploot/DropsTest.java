/*
 * Runs whole-server drop scenarios: each test starts a Host in a temporary directory and saves a
 * LootConfig through the editor path with Host.save. It then kills mobs or rolls loot tables and
 * compares the stacks produced as "count item" strings. The mob cases cover the vanilla toggle,
 * biome filters, per-item overrides and the mob-drops game rule, and the table cases cover a chest
 * table and the fishing table.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropsTest {
    /**
     * JUnit supplies a fresh directory for each test, and it serves as the game directory, so each
     * test starts from its own config file.
     */
    @TempDir Path dir;

    /**
     * Builds one custom drop; with no biomes given the list is empty, which matches every biome.
     */
    private static LootConfig.Drop drop(String item, int min, int max, String... biomes) {
        LootConfig.Drop drop = new LootConfig.Drop();
        drop.item = item;
        drop.min = min;
        drop.max = max;
        drop.biomes = List.of(biomes);
        return drop;
    }

    /** Kills a mob of the type at the position and returns what it dropped, as "count item" lines. */
    private static List<String> kill(Host host, EntityType<Mob> type, Vec3 position) {
        ServerLevel level = host.server.overworld();
        // Counting the level's items first lets the sublist after that index stand for this
        // death's drops.
        int before = level.getItems().size();
        Mob mob = level.spawn(type, position);
        mob.die(new DamageSource(host.admin));
        return level.getItems().subList(before, level.getItems().size()).stream().map(item -> item.getItem().toString()).toList();
    }

    @Test
    void mobRuleReplacesVanillaDropsWithCustomDropsInItsBiome() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.Rule rule = new LootConfig.Rule();
            rule.vanillaDrops = false;
            rule.items.add(drop("minecraft:diamond", 2, 3, "minecraft:plains"));
            config.entities.put("minecraft:zombie", rule);
            host.save(config);
            // Ten kills exercise the random 2..3 range; each must yield exactly one diamond stack
            // and no vanilla loot, since vanillaDrops is off.
            for (int i = 0; i < 10; i++) {
                List<String> drops = kill(host, EntityType.ZOMBIE, new Vec3(0, 64, 0));
                assertTrue(drops.equals(List.of("2 minecraft:diamond")) || drops.equals(List.of("3 minecraft:diamond")), drops.toString());
            }
            // Only the block at x 50 becomes desert; a kill at its centre must drop nothing,
            // because vanilla loot is off and the plains filter rejects the custom drop.
            host.server.overworld().setBiome(new BlockPos(50, 64, 0), "minecraft:desert");
            assertEquals(List.of(), kill(host, EntityType.ZOMBIE, new Vec3(50.5, 64, 0.5)));
            // A mob without a rule drops its vanilla loot.
            assertTrue(kill(host, EntityType.SKELETON, Vec3.ZERO).stream().anyMatch(s -> s.endsWith("minecraft:bone")));
        }
    }

    @Test
    void vanillaOverridesRemoveOrResizeMatchingDropsOnce() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.Rule rule = new LootConfig.Rule();
            LootConfig.VanillaItem removed = new LootConfig.VanillaItem();
            removed.keepChance = 0;
            LootConfig.VanillaItem resized = new LootConfig.VanillaItem();
            resized.overrideQuantity = true;
            // 70 arrows exceed one stack, so they arrive as 64 and 6, and only once; keepChance 0
            // removes every vanilla bone.
            resized.min = resized.max = 70;
            rule.vanillaItems.putAll(Map.of("minecraft:bone", removed, "minecraft:arrow", resized));
            // A custom drop of an overridden item is not changed by the override.
            rule.items.add(drop("minecraft:bone", 100, 100));
            config.entities.put("minecraft:skeleton", rule);
            host.save(config);
            // The custom 100 bones split into 64 and 36 and survive the bone override.
            assertEquals(List.of("64 minecraft:arrow", "6 minecraft:arrow", "64 minecraft:bone", "36 minecraft:bone"), kill(host, EntityType.SKELETON, Vec3.ZERO));
        }
    }

    @Test
    void customDropsObeyMobDropsAndRewardItemsAreGenerated() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.Rule rule = new LootConfig.Rule();
            rule.items.add(drop("spcore:treasure_gem", 2, 2));
            config.entities.put("minecraft:cow", rule);
            host.save(config);
            List<String> drops = kill(host, EntityType.COW, Vec3.ZERO);
            // Only single stacks of diamond, emerald or gold ingot are counted, so the cow's
            // vanilla drops in the list do not affect the check.
            assertEquals(2, drops.stream().filter(s -> Set.of("1 minecraft:diamond", "1 minecraft:emerald", "1 minecraft:gold_ingot").contains(s)).count(), drops.toString());
            // With the mobDrops game rule off nothing drops, custom items included.
            host.server.overworld().getGameRules().set(GameRules.MOB_DROPS, false);
            assertEquals(List.of(), kill(host, EntityType.COW, Vec3.ZERO));
        }
    }

    @Test
    void tableRuleTurnsOriginalLootOffAndAddsCustomDrops() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.Rule rule = new LootConfig.Rule();
            rule.vanillaDrops = false;
            // A leading # marks the filter as a biome tag.
            rule.items.add(drop("minecraft:emerald", 3, 3, "#minecraft:is_forest"));
            config.tables.put("minecraft:chests/simple_dungeon", rule);
            LootConfig.Rule fishing = new LootConfig.Rule();
            LootConfig.VanillaItem cod = new LootConfig.VanillaItem();
            // Disabling cod takes it out of fishing rolls, while the rest of the table's vanilla
            // loot stays, leaving the single salmon checked below.
            cod.enabled = false;
            fishing.vanillaItems.put("minecraft:cod", cod);
            config.tables.put("minecraft:gameplay/fishing", fishing);
            host.save(config);
            // Only this block becomes birch forest; the roll there yields the three emeralds, and
            // the roll at the origin yields nothing, as vanilla loot is off.
            host.server.overworld().setBiome(new BlockPos(7, 60, 7), "minecraft:birch_forest");
            assertEquals("[3 minecraft:emerald]", host.roll("minecraft:chests/simple_dungeon", new Vec3(7, 60, 7)).toString());
            assertEquals("[]", host.roll("minecraft:chests/simple_dungeon", Vec3.ZERO).toString());
            assertEquals("[1 minecraft:salmon]", host.roll("minecraft:gameplay/fishing", Vec3.ZERO).toString());
            // A table without a rule rolls unchanged.
            assertEquals(1, host.roll("minecraft:chests/village/village_weaponsmith", Vec3.ZERO).size());
        }
    }
}
