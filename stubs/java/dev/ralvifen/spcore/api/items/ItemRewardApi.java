/*
 * Stand-in for SpCore's ItemRewardApi over the reward table of the stand-in world
 * (standin-world.json, "rewards": reward id to the items it may become); generate picks the item
 * from the seed.
 */
package dev.ralvifen.spcore.api.items;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ItemRewardApi {
    private static final Map<String, Reward> REWARDS = new LinkedHashMap<>();

    static {
        for (var entry : MinecraftServer.worldData().getAsJsonObject("rewards").entrySet())
            REWARDS.put(entry.getKey(), new Reward(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(item -> item.getAsString()).toList()));
    }

    private ItemRewardApi() {}

    public record Reward(String id, List<String> items) {}

    public static Optional<Reward> describe(String id) { return Optional.ofNullable(id == null ? null : REWARDS.get(id)); }
    public static Collection<Reward> catalog() { return REWARDS.values(); }

    public static ItemStack generate(String id, ServerPlayer player, long seed) {
        Reward reward = REWARDS.get(id);
        if (reward == null) return ItemStack.EMPTY;
        String item = reward.items().get(new Random(seed).nextInt(reward.items().size()));
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)));
    }
}
