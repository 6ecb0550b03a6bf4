/*
 * Checks that trade overrides and added trades from a saved LootConfig reach villagers spawned
 * afterwards. Each test builds the config, saves it through Host, then reads a fresh villager's
 * offers for one trade set as text. The save has to happen before offers() spawns the villager.
 */
package dev.ralvifen.sploot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradesTest {
    @TempDir Path dir;

    /**
     * Spawns a villager at the world origin and makes it roll the named trade set. Each offer's
     * toString is returned, so whole offers compare as text and in order.
     */
    private static List<String> offers(Host host, String tradeSet) {
        var villager = host.server.overworld().spawn(EntityType.VILLAGER, Vec3.ZERO);
        villager.updateTrades(ResourceKey.create(Registries.TRADE_SET, Identifier.parse(tradeSet)));
        return villager.getOffers().stream().map(MerchantOffer::toString).toList();
    }

    @Test
    void tradeChangesApplyToNewOffers() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.TradeOverride wheat = new LootConfig.TradeOverride();
            wheat.costItem = "minecraft:apple";
            wheat.costCount = 3;
            wheat.extraCostItem = "minecraft:coal";
            wheat.resultItem = "minecraft:diamond";
            wheat.resultCount = 2;
            wheat.maxUses = 7;
            wheat.xp = 9;
            wheat.priceMultiplier = 0.25;
            // Override keys name a single trade as profession/level/trade. The trade-set ids
            // passed to offers() use profession/level_N instead.
            config.trades.put("minecraft:farmer/1/wheat_for_emerald", wheat);
            LootConfig.TradeOverride book = new LootConfig.TradeOverride();
            book.removeExtraCost = true;
            book.costCount = 10;
            config.trades.put("minecraft:librarian/1/book", book);
            LootConfig.TradeOverride pearl = new LootConfig.TradeOverride();
            pearl.enabled = false;
            config.trades.put("minecraft:cleric/1/ender_pearl", pearl);
            host.save(config);
            // Every wheat field set above replaces the vanilla value. The bread offer has no
            // override and keeps its own numbers.
            assertEquals(List.of("3 minecraft:apple + 1 minecraft:coal -> 2 minecraft:diamond (max uses 7, xp 9, price multiplier 0.25)",
                    "1 minecraft:emerald -> 6 minecraft:bread (max uses 16, xp 1, price multiplier 0.05)"), offers(host, "minecraft:farmer/level_1"));
            // The override sets only the cost count and removeExtraCost. The paper, book, uses and
            // xp shown here therefore do not come from the config.
            assertEquals(List.of("10 minecraft:paper -> 1 minecraft:book (max uses 12, xp 2, price multiplier 0.05)"), offers(host, "minecraft:librarian/level_1"));
            // The disabled override drops the pearl trade, which leaves this level-1 set with no
            // offers.
            assertEquals(List.of(), offers(host, "minecraft:cleric/level_1"));
        }
    }

    @Test
    void addedTradesJoinAfterTheVanillaOffersByTheirChance() throws Exception {
        try (Host host = new Host(dir)) {
            LootConfig config = new LootConfig();
            LootConfig.CustomTrade always = new LootConfig.CustomTrade();
            always.extraCostItem = "minecraft:book";
            LootConfig.CustomTrade never = new LootConfig.CustomTrade();
            // With chance 0 this trade never joins. The other one keeps the default chance and
            // does join.
            never.chance = 0;
            config.tradeSets.put("minecraft:cleric/level_1", List.of(always, never));
            host.save(config);
            // Added trades come after the vanilla pearl offer. The defaults give 1 emerald for 1
            // diamond with 12 uses, 1 xp and multiplier 0.05, plus the book set as the extra cost.
            assertEquals(List.of("5 minecraft:emerald -> 1 minecraft:ender_pearl (max uses 12, xp 5, price multiplier 0.05)",
                    "1 minecraft:emerald + 1 minecraft:book -> 1 minecraft:diamond (max uses 12, xp 1, price multiplier 0.05)"), offers(host, "minecraft:cleric/level_1"));
        }
    }
}
