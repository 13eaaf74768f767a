// Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry so entries can be added.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final MappedRegistry<?> registry;

    public RegisterEvent(MappedRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (registry.key() == key) {
            MappedRegistry<T> r = (MappedRegistry<T>) registry;
            r.register(ResourceKey.create(key, id), value.get());
        }
    }
}
