/*
 * Static helpers that move data between NBT tags, codecs and the value input/output API. TAG turns
 * any dynamic value into a raw Tag and underlies both savedData and readAll. Registry lookups come
 * from a block entity's level, the running server, or an empty fallback, and each converter builds
 * its serialization context from them. Item stacks, item lists and serializable handlers each have
 * a matching save and load, all with a discarding problem reporter, so per-entry read or write
 * problems are not surfaced.
 */
package dev.nexus.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.function.BiFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NbtBridge {
    private NbtBridge() {}

    /** {@link Tag} as a codec, via the passthrough op. */
    public static final Codec<Tag> TAG =
            Codec.PASSTHROUGH.xmap(d -> d.convert(NbtOps.INSTANCE).getValue(), t -> new Dynamic<>(NbtOps.INSTANCE, t));

    /** The server's registries, or empty when no server is running. */
    public static HolderLookup.Provider serverRegistries() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // RegistryAccess.EMPTY lets callers proceed when no server is running, but it holds no
        // registries to resolve against.
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    /** Codec over CompoundTag I/O resolved against the server registries — for save-data codecs. */
    public static <T> Codec<T> savedData(BiFunction<CompoundTag, HolderLookup.Provider, T> load,
                                          BiFunction<T, HolderLookup.Provider, CompoundTag> save) {
        // A non-compound tag loads as a fresh empty compound, so load always receives a
        // CompoundTag. Registries are fetched on every encode and decode rather than when the
        // codec is built, so a codec made before the server starts still sees its registries
        // later.
        return TAG.xmap(
                t -> load.apply(t instanceof CompoundTag tag ? tag : new CompoundTag(), serverRegistries()),
                data -> save.apply(data, serverRegistries()));
    }

    /** Flattens a value input into a CompoundTag, key by key. */
    public static net.minecraft.nbt.CompoundTag readAll(net.minecraft.world.level.storage.ValueInput in) {
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        for (String key : in.keySet()) {
            // Each key is read back through TAG; a key whose value yields nothing is skipped
            // rather than aborting the copy.
            in.read(key, TAG).ifPresent(v -> out.put(key, v));
        }
        return out;
    }

    /**
     * Prefers the block entity's own level, then the running server, then an empty lookup,
     * matching serverRegistries when the entity has no level yet.
     */
    public static HolderLookup.Provider registries(BlockEntity be) {
        if (be.getLevel() != null) return be.getLevel().registryAccess();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    /** An {@link ItemStack} as a tag through the optional item codec. */
    public static Tag saveStack(ItemStack stack, HolderLookup.Provider registries) {
        // getOrThrow throws when encoding fails, whereas parseStack falls back to EMPTY; the
        // optional codec also accepts an empty stack.
        return ItemStack.OPTIONAL_CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
    }

    public static ItemStack parseStack(HolderLookup.Provider registries, Tag tag) {
        // Any decode error gives ItemStack.EMPTY instead of an exception.
        return ItemStack.OPTIONAL_CODEC
                .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .result().orElse(ItemStack.EMPTY);
    }

    /** Writes all stacks into {@code tag}. */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        // Slots are written to a fresh output and then merged, so keys already in tag survive
        // unless the item data writes the same key.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ContainerHelper.saveAllItems(out, items);
        tag.merge(out.buildResult());
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        // items must already have the container's size; only slots present in tag are set, others
        // keep their current contents.
        ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag), items);
    }

    /** A compound as a ValueInput. */
    public static ValueInput input(CompoundTag tag, HolderLookup.Provider registries) {
        return TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
    }

    /** Serialize a ValueIOSerializable to a compound. */
    public static CompoundTag save(ValueIOSerializable handler, HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        handler.serialize(out);
        // The compound is built from scratch, so load must be given this result, read against the
        // same registries, to restore the handler.
        return out.buildResult();
    }

    public static void load(ValueIOSerializable handler, HolderLookup.Provider registries, CompoundTag tag) {
        handler.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }
}
