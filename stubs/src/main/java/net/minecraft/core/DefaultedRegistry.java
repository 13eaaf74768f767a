// Stand-in for Minecraft's DefaultedRegistry: a registry whose missing ids give the default entry.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedRegistry(Identifier defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = defaultKey;
    }

    @Override
    public T getValue(Identifier id) {
        T v = super.getValue(id);
        return v != null ? v : super.getValue(defaultKey);
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}
