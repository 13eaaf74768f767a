package dev.nexus.core.bridge;

import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.storage.IStorage;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * One connection to one foreign mod, serialized into the router's save data.
 */
public interface RouterLink {
    /** Called when the link is loaded. */
    void onLoad();

    /** Called when the link is torn down. */
    void destroy();

    /** Persisted with the router. */
    void save(CompoundTag tag);
    /**
     * Receives the tag that save wrote for this link.
     */
    void load(CompoundTag tag);

    /** Storage the router should pull/push. */
    void provideItems(Consumer<IStorage> sink);
    /**
     * A link with nothing to offer may pass no storage to the sink.
     */
    void provideFluids(Consumer<IFluidStorage> sink);

    /** Crafters this link offers. */
    default void provideCrafters(Consumer<ExternalCrafter> sink) {}

    /** Called once per router tick. */
    default void tick() {}

    /** The link's current status line. */
    Component status();

    /** Detail lines for the link; defaults to the status line. */
    default void describe(Consumer<Component> lines) { lines.accept(status()); }
}
