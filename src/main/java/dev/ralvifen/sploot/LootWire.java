/*
 * Gzip-compresses UTF-8 JSON for the editor's payloads and restores it, enforcing one pair of
 * limits for client actions (512,000 bytes of JSON, 30,000 compressed) and a larger pair for
 * server snapshots (8,000,000 and 1,000,000). Every failure, including I/O errors, surfaces as
 * IllegalArgumentException, so callers catch a single type.
 */
package dev.ralvifen.sploot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class LootWire {
    public static final int MAX_JSON = 512_000, MAX_PACKET = 30_000, MAX_CONFIG = 240_000;
    public static final int MAX_SNAPSHOT_JSON = 8_000_000, MAX_SNAPSHOT_PACKET = 1_000_000;
    public static byte[] encode(String json) { return encode(json, MAX_JSON, MAX_PACKET); }
    public static String decode(byte[] bytes) { return decode(bytes, MAX_JSON, MAX_PACKET); }
    public static byte[] encodeSnapshot(String json) { return encode(json, MAX_SNAPSHOT_JSON, MAX_SNAPSHOT_PACKET); }
    public static String decodeSnapshot(byte[] bytes) { return decode(bytes, MAX_SNAPSHOT_JSON, MAX_SNAPSHOT_PACKET); }
    /**
     * Raw size is checked before compressing and compressed size after it. A 600,000-byte action
     * JSON fails the first check without being compressed.
     */
    private static byte[] encode(String json, int maxJson, int maxPacket) {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8); if (raw.length > maxJson) throw new IllegalArgumentException("Loot data is too large");
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(raw); } byte[] bytes = out.toByteArray(); if (bytes.length > maxPacket) throw new IllegalArgumentException("Catalog too large; reduce entries"); return bytes; }
        catch (IOException e) { throw new IllegalArgumentException("Cannot encode loot data", e); }
    }
    private static String decode(byte[] bytes, int maxJson, int maxPacket) {
        // Compressed length is checked first, so oversized packets are refused without inflating
        // anything.
        if (bytes.length > maxPacket) throw new IllegalArgumentException("Loot packet is too large");
        // Read one byte past the limit to detect oversized decompressed data
        try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(bytes))) { byte[] raw = zip.readNBytes(maxJson + 1); if (raw.length > maxJson) throw new IllegalArgumentException("Loot data is too large"); return new String(raw, StandardCharsets.UTF_8); }
        catch (IOException e) { throw new IllegalArgumentException("Invalid loot data", e); }
    }
}
