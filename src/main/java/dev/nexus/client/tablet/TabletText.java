/*
 * Turns the Tablet's markup into a chain of styled chat components. Plain characters collect in a
 * run buffer. Each marker first flushes the run with the current bold and code flags, then either
 * toggles a flag or appends an item chip or a page link. Chips and links carry an insertion string
 * on their style, either "item:<id>" or "page:<target>". A marker left open applies to the end of
 * the input.
 */
package dev.nexus.client.tablet;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Tiny markup for the tablet's body text:
 * {@code **bold**}, {@code `inline code`}, {@code {item:<id>}} for an
 * item name chip, and {@code {link:<page>|<text>}} for a link
 * to another page. Plain text passes through untouched.
 */
public final class TabletText {
    public static final int TEXT = 0xFFD8E4EC;
    public static final int ACCENT = 0xFF6FE0EF;
    public static final int LINK = 0xFF8FEFFA;
    public static final int DIM = 0xFF8A9AA8;

    private TabletText() {
    }

    /**
     * For "a **b** `c`" the result is "a " in baseColor, "b" in bold, " " plain, and "c" in DIM
     * italics.
     */
    public static MutableComponent parse(String input, int baseColor) {
        MutableComponent out = Component.empty();
        StringBuilder run = new StringBuilder();
        boolean bold = false;
        boolean code = false;
        for (int i = 0; i < input.length();) {
            char c = input.charAt(i);
            // A lone '*' stays in the text, and only a pair toggles bold, with i skipping both
            // characters.
            if (c == '*' && i + 1 < input.length() && input.charAt(i + 1) == '*') {
                flush(out, run, baseColor, bold, code);
                bold = !bold;
                i += 2;
                continue;
            }

            if (c == '`') {
                flush(out, run, baseColor, bold, code);
                code = !code;
                i++;
                continue;
            }

            // With no closing brace, indexOf returns -1, the test fails, and the text is kept as
            // plain characters.
            if (c == '{' && (input.startsWith("{item:", i) || input.startsWith("{link:", i))
                && input.indexOf('}', i) > 0) {
                flush(out, run, baseColor, bold, code);
                int end = input.indexOf('}', i);
                String token = input.substring(i + 1, end);
                if (token.startsWith("item:")) {
                    // Both prefixes are five characters long, so substring(5) leaves the id or the
                    // link body, and an id that does not parse becomes air.
                    String id = token.substring(5);
                    // Chips take the current bold flag but not the code style.
                    out.append(Component.translatable(TabletBook.item(id).getDescriptionId()).copy()
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(LINK)).withBold(bold)
                            .withInsertion("item:" + id)));
                } else {
                    String link = token.substring(5);
                    // "{link:wires|Cables}" shows "Cables" and points at "wires", and without a
                    // bar the target doubles as the label.
                    int bar = link.indexOf('|');
                    String target = bar < 0 ? link : link.substring(0, bar);
                    String label = bar < 0 ? link : link.substring(bar + 1);
                    out.append(Component.literal(label).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(LINK))
                        .withUnderlined(true).withBold(bold).withInsertion("page:" + target)));
                }

                i = end + 1;
                continue;
            }

            run.append(c);
            i++;
        }

        flush(out, run, baseColor, bold, code);
        return out;
    }

    /**
     * An empty run adds nothing, so adjacent markers leave no empty components, and clearing the
     * buffer afterwards stops text from being emitted twice.
     */
    private static void flush(MutableComponent out, StringBuilder run, int baseColor, boolean bold, boolean code) {
        if (run.isEmpty()) {
            return;
        }

        Style style = Style.EMPTY.withColor(TextColor.fromRgb(code ? DIM : baseColor)).withBold(bold);
        if (code) {
            style = style.withItalic(true);
        }

        out.append(Component.literal(run.toString()).withStyle(style));
        run.setLength(0);
    }
}
