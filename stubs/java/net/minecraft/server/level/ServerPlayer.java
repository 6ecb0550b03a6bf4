/* Stand-in for Minecraft's ServerPlayer: permissions by operator level, and the chat messages it received. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public String getName() { return name; }
    public PermissionSet permissions() { return permission -> permission.level() <= permissionLevel; }
    /**
     * Only records the message text, where the real player sends it to the client.
     */
    public void sendSystemMessage(Component message) { messages.add(message.getString()); }
    public List<String> messages() { return messages; }
}
