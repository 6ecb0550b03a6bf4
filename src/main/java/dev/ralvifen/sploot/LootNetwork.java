/*
 * Connects the loot editor on admin clients to the server's LootStore over two gzip-compressed
 * JSON payload channels. The /lootedit or /sploot command sends a Snapshot holding the current
 * configuration plus entity, item, table, biome and trade catalogs. The client answers with Action
 * packets, which handle checks for permission, rate, session token and action before saving
 * through the store. After each request a fresh snapshot goes back. Sessions and throttle
 * timestamps live in static maps keyed by server identity and player UUID, and the disconnect hook
 * and clear remove entries from them.
 */
package dev.ralvifen.sploot;

import dev.ralvifen.spcore.api.items.ItemRewardApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LootNetwork {
    /**
     * Shown to players whose client cannot receive the snapshot channel; when the mod container is
     * missing, a fixed phrase takes the place of a number.
     */
    private static final String VERSION = FabricLoader.getInstance().getModContainer("sp_loot_manager")
        .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("(same version as the server)");
    /**
     * Identity keys give each server instance its own session map no matter how MinecraftServer
     * defines equality.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    /**
     * Time of each player's last accepted request, in System.nanoTime units; this map is shared by
     * all servers.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /**
     * Drops only this server's sessions but clears every player's throttle entry.
     */
    public static void clear(MinecraftServer server) { SESSIONS.remove(server); LAST.clear(); }

    private static Map<UUID, Session> sessions(MinecraftServer server) { return SESSIONS.computeIfAbsent(server, s -> new HashMap<>()); }

    /**
     * Both payload types must be registered before the receiver and any send use them.
     * Disconnecting removes the player's session and throttle entry, so after a reconnect the
     * editor must be reopened to get a valid token.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (payload, context) -> handle(context.player(), payload));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { sessions(server).remove(handler.player.getUUID()); LAST.remove(handler.player.getUUID()); });
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            // Registers two identical aliases; console sources fail the requirement because
            // getPlayer returns null for them.
            for (String name : List.of("lootedit", "sploot")) dispatcher.register(Commands.literal(name).requires(source -> source.getPlayer() != null && SpLoot.admin(source.getPlayer())).executes(ctx -> { send(ctx.getSource().getPlayerOrException(), "", true, false); return 1; }));
        });
    }

    /**
     * With open set, a new random token always replaces the old session, so packets from any
     * earlier editor window stop matching. Without a session, one is created too, so a reply that
     * reports an expired session still carries a usable token.
     */
    private static void send(ServerPlayer player, String message, boolean open, boolean accepted) {
        if (!SpLoot.admin(player)) return;
        MinecraftServer server = player.level().getServer(); LootStore store = SpLoot.store(server);
        if (store == null) { player.sendSystemMessage(Component.literal("Loot manager unavailable; check the server log and configuration.")); return; }
        if (!ServerPlayNetworking.canSend(player, Snapshot.TYPE)) {
            player.sendSystemMessage(Component.literal("Install SP Loot Manager " + VERSION + " on your client to open the editor."));
            return;
        }
        Session session = sessions(server).get(player.getUUID());
        if (open || session == null) { session = new Session(UUID.randomUUID().toString()); sessions(server).put(player.getUUID(), session); }
        // The store revision is echoed back by the client in Request.revision, where
        // LootStore.replace uses it to reject saves based on stale settings.
        View view = view(server, store.config(), session.token); view.revision = store.revision(); view.message = message; view.open = open; view.accepted = accepted;
        // The encodeSnapshot result is discarded; the call makes size limits throw here, where
        // they become a chat message, before the codec encodes the same JSON again for sending.
        try { String json = LootStore.JSON.toJson(view); LootWire.encodeSnapshot(json); ServerPlayNetworking.send(player, new Snapshot(json)); }
        catch (IllegalArgumentException e) { player.sendSystemMessage(Component.literal("Cannot open loot editor: " + e.getMessage())); }
    }

    /**
     * Registry ids are filtered through SpLoot's validity checks and sorted. Reward item ids are
     * then appended after the sorted items in catalog order, without a duplicate check.
     */
    private static View view(MinecraftServer server, LootConfig config, String token) {
        View view = new View(); view.token = token; view.config = config;
        SpLoot.Catalog catalog = SpLoot.catalogFor(server);
        view.vanillaCatalog = catalog.mobs();
        view.tableCatalog = catalog.tables();
        view.tables.addAll(catalog.tables().keySet());
        view.biomes.addAll(catalog.biomes());
        view.tradeSets = catalog.trades().sets();
        view.tradeLabels = catalog.trades().labels();
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().map(Object::toString).filter(SpLoot::validEntity).sorted().forEach(view.entities::add);
        BuiltInRegistries.ITEM.keySet().stream().map(Object::toString).filter(SpLoot::validItem).sorted().forEach(view.items::add);
        ItemRewardApi.catalog().forEach(d -> view.items.add(d.id()));
        return view;
    }

    /**
     * The flow is: permission, throttle, parse, token match, then either reload (a plain resend)
     * or save. Every path ends in send, so the client always gets a fresh snapshot or a message.
     */
    private static void handle(ServerPlayer player, Action packet) {
        if (!SpLoot.admin(player)) { player.sendSystemMessage(Component.literal("Administrator permission required.")); return; }
        long now = System.nanoTime();
        // At most one request per player every 100 ms
        if (now - LAST.getOrDefault(player.getUUID(), 0L) < 100_000_000L) { send(player, "Too many requests; wait a moment and try again.", false, false); return; }
        // Only accepted requests reset the window. Accepted at 0 ms, a request at 60 ms is refused
        // and one at 120 ms passes.
        LAST.put(player.getUUID(), now);
        try {
            // Gson returns null for empty input, which the null check below reports as an expired
            // session.
            Request request = LootStore.JSON.fromJson(packet.json(), Request.class); Session session = sessions(player.level().getServer()).get(player.getUUID());
            if (request == null || session == null || !session.token.equals(request.token)) { send(player, "Editor session expired. Reopen /lootedit.", false, false); return; }
            if ("reload".equals(request.action)) { send(player, "Loaded current server settings.", false, true); return; }
            if (!"save".equals(request.action)) throw new IllegalArgumentException("Unknown action");
            LootStore store = SpLoot.store(player.level().getServer()); if (store == null) throw new IllegalArgumentException("Configuration unavailable");
            // Make sure the new configuration still fits in a snapshot before persisting it
            View preview = view(player.level().getServer(), request.config, session.token); preview.message = "Saved globally for every world on this installation.";
            // The would-be snapshot is encoded before replace, so a configuration too large to
            // show is refused without touching the file.
            LootWire.encodeSnapshot(LootStore.JSON.toJson(preview)); store.replace(request.config, request.revision);
            send(player, "Saved globally for every world on this installation.", false, true);
        } catch (Exception e) {
            SpLoot.LOG.warn("Rejected loot editor action: {}", e.getMessage());
            // IllegalArgumentException messages, including a stale revision or an unknown action,
            // reach the player verbatim. Anything else, such as a write IOException or malformed
            // JSON, gets the generic text.
            send(player, e instanceof IllegalArgumentException ? e.getMessage() : "Save failed. Your draft was retained; check the server log.", false, false);
        }
    }


    /**
     * Serialized by Gson as the snapshot body; defaults keep every field non-null except config.
     */
    public static class View {
        public String token = "", message = ""; public long revision; public boolean open, accepted; public LootConfig config;
        public List<String> entities = new ArrayList<>();
        public List<String> items = new ArrayList<>();
        public List<String> tables = new ArrayList<>();
        public List<String> biomes = new ArrayList<>();
        public Map<String, List<String>> vanillaCatalog = new TreeMap<>(), tableCatalog = new TreeMap<>();
        public Map<String, List<String>> tradeSets = new TreeMap<>();
        public Map<String, String> tradeLabels = new TreeMap<>();
    }
    /**
     * Parsed from the client's Action JSON. The token must equal the session token, and the
     * revision must equal the store's current revision.
     */
    public static class Request { public String token = "", action = ""; public long revision; public LootConfig config; }
    private record Session(String token) {}

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.parse("sp_loot_manager:snapshot_v4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            // Compressed input is capped at MAX_SNAPSHOT_PACKET before inflating.
            public Snapshot decode(RegistryFriendlyByteBuf buf) { return new Snapshot(LootWire.decodeSnapshot(buf.readByteArray(LootWire.MAX_SNAPSHOT_PACKET))); }
            public void encode(RegistryFriendlyByteBuf buf, Snapshot snapshot) { buf.writeByteArray(LootWire.encodeSnapshot(snapshot.json)); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Action(String json) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.parse("sp_loot_manager:action_v4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            // Client-sent actions use the smaller MAX_PACKET and MAX_JSON limits.
            public Action decode(RegistryFriendlyByteBuf buf) { return new Action(LootWire.decode(buf.readByteArray(LootWire.MAX_PACKET))); }
            public void encode(RegistryFriendlyByteBuf buf, Action action) { buf.writeByteArray(LootWire.encode(action.json)); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
