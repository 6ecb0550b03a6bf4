/*
 * Rebuilds, from the server's registries, an identity map from trade instances to IDs, along with
 * a catalog of each trade set's trade IDs and readable trade labels. offer is called with a
 * supplier of the vanilla offer. With no rule it returns that offer unchanged, with a disabled
 * rule it returns null, and otherwise it rewrites the offer through apply. addCustom appends a
 * set's configured custom trades, reading rules from the active store on every call.
 */
package dev.ralvifen.sploot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.sploot.mixin.TradeSetAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Applies trade overrides and custom trades. Every villager trade is keyed by its
 * registry ID, so the merchant-offer hook is an identity lookup.
 */
public final class Trades {
	/** Empty until indexed; a trade without a key keeps its vanilla offer. */
	private static volatile Map<VillagerTrade, String> keys = Map.of();

	private Trades() {
	}

	/** Trade set contents by ID, with a human summary of each villager trade. */
	public record Catalog(Map<String, List<String>> sets, Map<String, String> labels) {
		static final Catalog EMPTY = new Catalog(Map.of(), Map.of());
	}

	static Catalog index(MinecraftServer server) {
		var access = server.registryAccess();
		var next = new IdentityHashMap<VillagerTrade, String>();
		var labels = new TreeMap<String, String>();
		// RegistryOps lets the trade codec encode references to registry entries.
		RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
		access.lookupOrThrow(Registries.VILLAGER_TRADE).listElements().forEach(holder -> {
			String id = holder.key().identifier().toString();
			next.put(holder.value(), id);
			// Labels are built from the trade's encoded JSON, falling back to its ID.
			labels.put(id, VillagerTrade.CODEC.encodeStart(ops, holder.value())
					.result().map(Trades::label).orElse(id));
		});
		var sets = new TreeMap<String, List<String>>();
		access.lookupOrThrow(Registries.TRADE_SET).listElements().forEach(holder -> {
			var ids = new ArrayList<String>();
			// The accessor mixin reads the trade set's trade list.
			((TradeSetAccessor) holder.value()).sploot$trades().stream().forEach(trade ->
					trade.unwrapKey().ifPresent(key -> ids.add(key.identifier().toString())));
			sets.put(holder.key().identifier().toString(), ids);
		});
		// The new map is published only after every trade has been added.
		keys = Collections.unmodifiableMap(next);
		return new Catalog(sets, labels);
	}

	static void clear() {
		keys = Map.of();
	}

	private static String label(JsonElement json) {
		// The ID fallback applies only when encoding fails, so an encoding that is not a JSON
		// object produces an empty label.
		if (!(json instanceof JsonObject trade))
			return "";
		String wants = stack(trade.get("wants"));
		String extra = stack(trade.get("additional_wants"));
		String gives = stack(trade.get("gives"));
		// For example, wants of 3 emerald and gives of bread with no count produce "3 emerald → 1
		// bread".
		return wants + (extra.isEmpty() ? "" : " + " + extra) + " → " + gives;
	}

	private static String stack(JsonElement json) {
		if (!(json instanceof JsonObject stack) || !stack.has("id"))
			return "";
		// Every "minecraft:" occurrence is removed. A numeric count is truncated to an int, a
		// missing count shows as "1 ", and any other count shows as "? ".
		String id = stack.get("id").getAsString().replace("minecraft:", "");
		JsonElement count = stack.get("count");
		String amount = count != null && count.isJsonPrimitive()
				&& count.getAsJsonPrimitive().isNumber() ? (int) count.getAsDouble() + " "
						: count == null ? "1 " : "? ";
		return amount + id;
	}

	/**
	 * Returns null when the server has no store.
	 */
	private static LootConfig config(ServerLevel level) {
		var store = SpLoot.store(level.getServer());
		return store == null ? null : store.config();
	}

	private static Item item(String id) {
		// Identifier.parse throws on a malformed ID.
		return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
	}

	public static MerchantOffer offer(VillagerTrade trade, LootContext context,
			Supplier<MerchantOffer> original) {
		// A trade missing from the index keeps its vanilla offer.
		var id = keys.get(trade);
		var config = id == null ? null : config(context.getLevel());
		var rule = config == null ? null : config.trades.get(id);
		if (rule == null)
			return original.get();
		if (!rule.enabled)
			return null;
		// The original supplier is called only once and only for enabled rules, and a null
		// original offer stays null.
		var offer = original.get();
		return offer == null ? null : apply(offer, rule);
	}

	static MerchantOffer apply(MerchantOffer offer, LootConfig.TradeOverride rule) {
		var costA = cost(offer.getItemCostA(), rule.costItem, rule.costCount);
		var costB = offer.getItemCostB();
		// Removal takes precedence. An existing second cost is adjusted. A missing second cost is
		// added only when extraCostItem is set, with a default count of 1, so an extra count
		// without an item is ignored when there is no second cost.
		if (rule.removeExtraCost) {
			costB = Optional.empty();
		} else if (costB.isPresent()) {
			costB = Optional.of(cost(costB.get(), rule.extraCostItem, rule.extraCostCount));
		} else if (rule.extraCostItem != null) {
			costB = Optional.of(new ItemCost(item(rule.extraCostItem),
					rule.extraCostCount == null ? 1 : rule.extraCostCount));
		}
		var result = offer.getResult();
		// A new result item builds a fresh stack and keeps only the count. For example, 3 emerald
		// → 1 bread with resultCount 4 becomes 3 emerald → 4 bread.
		if (rule.resultItem != null) {
			result = new ItemStack(item(rule.resultItem),
					rule.resultCount == null ? result.getCount() : rule.resultCount);
		} else if (rule.resultCount != null) {
			result = result.copyWithCount(rule.resultCount);
		}
		// Every field whose rule value is null keeps the offer's value. The rebuilt offer starts
		// with zero uses.
		return new MerchantOffer(costA, costB, result, 0,
				rule.maxUses == null ? offer.getMaxUses() : rule.maxUses,
				rule.xp == null ? offer.getXp() : rule.xp,
				rule.priceMultiplier == null ? offer.getPriceMultiplier()
						: rule.priceMultiplier.floatValue());
	}

	private static ItemCost cost(ItemCost original, String item,
			Integer count) {
		// Replacing the item builds the cost without the original components, while changing only
		// the count keeps them. With neither set, the original cost is returned as is.
		if (item != null)
			return new ItemCost(item(item), count == null ? original.count() : count);
		if (count != null)
			return new ItemCost(original.item(), count, original.components());
		return original;
	}

	/** Adds each custom trade configured for the set, rolled against its percentage chance. */
	public static void addCustom(ServerLevel level, MerchantOffers offers,
			ResourceKey<TradeSet> set, RandomSource random) {
		var config = config(level);
		var added = config == null ? null : config.tradeSets.get(set.identifier().toString());
		if (added == null)
			return;
		for (var trade : added)
			if (trade.chance > 0.0 && random.nextDouble() < trade.chance / 100.0)
				offers.add(create(trade));
	}

	static MerchantOffer create(LootConfig.CustomTrade trade) {
		// An empty extraCostItem string means the trade has no second cost. Custom offers start
		// with zero uses.
		Optional<ItemCost> extra = trade.extraCostItem.isEmpty() ? Optional.empty()
				: Optional.of(new ItemCost(item(trade.extraCostItem), trade.extraCostCount));
		return new MerchantOffer(new ItemCost(item(trade.costItem), trade.costCount), extra,
				new ItemStack(item(trade.resultItem), trade.resultCount), 0,
				trade.maxUses, trade.xp, (float) trade.priceMultiplier);
	}
}
