// Stand-in for Minecraft's HolderSet (a list of holders, e.g. a tag's members): only what nexus_systems calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int index);

    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    /** The members of one tag. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
