/*
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the class path and calls the main,
 * then the client entrypoints (the mixins are applied by standin.Agent before any game class
 * loads). The game directory is settable and defaults to the working directory.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Fabric's FabricLoader is an interface with a fixed game directory. This class adds setGameDir,
 * mixinConfigs and launch.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("").toAbsolutePath();
    private boolean launched;

    private record Mod(String getId, String getFriendlyString, JsonObject json) implements ModContainer, ModMetadata, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public Version getVersion() { return this; }
    }

    private FabricLoader() {
        try {
            // Mods come only from fabric.mod.json resources on the system class path, whereas
            // Fabric Loader also scans the mods folder.
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json")))
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.put(json.get("id").getAsString(), new Mod(json.get("id").getAsString(), json.get("version").getAsString(), json));
                }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read mod metadata", exception);
        }
    }

    public static FabricLoader getInstance() { return INSTANCE; }
    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /** The mixin configs that the mods name; standin.Agent applies them. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Mod mod : mods.values())
            if (mod.json().has("mixins"))
                for (JsonElement config : mod.json().getAsJsonArray("mixins")) configs.add(config.getAsString());
        return configs;
    }

    /** Calls every main entrypoint, then every client entrypoint; only the first call does anything. */
    public synchronized void launch() throws ReflectiveOperationException {
        if (launched) return;
        launched = true;
        for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        for (Object client : entrypoints("client")) ((ClientModInitializer) client).onInitializeClient();
    }

    private List<Object> entrypoints(String kind) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(kind))
                for (JsonElement name : entrypoints.getAsJsonArray(kind))
                    result.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return result;
    }
}
