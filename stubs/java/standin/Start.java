/*
 * The start (the host's part): boots the stand-in Fabric Loader, starts the stand-in server in the
 * game directory given as the first argument, joins one operator whose client has the mod, runs
 * each line of standard input as that player's chat command, and prints the chat messages the
 * player receives and the screen the client opens. End of input stops the server.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().launch();
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        ServerPlayer player = server.join("Admin", 4, true);
        System.out.println("Server started in " + gameDir + "; " + player.getName() + " joined. Type commands such as /lootedit.");
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int seen = 0;
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            var screen = Minecraft.getInstance().screen;
            server.runCommand(new CommandSourceStack(player), line.trim());
            Minecraft.getInstance().runAllTasks();
            for (; seen < player.messages().size(); seen++) System.out.println("[chat] " + player.messages().get(seen));
            var opened = Minecraft.getInstance().screen;
            if (opened != null && opened != screen) System.out.println("[screen] " + opened.getTitle().getString());
        }
        server.stop();
        System.out.println("Server stopped.");
    }
}
