// Stand-in for NeoForge's DeferredHolder: a registry entry named now and resolved once registration has run.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, Identifier id) {
        return create(ResourceKey.create(registry, id));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private Holder<R> bind(boolean throwOnMissing) {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(key.registry());
            Optional<Holder.Reference<R>> ref = registry == null ? Optional.empty() : registry.get(key.identifier());
            if (ref.isPresent() && ref.get().key() == key) holder = ref.get();
            else if (throwOnMissing) throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) bind(true).value();
    }

    @Override
    public R value() {
        return get();
    }

    public Identifier getId() {
        return key.identifier();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(Identifier id) {
        return id.equals(key.identifier());
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return other == key;
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return bind(false) != null && holder.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return bind(false) != null ? holder.tags() : Stream.empty();
    }

    @Override
    public <A> A getData(DataMapType<R, A> type) {
        return bind(false) != null ? holder.getData(type) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another DeferredHolder with the same key instance; in NeoForge any
        // reference Holder with that key also counts.
        return o instanceof DeferredHolder<?, ?> h && h.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
