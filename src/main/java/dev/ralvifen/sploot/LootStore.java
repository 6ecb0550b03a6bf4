/*
 * Holds the loot configuration loaded from a JSON file and rewrites it through a temp file and an
 * atomic move, keeping a .bak copy. The constructor reads the main file or else a legacy world
 * file, upgrades the schema, prunes unknown ids, validates, and writes back when it migrated or
 * the schema changed. After construction, replace is the only way to change the config, guarded by
 * an in-memory revision counter.
 */
package dev.ralvifen.sploot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;

public final class LootStore {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    public static final int MAX_CONFIG_BYTES = 240_000;
    /**
     * revision starts at zero for each instance and is never persisted, so it counts only replaces
     * since construction.
     */
    private final Path file; private final LootConfig.Ids ids; private LootConfig config; private long revision; private boolean migrated; private List<String> pruned = List.of();

    public LootStore(Path file, Predicate<String> validEntity, Predicate<String> validItem) throws IOException { this(file, null, validEntity, validItem); }
    /**
     * The second and fourth predicates in Ids always return false.
     */
    public LootStore(Path file, Path legacyWorldFile, Predicate<String> validEntity, Predicate<String> validItem) throws IOException { this(file, legacyWorldFile, new LootConfig.Ids(validEntity, i -> false, validItem, i -> false)); }
    public LootStore(Path file, Path legacyWorldFile, LootConfig.Ids ids) throws IOException {
        this.file = file; this.ids = ids; Path source = Files.exists(file) ? file : (legacyWorldFile != null && Files.exists(legacyWorldFile) ? legacyWorldFile : null);
        if (source != null) {
            if (Files.size(source) > MAX_CONFIG_BYTES) throw new IOException("Configuration is too large");
            config = JSON.fromJson(Files.readString(source), LootConfig.class); if (config == null) throw new IOException("Empty configuration");
            // The copy is taken before pruning, so a rewrite keeps unknown ids on disk while the
            // in-memory config omits them; pruned records what was removed.
            int oldVersion = config.schemaVersion; config.upgrade(); LootConfig unpruned = copy(config); pruned = List.copyOf(config.pruneUnknown(ids)); config.validate(ids); migrated = !source.equals(file);
            if (migrated || oldVersion != config.schemaVersion) write(unpruned);
        } else { config = new LootConfig(); write(config); }
    }
    public LootConfig config() { return config; }
    public long revision() { return revision; }
    public boolean migrated() { return migrated; }
    public List<String> pruned() { return pruned; }
    /**
     * The revision check comes first. Validation runs on the caller's object, which is then copied
     * so the store shares nothing with it. The write happens before the swap, so a failed write
     * leaves config and revision unchanged.
     */
    public void replace(LootConfig next, long expectedRevision) throws IOException {
        if (expectedRevision != revision) throw new IllegalArgumentException("Settings changed. Reload before saving.");
        if (next == null) throw new IllegalArgumentException("Empty configuration");
        next.validate(ids); next = copy(next); write(next); config = next; revision++;
    }
    private void write(LootConfig value) throws IOException {
        byte[] bytes = JSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_CONFIG_BYTES) throw new IllegalArgumentException("Configuration exceeds 240 KB");
        // The temp file sits in the target directory so ATOMIC_MOVE stays on one file system.
        Files.createDirectories(file.toAbsolutePath().getParent()); Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "sp-loot-", ".tmp");
        try { Files.write(temp, bytes); if (Files.exists(file)) Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING); Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(temp); }
    }
    /**
     * Deep copy by JSON round trip; fields Gson does not serialize are lost.
     */
    public static LootConfig copy(LootConfig value) { return JSON.fromJson(JSON.toJson(value), LootConfig.class); }
}
