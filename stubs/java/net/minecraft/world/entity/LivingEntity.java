/*
 * Stand-in for Minecraft's LivingEntity: dying drops its loot table's items through
 * spawnAtLocation under the mobDrops game rule, as vanilla's death path does.
 */
package net.minecraft.world.entity;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LivingEntity extends Entity {
    private ServerPlayer lastHurtByPlayer;

    public LivingEntity(EntityType<? extends LivingEntity> type, ServerLevel level) { super(type, level); }

    public ServerPlayer getLastHurtByPlayer() { return lastHurtByPlayer; }
    public Optional<ResourceKey<LootTable>> getLootTable() { return getType().getDefaultLootTable(); }

    public void die(DamageSource source) {
        if (source.attacker() instanceof ServerPlayer player) lastHurtByPlayer = player;
        dropAllDeathLoot(level(), source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // The real method also drops equipment, custom death loot and experience here.
        if (level.getGameRules().get(GameRules.MOB_DROPS)) dropFromLootTable(level, source, lastHurtByPlayer != null);
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        // Params hold only this entity and its position, not the damage source or killer the real
        // call adds.
        getLootTable().ifPresent(key -> level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(
                new LootParams(level, new ContextMap(Map.of(LootContextParams.THIS_ENTITY, this, LootContextParams.ORIGIN, position()))),
                stack -> spawnAtLocation(level, stack)));
    }
}
