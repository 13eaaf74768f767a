// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag (codecs run with the registries).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import org.jetbrains.annotations.Nullable;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, NbtOps.INSTANCE, new CompoundTag());
    }

    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> r = codec.encodeStart(ops, value);
        if (r.isSuccess()) output.put(key, r.getOrThrow());
        else reporter.report("Failed to encode value '" + value + "' to field '" + key + "': " + r.message());
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        DataResult<Tag> r = codec.codec().encode(value, ops, output.copy());
        if (r.isSuccess() && r.getOrThrow() instanceof CompoundTag c) output.merge(c);
        else reporter.report("Failed to merge value '" + value + "': " + r.message());
    }

    @Override
    public void store(CompoundTag tag) {
        output.merge(tag);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        output.putByte(key, value);
    }

    @Override
    public void putShort(String key, short value) {
        output.putShort(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        output.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        output.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        output.putIntArray(key, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(reporter.forChild(key), ops, child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(reporter.forChild(key + "[" + (list.size() - 1) + "]"), ops, child);
            }

            @Override
            public void discardLast() {
                list.remove(list.size() - 1);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                DataResult<Tag> r = codec.encodeStart(ops, value);
                if (r.isSuccess()) list.add(r.getOrThrow());
                else reporter.report("Failed to append value '" + value + "' to list '" + key + "': " + r.message());
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }
}
