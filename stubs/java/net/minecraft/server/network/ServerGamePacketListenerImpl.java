/* Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, from a client with or without the mod. */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final boolean clientMod;

    public ServerGamePacketListenerImpl(ServerPlayer player, boolean clientMod) { this.player = player; this.clientMod = clientMod; }
    public boolean hasClientMod() { return clientMod; }
}
