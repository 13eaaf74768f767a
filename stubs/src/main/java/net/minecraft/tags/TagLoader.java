// Stand-in for Minecraft's TagLoader: reads data/<ns>/tags/<registry>/<name>.json from the class path into the registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class TagLoader {
    private TagLoader() {
    }

    /** The tag directory of a registry: "block" for minecraft:block, "<ns>/<path>" for a modded registry. */
    private static String tagDirectory(Identifier registry) {
        return registry.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)
                ? "tags/" + registry.getPath() : "tags/" + registry.getNamespace() + "/" + registry.getPath();
    }

    /** Reads the tags of every registry. */
    public static void loadAll() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (registry instanceof MappedRegistry<?> mapped) load(mapped);
        }
    }

    private static <T> void load(MappedRegistry<T> registry) {
        Map<Identifier, List<JsonElement>> files = listJson(tagDirectory(registry.key().identifier()));
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (Identifier id : files.keySet()) {
            Set<Holder<T>> out = new LinkedHashSet<>();
            resolve(registry, files, id, out, new HashSet<>());
            tags.put(TagKey.create(registry.key(), id), new ArrayList<>(out));
        }
        registry.bindTags(tags);
    }

    private static <T> void resolve(MappedRegistry<T> registry, Map<Identifier, List<JsonElement>> files, Identifier tag,
            Set<Holder<T>> out, Set<Identifier> visiting) {
        // A tag met again while it is still being resolved adds nothing, so a cycle is cut
        // quietly; Minecraft reports circular tag references as an error.
        if (!visiting.add(tag)) return;
        for (JsonElement file : files.getOrDefault(tag, List.of())) {
            JsonObject json = file.getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            for (JsonElement e : json.getAsJsonArray("values")) {
                String ref = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (ref.startsWith("#")) {
                    resolve(registry, files, Identifier.parse(ref.substring(1)), out, visiting);
                } else {
                    // An id the registry lacks is skipped silently, and an object entry's required
                    // flag is not read; Minecraft fails the tag when a required entry is missing.
                    registry.get(Identifier.parse(ref)).ifPresent(out::add);
                }
            }
        }
        visiting.remove(tag);
    }

    /**
     * Every data/<ns>/<dir>/<path>.json on the class path, by id ns:path; a file found in several
     * roots gives several entries, in class-path order.
     */
    public static Map<Identifier, List<JsonElement>> listJson(String dir) {
        Map<Identifier, List<JsonElement>> out = new LinkedHashMap<>();
        try {
            // Files come from every data folder on the class path rather than from the enabled
            // data packs.
            Enumeration<URL> roots = TagLoader.class.getClassLoader().getResources("data");
            Set<URI> seen = new HashSet<>();
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (!seen.add(uri)) continue;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    }
                    readRoot(fs.getPath("/data"), dir, out);
                } else {
                    readRoot(Path.of(uri), dir, out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read data/*/" + dir, e);
        }
        return out;
    }

    private static void readRoot(Path data, String dir, Map<Identifier, List<JsonElement>> out) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path base = ns.resolve(dir);
                if (!Files.isDirectory(base)) continue;
                String namespace = ns.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String rel = base.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.fromNamespaceAndPath(namespace, rel.substring(0, rel.length() - 5));
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            out.computeIfAbsent(id, k -> new ArrayList<>()).add(JsonParser.parseReader(reader));
                        }
                    }
                }
            }
        }
    }
}
