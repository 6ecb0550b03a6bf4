/*
 * Rewrites the item drops made while a living entity dies, according to that entity's loot rule.
 * duringDeath installs a per-thread Context holding the owner, its rule, its biome and a decision
 * map, runs the given death logic, and then restores any outer Context. spawn is used in place of
 * each item-entity creation and consults that Context. All stacks of the same item ID within one
 * death share one VanillaDecision.
 */
package dev.ralvifen.sploot;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

/** Applies SpLoot's vanilla item rules to the drops spawned during one death. */
public final class VanillaDrops {
    private record Context(LivingEntity owner, LootConfig.Rule rule, Holder<Biome> biome,
            Map<String, VanillaDecision> decisions) {}
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    /** Runs the vanilla death logic with the owner's rule active on this thread. */
    public static void duringDeath(LivingEntity owner, ServerLevel level, Runnable vanillaDeath) {
        // Saving the previous Context lets a death that runs inside another death on this thread
        // hand the outer Context back afterwards.
        Context previous = ACTIVE.get();
        LootConfig.Rule rule = SpLoot.rule(owner, level);
        ACTIVE.set(new Context(owner, rule, SpLoot.biomeAt(level, owner.position()), new HashMap<>()));
        try { vanillaDeath.run(); } finally {
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    /** Replaces a matching drop with the decided count, split into stacks of at most the maximum size. */
    public static ItemEntity spawn(Entity owner, ItemStack stack,
            Function<ItemStack, ItemEntity> original) {
        Context context = ACTIVE.get();
        // The stack is passed through unchanged when no death is active, the entity is not the
        // same object as the owner, no rule applies, or the stack is empty.
        if (context == null || context.owner != owner || context.rule == null || stack.isEmpty())
            return original.apply(stack);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        LootConfig.VanillaItem item = context.rule.vanillaItems.get(id);
        if (item == null || !SpLoot.biomeMatches(item.biomes, context.biome))
            return original.apply(stack);
        VanillaDecision decision = context.decisions.computeIfAbsent(id,
                key -> new VanillaDecision(item, owner.getRandom()::nextDouble, owner.getRandom()::nextInt));
        // When the decided count is zero or less, the loop does not run and null is returned.
        int left = decision.count(stack.getCount());
        ItemEntity first = null;
        while (left > 0) {
            // For example, 100 items with a maximum stack size of 64 spawn stacks of 64 and 36.
            // Only the first spawned entity is returned.
            int size = Math.min(left, stack.getMaxStackSize());
            ItemEntity spawned = original.apply(stack.copyWithCount(size));
            if (first == null) first = spawned;
            left -= size;
        }
        return first;
    }
}
