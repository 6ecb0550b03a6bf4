/*
 * Feeds hand-built values straight into LootConfig, LootStore, LootWire, BiomeFilter and
 * VanillaDecision with no server running. Ids are judged only by the IDS predicates, so any id
 * outside those small sets counts as unknown. Refusals are compared through the message of the
 * IllegalArgumentException each check throws.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind loot, trades and the editor: validation, pruning, upgrade, saving, wire limits, biome filters and vanilla decisions. */
class RulesTest {
    private static final Set<String> ITEMS = Set.of("minecraft:diamond", "minecraft:emerald", "spcore:treasure_gem");
    /**
     * The six predicates accept only the listed ids: one zombie, one chest table, three items, a
     * biome and a biome tag, one trade and one trade set.
     */
    private static final LootConfig.Ids IDS = new LootConfig.Ids(Set.of("minecraft:zombie")::contains, Set.of("minecraft:chests/simple_dungeon")::contains,
            ITEMS::contains, Set.of("minecraft:desert", "#minecraft:is_forest")::contains, Set.of("minecraft:farmer/1/bread")::contains,
            Set.of("minecraft:farmer/level_1")::contains);

    /**
     * Runs validate, which must throw IllegalArgumentException, and returns the message.
     */
    private static String refusal(LootConfig config) {
        return assertThrows(IllegalArgumentException.class, () -> config.validate(IDS)).getMessage();
    }

    /**
     * Builds a config with one zombie rule holding one drop; the biome list is mutable so pruning
     * can remove entries from it.
     */
    private static LootConfig withDrop(String item, int min, int max, double chance, String... biomes) {
        LootConfig config = new LootConfig();
        LootConfig.Rule rule = new LootConfig.Rule();
        LootConfig.Drop drop = new LootConfig.Drop();
        drop.item = item;
        drop.min = min;
        drop.max = max;
        drop.chance = chance;
        drop.biomes = new ArrayList<>(List.of(biomes));
        rule.items.add(drop);
        config.entities.put("minecraft:zombie", rule);
        return config;
    }

    @Test
    void validationRefusesWhatTheEditorCannotSave() {
        // Accepted: min 0, a 100% chance and a known biome tag all keep the rules.
        withDrop("spcore:treasure_gem", 0, 3, 100, "#minecraft:is_forest").validate(IDS);
        LootConfig schema = new LootConfig();
        schema.schemaVersion = 3;
        assertEquals("Unsupported schema 3", refusal(schema));
        // Each refusal below changes one thing from a valid config; for example, min 3 above max 2
        // breaks min <= max, and NaN fails the chance range.
        assertEquals("Quantity must satisfy 0 <= min <= max <= 4096", refusal(withDrop("minecraft:diamond", 3, 2, 100)));
        assertEquals("Chance must be between 0 and 100%", refusal(withDrop("minecraft:diamond", 1, 1, Double.NaN)));
        // minecraft:plains is refused only because IDS lacks it; 65 entries exceed the 64-entry
        // list limit even though each is known.
        assertEquals("Unknown biome or biome tag: minecraft:plains", refusal(withDrop("minecraft:diamond", 1, 1, 50, "minecraft:plains")));
        assertEquals("Invalid biome list (max 64)", refusal(withDrop("minecraft:diamond", 1, 1, 50, java.util.Collections.nCopies(65, "minecraft:desert").toArray(String[]::new))));
        LootConfig vanilla = withDrop("minecraft:diamond", 1, 1, 50);
        // The gem passes the items predicate yet is refused as a vanilla item, and below also as a
        // trade result.
        vanilla.entities.get("minecraft:zombie").vanillaItems.put("spcore:treasure_gem", new LootConfig.VanillaItem());
        assertEquals("Unknown vanilla item: spcore:treasure_gem", refusal(vanilla));
        LootConfig trade = new LootConfig();
        LootConfig.TradeOverride change = new LootConfig.TradeOverride();
        change.resultItem = "spcore:treasure_gem";
        trade.trades.put("minecraft:farmer/1/bread", change);
        assertEquals("Unknown trade item: spcore:treasure_gem", refusal(trade));
        change.resultItem = null;
        change.removeExtraCost = true;
        change.extraCostItem = "minecraft:emerald";
        assertEquals("Choose either an extra cost item or no extra cost", refusal(trade));
        change.extraCostItem = null;
        change.priceMultiplier = 10.5;
        assertEquals("Price multiplier must be between 0 and 10.0", refusal(trade));
        LootConfig added = new LootConfig();
        LootConfig.CustomTrade custom = new LootConfig.CustomTrade();
        custom.extraCostCount = 0;
        added.tradeSets.put("minecraft:farmer/level_1", List.of(custom));
        assertEquals("Extra cost count must be between 1 and 64", refusal(added));
        custom.extraCostCount = 1;
        custom.extraCostItem = null;
        // A null extra cost item is reported as null in the message rather than ending in a
        // NullPointerException.
        assertEquals("Unknown extra cost item: null", refusal(added));
        // The unknown trade set id is refused even with an empty trade list.
        added.tradeSets = new java.util.TreeMap<>(java.util.Map.of("minecraft:farmer/level_9", List.of()));
        assertEquals("Unknown trade set: minecraft:farmer/level_9", refusal(added));
    }

