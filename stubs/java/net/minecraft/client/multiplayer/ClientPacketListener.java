/* Stand-in for Minecraft's ClientPacketListener: the client's connection to its player on the stand-in server. */
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public record ClientPacketListener(ServerPlayer player) {
}
