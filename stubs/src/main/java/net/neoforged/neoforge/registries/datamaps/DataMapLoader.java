// Stand-in for NeoForge's DataMapLoader: reads data/<ns>/data_maps/<registry path>/<name>.json into the registries.
package net.neoforged.neoforge.registries.datamaps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public final class DataMapLoader {
    private DataMapLoader() {
    }

    /** Loads every registered type (tags must be loaded first, since entries may name a tag with '#'). */
    public static void load(List<DataMapType<?, ?>> types) {
        for (DataMapType<?, ?> type : types) load(type);
    }

    private static <R, T> void load(DataMapType<R, T> type) {
        MappedRegistry<R> registry = BuiltInRegistries.getOrCreate(type.registryKey());
        Identifier regId = type.registryKey().identifier();
        String regPath = regId.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? regId.getPath()
                : regId.getNamespace() + "/" + regId.getPath();
        List<JsonElement> files = TagLoader.listJson("data_maps/" + regPath).getOrDefault(type.id(), List.of());
        Map<ResourceKey<R>, T> values = new LinkedHashMap<>();
        for (JsonElement file : files) {
            JsonObject json = file.getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
            JsonObject entries = json.getAsJsonObject("values");
            if (entries == null) continue;
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                JsonElement raw = e.getValue();
                if (raw.isJsonObject() && raw.getAsJsonObject().has("value")
                        && raw.getAsJsonObject().keySet().stream().allMatch(k -> k.equals("value") || k.equals("replace"))) {
                    raw = raw.getAsJsonObject().get("value");
                }
                T value = type.codec().parse(JsonOps.INSTANCE, raw).getOrThrow(
                        msg -> new IllegalStateException("Bad data map entry " + e.getKey() + " in " + type.id() + ": " + msg));
                String key = e.getKey();
                if (key.startsWith("#")) {
                    TagKey<R> tag = TagKey.create(type.registryKey(), Identifier.parse(key.substring(1)));
                    registry.get(tag).ifPresent(set -> set.forEach(h -> h.unwrapKey().ifPresent(k -> values.putIfAbsent(k, value))));
                } else {
                    registry.get(Identifier.parse(key)).map(Holder.Reference::key).ifPresent(k -> values.put(k, value));
                }
            }
            if (json.has("remove")) {
                // Each remove entry is parsed as a plain id, so a '#' tag there is not read as a
                // tag in this stub, unlike NeoForge, whose data maps also accept tags in remove.
                for (JsonElement r : json.getAsJsonArray("remove")) {
                    registry.get(Identifier.parse(r.getAsString())).map(Holder.Reference::key).ifPresent(values::remove);
                }
            }
        }
        registry.bindDataMap(type, values);
    }
}