    @Test
    void pruningDropsUnknownIdsAndEmptiedBiomeFiltersOnly() {
        // The diamond drop keeps desert and loses minecraft:gone. The emerald drop's only biome is
        // gone, so the whole drop is removed rather than left with an empty filter, which would
        // match every biome.
        LootConfig config = withDrop("minecraft:diamond", 1, 1, 100, "minecraft:desert", "minecraft:gone");
        LootConfig.Drop gone = withDrop("othermod:ruby", 1, 1, 100).entities.get("minecraft:zombie").items.getFirst();
        LootConfig.Drop lost = withDrop("minecraft:emerald", 1, 1, 100, "minecraft:gone").entities.get("minecraft:zombie").items.getFirst();
        config.entities.get("minecraft:zombie").items.addAll(List.of(gone, lost));
        config.entities.put("othermod:ghoul", new LootConfig.Rule());
        LootConfig.CustomTrade ruby = new LootConfig.CustomTrade();
        ruby.resultItem = "othermod:ruby";
        config.tradeSets.put("minecraft:farmer/level_1", new ArrayList<>(List.of(ruby)));
        config.trades.put("minecraft:farmer/9/gone", new LootConfig.TradeOverride());
        assertEquals(List.of("minecraft:zombie custom item othermod:ruby", "minecraft:zombie custom item minecraft:emerald (no known biome left)",
                "entity othermod:ghoul", "trade minecraft:farmer/9/gone", "minecraft:farmer/level_1 added trade item othermod:ruby"), config.pruneUnknown(IDS));
        assertEquals(List.of("minecraft:desert"), config.entities.get("minecraft:zombie").items.getFirst().biomes);
        assertEquals(1, config.entities.get("minecraft:zombie").items.size());
        // The trade set itself stays, now empty, since its id is known; only the ruby trade inside
        // it goes.
        assertEquals(List.of(), config.tradeSets.get("minecraft:farmer/level_1"));
        config.validate(IDS);
    }

    @Test
    void upgradeLiftsOnlySchemasOneToThree() {
        LootConfig config = new LootConfig();
        // Versions 1 and 3 are lifted to SCHEMA; 0 and 5 lie outside 1..3 and are left as they
        // are.
        for (int version : new int[] {0, 1, 3, 5}) {
            config.schemaVersion = version;
            config.upgrade();
            assertEquals(version >= 1 && version <= 3 ? LootConfig.SCHEMA : version, config.schemaVersion);
        }
    }

    @Test
    void replaceChecksTheRevisionAndKeepsABackup(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/sp-loot-manager.json");
        LootStore store = new LootStore(file, null, IDS);
        LootConfig next = withDrop("minecraft:diamond", 1, 1, 100);
        // Revision 0 matches the new store; clearing next afterwards must not reach the store, so
        // replace keeps its own copy.
        store.replace(next, 0);
        next.entities.clear();
        assertEquals(1, store.revision());
        assertTrue(store.config().entities.containsKey("minecraft:zombie"));
        assertEquals(LootStore.JSON.toJson(new LootConfig()), Files.readString(dir.resolve("config/sp-loot-manager.json.bak")));
        String saved = Files.readString(file);
        // Revision 0 is now stale, and revision 1 with an unknown item fails validation; neither
        // call touches the file or the revision.
        assertThrows(IllegalArgumentException.class, () -> store.replace(new LootConfig(), 0));
        assertThrows(IllegalArgumentException.class, () -> store.replace(withDrop("minecraft:stone", 1, 1, 100), 1));
        assertEquals(saved, Files.readString(file));
        assertEquals(1, store.revision());
    }

