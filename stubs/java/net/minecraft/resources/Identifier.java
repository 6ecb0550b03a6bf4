/* Stand-in for Minecraft's Identifier: namespace:path, "minecraft" when no namespace is given. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (namespace.isEmpty()) namespace = "minecraft";
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]*") ? new Identifier(namespace, path) : null;
    }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        // Minecraft throws its own identifier exception here, not IllegalArgumentException.
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + text);
        return id;
    }

    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
}
