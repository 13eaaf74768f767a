// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated text split into literal runs and arguments. */
    private List<FormattedText> decompose() {
        // The parts are rebuilt on every visit in this stub; Minecraft caches them until the
        // language changes.
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int pos = 0;
        int next = 0;
        try {
            while (m.find(pos)) {
                if (m.start() > pos) parts.add(FormattedText.of(format.substring(pos, m.start())));
                String type = m.group(2);
                String spec = format.substring(m.start(), m.end());
                if ("%".equals(type) && "%%".equals(spec)) {
                    parts.add(FormattedText.of("%"));
                } else if ("s".equals(type) || "d".equals(type)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    parts.add(argument(index));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + spec + "'");
                }
                pos = m.end();
            }
            if (pos < format.length()) parts.add(FormattedText.of(format.substring(pos)));
        } catch (RuntimeException e) {
            return List.of(FormattedText.of(format));
        }
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + index);
        Object arg = args[index];
        if (arg instanceof Component c) return c;
        return FormattedText.of(arg == null ? "null" : arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