    @Test
    void wireRoundTripsAndRefusesOversizedOrBrokenData() {
        assertEquals("{\"a\":1}", LootWire.decode(LootWire.encode("{\"a\":1}")));
        // Base64 text from 40,000 random bytes is refused by encode with the catalog message,
        // while encodeSnapshot and decodeSnapshot carry it intact.
        byte[] noise = new byte[40_000];
        new Random(1).nextBytes(noise);
        String random = new String(java.util.Base64.getEncoder().encode(noise), StandardCharsets.US_ASCII);
        assertEquals("Catalog too large; reduce entries", assertThrows(IllegalArgumentException.class, () -> LootWire.encode(random)).getMessage());
        assertEquals(random, LootWire.decodeSnapshot(LootWire.encodeSnapshot(random)));
        // One character over MAX_JSON is refused both by encode and by decode of a
        // snapshot-encoded payload, so decode also checks the length of what it unpacks.
        String big = " ".repeat(LootWire.MAX_JSON + 1);
        assertEquals("Loot data is too large", assertThrows(IllegalArgumentException.class, () -> LootWire.encode(big)).getMessage());
        assertEquals("Loot data is too large", assertThrows(IllegalArgumentException.class, () -> LootWire.decode(LootWire.encodeSnapshot(big))).getMessage());
        // A byte array over MAX_PACKET is refused by its size, and three arbitrary bytes fail to
        // parse as loot data.
        assertEquals("Loot packet is too large", assertThrows(IllegalArgumentException.class, () -> LootWire.decode(new byte[LootWire.MAX_PACKET + 1])).getMessage());
        assertEquals("Invalid loot data", assertThrows(IllegalArgumentException.class, () -> LootWire.decode(new byte[] {1, 2, 3})).getMessage());
    }

    @Test
    void biomeFiltersMatchIdsAndTags() {
        Predicate<String> forest = "minecraft:is_forest"::equals;
        // An empty list matches any biome, even a null one.
        assertTrue(BiomeFilter.matches(List.of(), null, forest));
        assertFalse(BiomeFilter.matches(List.of("minecraft:desert"), null, forest));
        // The null entry is passed over; the tag entry matches because the tag predicate, given
        // the name without #, accepts it.
        assertTrue(BiomeFilter.matches(java.util.Arrays.asList(null, "#minecraft:is_forest"), "minecraft:birch_forest", forest));
        // Plain entries compare as whole strings: desert without a namespace does not match
        // minecraft:desert.
        assertFalse(BiomeFilter.matches(List.of("#minecraft:is_forest", "desert"), "minecraft:desert", tag -> false));
    }

    @Test
    void vanillaDecisionKeepsByChanceAndHandsOutAnOverriddenQuantityOnce() {
        LootConfig.VanillaItem rule = new LootConfig.VanillaItem();
        // With the default rule the draw supplier throws if called, so a 100% keep chance never
        // draws and the count passes through unchanged, both times.
        VanillaDecision keep = new VanillaDecision(rule, () -> { throw new AssertionError("no draw at 100%"); }, bound -> 0);
        assertEquals(List.of(3, 3), List.of(keep.count(3), keep.count(3)));
        rule.keepChance = 25;
        // A draw of 0.25 against a 25% keep chance drops the stack, so keeping needs a draw below
        // the chance.
        assertEquals(0, new VanillaDecision(rule, () -> 0.25, bound -> 0).count(3));
        rule.overrideQuantity = true;
        rule.min = 2;
        rule.max = 5;
        // Draw 0.24 keeps the stack, and the int source returns bound - 1, the top of 2..5. The
        // first count is therefore 5 whatever the incoming 1, and since the override is handed out
        // once, the next count is 0.
        VanillaDecision once = new VanillaDecision(rule, () -> 0.24, bound -> bound - 1);
        assertEquals(List.of(5, 0), List.of(once.count(1), once.count(1)));
    }
}
