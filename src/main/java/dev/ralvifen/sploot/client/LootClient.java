/*
 * Client side of the loot editor. A global receiver decodes each server snapshot from JSON into
 * the static view, opens a new LootEditor when the snapshot is flagged open, and otherwise passes
 * it to the existing editor. Disconnecting clears both. send wraps an action, the latest
 * snapshot's token, the caller's expected revision and a draft config into a JSON request.
 */
package dev.ralvifen.sploot.client;

import dev.ralvifen.spcore.client.compat.Screens;
import dev.ralvifen.sploot.LootConfig;
import dev.ralvifen.sploot.LootNetwork;
import dev.ralvifen.sploot.LootStore;
import dev.ralvifen.sploot.LootWire;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/** Receives loot editor snapshots and sends editor actions. */
public final class LootClient implements ClientModInitializer {
    /** Latest editor snapshot from the server. */
    public static LootNetwork.View view;
    private static LootEditor editor;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(LootNetwork.Snapshot.TYPE, (payload, context) -> {
            LootNetwork.View next = LootStore.JSON.fromJson(payload.json(), LootNetwork.View.class);
            view = next;
            // An open snapshot always replaces the editor with a new one. A snapshot that is not
            // open is dropped when no editor exists.
            if (next.open) {
                editor = new LootEditor(next);
                Screens.open(Minecraft.getInstance(), editor);
            } else if (editor != null) {
                editor.receive(next);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            view = null;
            editor = null;
        });
    }

    /** Sends an editor action with the current snapshot token. */
    public static void send(String action, LootConfig draft, long expectedRevision) {
        // A snapshot from this connection is required because the token comes from it.
        if (view == null || !ClientPlayNetworking.canSend(LootNetwork.Action.TYPE))
            throw new IllegalArgumentException("Editor connection unavailable");
        LootNetwork.Request request = new LootNetwork.Request();
        request.action = action;
        request.token = view.token;
        request.revision = expectedRevision;
        request.config = draft;
        String json = LootStore.JSON.toJson(request);
        // The encoded result is not used. Because the call runs before sending, any exception it
        // throws stops the send.
        LootWire.encode(json);
        ClientPlayNetworking.send(new LootNetwork.Action(json));
    }
}
