// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag (codecs run with the registries).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag input) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(reporter, lookup, lookup.createSerializationContext(NbtOps.INSTANCE), input);
    }

    private <T> Optional<T> parse(String what, Codec<T> codec, Tag tag) {
        DataResult<T> r = codec.parse(ops, tag);
        if (r.isError()) reporter.report("Failed to decode value '" + tag + "' from field '" + what + "': " + r.message());
        return r.result();
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : parse(key, codec, tag);
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return parse("<map>", codec.codec(), input);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(c -> new TagValueInput(reporter.forChild(key), lookup, ops, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(reporter.forChild(key), lookup, ops, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> {
            List<ValueInput> children = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof CompoundTag c) children.add(new TagValueInput(reporter.forChild(key + "[" + i + "]"), lookup, ops, c));
            }
            return new ValueInputList() {
                @Override
                public boolean isEmpty() {
                    return children.isEmpty();
                }

                @Override
                public Stream<ValueInput> stream() {
                    return children.stream();
                }

                @Override
                public Iterator<ValueInput> iterator() {
                    return children.iterator();
                }
            };
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Stream<ValueInput> stream() {
                return Stream.empty();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return List.<ValueInput>of().iterator();
            }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> typed(key, codec, list));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return typed(key, codec, input.getListOrEmpty(key));
    }

    private <T> TypedInputList<T> typed(String key, Codec<T> codec, ListTag list) {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) parse(key + "[" + i + "]", codec, list.get(i)).ifPresent(values::add);
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByteOr(key, fallback);
    }

    @Override
    public int getShortOr(String key, short fallback) {
        return input.getShortOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return input.getIntArray(key);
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
