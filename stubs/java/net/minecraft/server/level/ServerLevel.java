/* Stand-in for Minecraft's ServerLevel: game rules, a biome per block position (plains unless set), and its entities. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public class ServerLevel {
    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public GameRules getGameRules() { return gameRules; }

    public Holder<Biome> getBiome(BlockPos pos) {
        // A position never set reads as plains here, and is then stored; the real level takes the
        // biome from its generated chunks.
        return biomes.computeIfAbsent(pos, p -> biome("minecraft:plains"));
    }

    public void setBiome(BlockPos pos, String id) { biomes.put(pos, biome(id)); }

    private Holder<Biome> biome(String id) {
        return server.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse(id)).orElseThrow();
    }

    /** Creates an entity of the type at the position and adds it to the level. */
    public <T extends Entity> T spawn(EntityType<T> type, Vec3 position) {
        T entity = type.create(this, EntitySpawnReason.COMMAND);
        entity.setPos(position);
        addFreshEntity(entity);
        return entity;
    }

    public void addFreshEntity(Entity entity) { entities.add(entity); }

    public List<ItemEntity> getItems() {
        return entities.stream().filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList();
    }
}
