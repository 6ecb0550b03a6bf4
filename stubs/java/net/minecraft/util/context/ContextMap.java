/* Stand-in for Minecraft's ContextMap: values by context key. */
package net.minecraft.util.context;

import java.util.Map;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    public ContextMap(Map<ContextKey<?>, Object> values) { this.values = Map.copyOf(values); }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(ContextKey<T> key, T fallback) { return (T) values.getOrDefault(key, fallback); }
}
