// Stand-in for NeoForge's ItemCapability: only what nexus_systems calls, plus the provider lists
// RegisterCapabilitiesEvent fills.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> {
    private static final Map<Identifier, ItemCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // A name that is already taken gives back the earlier capability cast to the requested
        // types, with no check on its classes, whereas NeoForge rejects a second create whose type
        // or context class differs.
        return (ItemCapability<T, C>) ALL.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, @Nullable Void> createVoid(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public Identifier name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    /** The first non-null answer of the providers registered for the stack's item. */
    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> list = providers.get(stack.getItem());
        if (list == null) return null;
        for (ICapabilityProvider<ItemStack, C, T> p : list) {
            T found = p.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }

    void add(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    public boolean isRegistered(Item item) {
        return providers.containsKey(item);
    }

    @Override
    public String toString() {
        return "ItemCapability[" + name + "]";
    }
}
