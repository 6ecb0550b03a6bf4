/*
 * Stand-in for Minecraft's server: one overworld, the registries of a small vanilla-like world
 * read from standin-world.json (biomes and a tag, villager trades and trade sets; loot tables as
 * reloadable data), commands through a Brigadier stand-in, players joining with or without the
 * client mod, and Fabric's lifecycle and connection events fired at start, reload and stop.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;

public class MinecraftServer {
    private static final JsonObject WORLD = read();
    private final Path gameDir;
    private final RegistryAccess registryAccess;
    private ReloadableServerRegistries.Holder reloadable = loadTables();
    private final ServerLevel overworld;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        Registry<Biome> biomes = new Registry<>(Registries.BIOME, null);
        for (JsonElement id : WORLD.getAsJsonArray("biomes")) biomes.register(Identifier.parse(id.getAsString()), new Biome());
        bindTags(biomes, Registries.BIOME, WORLD.getAsJsonObject("biome_tags"));
        Registry<VillagerTrade> trades = new Registry<>(Registries.VILLAGER_TRADE, null);
        for (var entry : WORLD.getAsJsonObject("villager_trades").entrySet())
            trades.register(Identifier.parse(entry.getKey()), new VillagerTrade(entry.getValue().getAsJsonObject()));
        Registry<TradeSet> tradeSets = new Registry<>(Registries.TRADE_SET, null);
        for (var entry : WORLD.getAsJsonObject("trade_sets").entrySet()) {
            List<Holder<VillagerTrade>> members = new ArrayList<>();
            for (JsonElement id : entry.getValue().getAsJsonArray()) members.add(trades.get(Identifier.parse(id.getAsString())).orElseThrow());
            tradeSets.register(Identifier.parse(entry.getKey()), new TradeSet(new HolderSet<>(members)));
        }
        registryAccess = new RegistryAccess(biomes, trades, tradeSets);
        overworld = new ServerLevel(this);
        // Registration runs once per server here, with DEDICATED selection. Fabric fires this
        // callback whenever Minecraft builds its command tree, including on each datapack reload,
        // with the real server's environment.
        for (var callback : CommandRegistrationCallback.EVENT.listeners())
            callback.register(commands, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
    }

    /** The stand-in world's data: biomes, tags, loot tables, villager trades and trade sets, and SpCore's rewards. */
    public static JsonObject worldData() { return WORLD; }

    private static JsonObject read() {
        try (var reader = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/standin-world.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read standin-world.json", exception);
        }
    }

    private static <T> void bindTags(Registry<T> registry, ResourceKey<Registry<T>> key, JsonObject tags) {
        for (var tag : tags.entrySet())
            registry.bindTag(TagKey.create(key, Identifier.parse(tag.getKey())),
                    tag.getValue().getAsJsonArray().asList().stream().map(id -> Identifier.parse(id.getAsString())).toList());
    }

    private static ReloadableServerRegistries.Holder loadTables() {
        Registry<LootTable> tables = new Registry<>(Registries.LOOT_TABLE, null);
        for (var entry : WORLD.getAsJsonObject("loot_tables").entrySet())
            tables.register(Identifier.parse(entry.getKey()), new LootTable(entry.getValue().getAsJsonObject()));
        return new ReloadableServerRegistries.Holder(new RegistryAccess(tables));
    }

    public void start() {
        // Only SERVER_STARTED fires here; a real server also fires SERVER_STARTING before it.
        for (var listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) listener.onServerStarted(this);
    }

    /** A datapack reload: a successful one reads the loot tables anew, a failed one keeps the old ones. */
    public void reloadResources(boolean success) {
        if (success) reloadable = loadTables();
        // The resource manager argument is null here; Fabric passes the one the reload used.
        for (var listener : ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners()) listener.endDataPackReload(this, null, success);
    }

    public void stop() {
        for (ServerPlayer player : List.copyOf(players)) disconnect(player);
        // SERVER_STOPPING, which Fabric fires before players are removed, does not fire here.
        for (var listener : ServerLifecycleEvents.SERVER_STOPPED.listeners()) listener.onServerStopped(this);
    }

    /** A player joins; one whose client has the mod becomes the stand-in client's connection. */
    public ServerPlayer join(String name, int permissionLevel, boolean clientMod) {
        ServerPlayer player = new ServerPlayer(overworld, name, permissionLevel);
        player.connection = new ServerGamePacketListenerImpl(player, clientMod);
        // No JOIN or INIT connection event fires here, unlike a real login under Fabric.
        players.add(player);
        if (clientMod) Minecraft.getInstance().setConnection(new ClientPacketListener(player));
        return player;
    }

    public void disconnect(ServerPlayer player) {
        players.remove(player);
        for (var listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) listener.onPlayDisconnect(player.connection, this);
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() != null && client.getConnection().player() == player) {
            for (var listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) listener.onPlayDisconnect(client.getConnection(), client);
            client.setConnection(null);
            client.setScreen(null);
        }
    }

    /** Runs a typed command line such as "/lootedit"; a failure is told to the source. */
    public void runCommand(CommandSourceStack source, String line) {
        try {
            commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        }
    }

    public Path getWorldPath(LevelResource resource) { return gameDir.resolve("world").resolve(resource.id()).normalize(); }
    public ServerLevel overworld() { return overworld; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadable; }

}
