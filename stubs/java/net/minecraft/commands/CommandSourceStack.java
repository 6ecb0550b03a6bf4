/* Stand-in for Minecraft's CommandSourceStack: a player, or the console (no player) whose messages are kept. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
    private final ServerPlayer player;
    private final List<String> consoleMessages = new ArrayList<>();

    public CommandSourceStack(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * Without a player, the message is stored for consoleMessages instead of logged, and it is not
     * styled red as in Minecraft.
     */
    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else consoleMessages.add(message.getString());
    }

    public List<String> consoleMessages() { return consoleMessages; }
}
