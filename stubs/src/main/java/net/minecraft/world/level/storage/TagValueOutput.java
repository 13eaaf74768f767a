// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag (codecs run with the registries).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops) {
        this.reporter = reporter;
        this.ops = ops;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE));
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
    public void store(CompoundTag tag) {
        output.merge(tag);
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
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }
}
