// Stand-in for Minecraft's StringSplitter: only what nexus_systems calls; a fixed width per character.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    public float stringWidth(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codepoint) -> {
            count[0]++;
            return true;
        });
        // Bold style adds no width here, unlike Minecraft.
        return count[0] * Font.CHAR_WIDTH;
    }
}
