/* Stand-in for Fabric API's ServerLifecycleEvents, fired by the stand-in MinecraftServer. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

/**
 * Holds only three of Fabric's events; SERVER_STARTING, SERVER_STOPPING and others are absent.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>();
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>();
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>();

    private ServerLifecycleEvents() {}

    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface EndDataPackReload { void endDataPackReload(MinecraftServer server, CloseableResourceManager resourceManager, boolean success); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
