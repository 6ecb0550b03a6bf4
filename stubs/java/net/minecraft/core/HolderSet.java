/* Stand-in for Minecraft's HolderSet: a list of holders, named when it is a tag. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    public HolderSet(List<? extends Holder<T>> contents) { this.contents = List.copyOf(contents); }
    public Stream<Holder<T>> stream() { return contents.stream(); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }

    public static final class Named<T> extends HolderSet<T> {
        private final TagKey<T> key;

        public Named(TagKey<T> key, List<? extends Holder<T>> contents) { super(contents); this.key = key; }
        public TagKey<T> key() { return key; }
    }
}
