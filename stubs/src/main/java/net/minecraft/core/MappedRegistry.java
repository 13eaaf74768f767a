// Stand-in for Minecraft's MappedRegistry: the one registry implementation of the host (entries, aliases, tags, data maps).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    private final Map<Identifier, Identifier> aliases = new HashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, Object>> dataMaps = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * This stub keeps no frozen state, so register works at any time, unlike Minecraft's registry,
     * which throws once it is frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        indexOf.put(value, byIndex.size());
        byIndex.add(ref);
        return ref;
    }

    /** NeoForge: an old id that now names another entry. */
    public void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    /** The id an alias leads to, or the id itself. */
    public Identifier resolve(Identifier id) {
        Identifier cur = id;
        for (int i = 0; i < 16 && aliases.containsKey(cur); i++) cur = aliases.get(cur);
        return cur;
    }

    /** Replaces the tags with the given contents (each holder then knows its tags). */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        for (Holder.Reference<T> ref : byIndex) ref.tags.clear();
        tags.clear();
        newTags.forEach((tag, list) -> {
            tags.put(tag, List.copyOf(list));
            for (Holder<T> h : list) if (h instanceof Holder.Reference<T> ref) ref.tags.add(tag);
        });
    }

    public <A> void bindDataMap(DataMapType<T, A> type, Map<ResourceKey<T>, A> values) {
        dataMaps.put(type, new HashMap<>(values));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <A> A getData(DataMapType<T, A> type, ResourceKey<T> entry) {
        Map<ResourceKey<T>, Object> map = dataMaps.get(type);
        return map == null ? null : (A) map.get(entry);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public int getId(T value) {
        Integer id = value == null ? null : indexOf.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(resolve(id));
        return ref == null ? null : ref.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? null : getValue(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(resolve(id)));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Holder<T>> list = tags.get(tag);
        return list == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, list));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(resolve(id));
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // Builds a new modifiable map on every call, so the set is a snapshot, unlike Minecraft,
        // whose entry set is an unmodifiable live view.
        return byIndex.stream().collect(Collectors.toMap(Holder.Reference::key, Holder.Reference::value,
                (a, b) -> a, LinkedHashMap::new)).entrySet();
    }

    @Override
    public Stream<T> stream() {
        return byIndex.stream().map(Holder.Reference::value);
    }

    @Override
    public int size() {
        return byIndex.size();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
