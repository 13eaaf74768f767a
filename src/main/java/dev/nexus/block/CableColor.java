/*
 * Gives every cable a colour with a stripe tint, decides which pairs of colours may link, and
 * names each colour in lower case for serialization. of relies on the sixteen constants after NONE
 * having exactly the DyeColor names, so valueOf finds them. NONE has no dye, so of never returns
 * it.
 */
package dev.nexus.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.DyeColor;

/**
 * The colour of a cable: NONE (the plain cable) or one of the sixteen dye colours. A coloured
 * cable links only with its own colour and with plain cables; a plain cable links with every
 * colour.
 */
public enum CableColor implements StringRepresentable {
    /** The plain cable's stripe colour, also the tint default for anything without a colour. */
    NONE(0x3FC4D8),
    WHITE(0xF9FFFE),
    ORANGE(0xF9801D),
    MAGENTA(0xC74EBD),
    LIGHT_BLUE(0x3AB3DA),
    YELLOW(0xFED83D),
    LIME(0x80C71F),
    PINK(0xF38BAA),
    GRAY(0x474F52),
    LIGHT_GRAY(0x9D9D97),
    CYAN(0x169C9C),
    PURPLE(0x8932B8),
    BLUE(0x3C44AA),
    BROWN(0x835432),
    GREEN(0x5E7C16),
    RED(0xB02E26),
    BLACK(0x1D1D21);

    /**
     * The stripe tint as 0xRRGGBB, returned unchanged by rgb().
     */
    private final int rgb;

    CableColor(int rgb) {
        this.rgb = rgb;
    }

    /** The cable colour of a dye; the dye colours share their constant names. */
    public static CableColor of(DyeColor dye) {
        // valueOf throws IllegalArgumentException for any dye name that has no constant here.
        return valueOf(dye.name());
    }

    /** NONE links with every colour; a colour links with itself and with NONE. */
    public boolean linksWith(CableColor other) {
        // The check is symmetric. RED with BLUE gives false, while RED with RED, RED with NONE and
        // NONE with BLUE all give true.
        return this == NONE || other == NONE || this == other;
    }

    /** The stripe colour as 0xRRGGBB, without alpha. */
    public int rgb() {
        return rgb;
    }

    @Override
    public String getSerializedName() {
        // Also the prefix of the coloured cable item id, e.g. "light_blue" -> "light_blue_cable".
        return name().toLowerCase(Locale.ROOT);
    }
}
