// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag (codecs run with the registries).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(reporter, lookup, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        DataResult<T> r = codec.parse(ops, tag);
        if (r.isError()) reporter.report("Failed to decode value '" + tag + "' from field '" + key + "': " + r.message());
        return r.result();
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public Collection<String> keySet() {
        return input.keySet();
    }
}
