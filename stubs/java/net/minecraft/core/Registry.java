/* Stand-in for Minecraft's Registry (and DefaultedRegistry): values by identifier, with holders and tags. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    /** defaultKey names the value returned for unknown identifiers (null: none). */
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A second value under the same identifier silently replaces the first here, with no freeze
     * check; Minecraft's registry throws on a duplicate key.
     */
    public <V extends T> V register(Identifier id, V value) {
        var holder = new Holder.Reference<T>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    public void bindTag(TagKey<T> tag, List<Identifier> members) {
        List<Holder.Reference<T>> holders = new ArrayList<>();
        for (Identifier member : members) {
            var holder = byId.get(member);
            if (holder == null) throw new IllegalArgumentException("Unknown tag member " + member + " in " + tag.location());
            holder.tags.add(tag);
            holders.add(holder);
        }
        tags.put(tag, new HolderSet.Named<>(holders));
    }

    public Identifier getKey(T value) {
        var holder = byValue.get(value);
        return holder == null ? defaultKey : holder.key().identifier();
    }

    public T getValue(Identifier id) {
        var holder = byId.get(id);
        if (holder == null && defaultKey != null) holder = byId.get(defaultKey);
        return holder == null ? null : holder.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    /**
     * An unregistered value gives null here, while Minecraft wraps it as a direct holder.
     */
    public Holder<T> wrapAsHolder(T value) { return byValue.get(value); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public Set<Identifier> keySet() { return Set.copyOf(byId.keySet()); }
    @Override public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId.values()).stream(); }
    @Override public Stream<TagKey<T>> listTagIds() { return List.copyOf(tags.keySet()).stream(); }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
