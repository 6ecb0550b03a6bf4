/* Stand-in for Minecraft's HolderSet: a list of holders, named when it is a tag. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    public HolderSet(List<? extends Holder<T>> contents) { this.contents = List.copyOf(contents); }
    public Stream<Holder<T>> stream() { return contents.stream(); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }

    public static final class Named<T> extends HolderSet<T> {
        public Named(List<? extends Holder<T>> contents) { super(contents); }
    }
}
