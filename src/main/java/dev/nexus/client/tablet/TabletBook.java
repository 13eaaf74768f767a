package dev.nexus.client.tablet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nexus.NexusMod;
import dev.nexus.core.search.SearchText;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The contents of the Nexus Tablet: every ID, label, icon, page list and
 * description body lives in the mod's {@code tablet/<lang>.json} resource,
 * so the book can be translated and re-ordered without touching this file.
 * The document format:
 * <pre>{@code
 * {"pages": [
 *   {
 *     "id": "<page id>",           "title": "<title>",
 *     "icon": "<item id>",
 *     "parent": null,              "position": 40,
 *     "items": ["<item id>", ...],   // items whose look-up opens this page
 *     "blocks": [{...}, ...]
 *   }, ...
 * ]}
 * }</pre>
 * Text may use the markup of {@link TabletText} ({@code **bold**},
 * {@code `code`}, {@code {item:<id>}} item chips, {@code {link:<page>|text}}).
 *
 * <p>Pages are parsed once per language and never mutated,
 * so the decoded objects are shared across all tablet instances.
 */
public final class TabletBook {
    public record Page(String id, String title, ItemStack icon, @Nullable String parent,
        int position, List<Item> items, List<JsonObject> blocks) {
        /** The page title and blocks as one folded line of text for the search, cached per page. */
        public String searchText() {
            // Keyed by identity because a record's equals would compare every field, including the
            // item stack and every block. Each Page object gets its own entry, and the cache is
            // cleared whenever the pages are reloaded.
            return SEARCH_TEXT.computeIfAbsent(this, page -> {
                StringBuilder builder = new StringBuilder(page.title);
                for (JsonObject block : page.blocks) {
                    builder.append(' ').append(block.toString());
                }
                return SearchText.fold(builder.toString());
            });
        }

        @Nullable public String parent() {
            return this.parent;
        }
    }

    private static String loadedLanguage = "";
    private static Map<String, Page> pages = Map.of();
    private static final Map<Page, String> SEARCH_TEXT = Collections.synchronizedMap(new IdentityHashMap<>());

    private TabletBook() {
    }

    public static synchronized Map<String, Page> pages() {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        // Pages are reloaded only when the selected language changes, so switching language in
        // game swaps the book on its next use.
        if (!language.equals(loadedLanguage)) {
            loadedLanguage = language;
            Map<String, Page> loaded = load(language);
            // Fall back to the English book if the active language has no file of its own.
            pages = loaded.isEmpty() ? load("en_us") : loaded;
            SEARCH_TEXT.clear();
        }
        return pages;
    }

    @Nullable
    public static Page page(String id) {
        return pages().get(id);
    }

    /** The front page the tablet opens on. */
    public static Page home() {
        Page index = page("index");
        // Without an "index" page, the first page in file order is used, because load keeps the
        // file order.
        return index != null ? index : pages().values().iterator().next();
    }

    @Nullable
    public static Page pageFor(Item item) {
        // An explicit "items" entry always wins over an icon match. Among several matches, the
        // first page in file order wins.
        for (Page page : pages().values()) {
            if (page.items().contains(item)) {
                return page;
            }
        }

        for (Page page : pages().values()) {
            // The index page is skipped so its icon never catches look-ups meant for a real page.
            if (page.icon().is(item) && !page.id().equals("index")) {
                return page;
            }
        }

        return null;
    }

    private static Map<String, Page> load(String language) {
        // Keeps file order. A repeated id replaces the earlier page but keeps its original
        // position.
        Map<String, Page> out = new LinkedHashMap<>();
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
            .getResource(NexusMod.id("tablet/" + language + ".json"));
        if (resource.isEmpty()) {
            return out;
        }

        // Every field is required, and "parent" must be present even when it is null. A bad page
        // stops the parse, but pages read before it are kept.
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("pages")) {
                JsonObject object = element.getAsJsonObject();
                List<Item> items = new ArrayList<>();
                for (JsonElement item : object.getAsJsonArray("items")) {
                    items.add(item(item.getAsString()));
                }

                List<JsonObject> blocks = new ArrayList<>();
                JsonArray json = object.getAsJsonArray("blocks");
                for (JsonElement block : json) {
                    blocks.add(block.getAsJsonObject());
                }

                String parent = object.get("parent").isJsonNull() ? null : object.get("parent").getAsString();
                out.put(object.get("id").getAsString(), new Page(
                    object.get("id").getAsString(),
                    object.get("title").getAsString(),
                    new ItemStack(item(object.get("icon").getAsString())),
                    parent,
                    object.get("position").getAsInt(),
                    List.copyOf(items),
                    List.copyOf(blocks)
                ));
            }
        } catch (Exception exception) {
            NexusMod.LOG.warn("Could not read the Tablet pages for {}", language, exception);
        }

        return out;
    }

    public static Item item(String id) {
        Identifier identifier = Identifier.tryParse(id);
        // A malformed id gives air rather than an exception.
        return identifier == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(identifier);
    }
}
