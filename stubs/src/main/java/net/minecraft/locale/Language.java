// Stand-in for Minecraft's Language: English text from every assets/<ns>/lang/en_us.json on the classpath;
// a vanilla block or item is named from its id, and any other key without text reads as the key itself.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static final Pattern VANILLA_NAME = Pattern.compile("(?:block|item)\\.minecraft\\.([a-z0-9]+(?:_[a-z0-9]+)*)");
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, content) -> {
            if (!content.isEmpty()) parts.add(FormattedCharSequence.forward(content, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    /** The language made of every en_us.json file found on the class path. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        if (Thread.currentThread().getContextClassLoader() != null) loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (URL file : langFiles(root)) load(file, table);
            }
        } catch (IOException e) {
            // An unreadable class path leaves the keys untranslated.
        }
        return fromMap(table);
    }

    private static List<URL> langFiles(URL root) throws IOException {
        List<URL> out = new ArrayList<>();
        if ("file".equals(root.getProtocol())) {
            try {
                File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                if (namespaces != null) {
                    for (File ns : namespaces) {
                        File f = new File(ns, "lang/en_us.json");
                        if (f.isFile()) out.add(f.toURI().toURL());
                    }
                }
            } catch (URISyntaxException e) {
                // Not a plain directory: nothing to list.
            }
        } else if ("jar".equals(root.getProtocol())) {
            URLConnection c = root.openConnection();
            if (c instanceof JarURLConnection jc) {
                try (JarFile jar = new JarFile(new File(jc.getJarFileURL().getPath()))) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (LANG_FILE.matcher(name).matches()) out.add(new URL("jar:" + jc.getJarFileURL() + "!/" + name));
                    }
                }
            }
        }
        return out;
    }

    private static void load(URL file, Map<String, String> table) {
        try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // Stores each string exactly as written. Minecraft's loader also rewrites %d and
                // %f style placeholders to %s, so a file that uses them formats differently here.
                if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException | RuntimeException e) {
            // A broken language file is skipped.
        }
    }

    private static Language fromMap(Map<String, String> table) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                String text = table.get(key);
                if (text != null) return text;
                // The host has no vanilla language file: a vanilla block or item is named from its id.
                Matcher vanilla = VANILLA_NAME.matcher(key);
                if (!vanilla.matches()) return fallback;
                StringBuilder name = new StringBuilder();
                for (String word : vanilla.group(1).split("_")) {
                    name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                return name.toString();
            }
        };
    }
}
