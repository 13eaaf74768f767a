// Stand-in for Minecraft's FormattedCharSink: receives one code point with its style; false stops.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codepoint);
}
