/*
 * Gives an item's tinted layer a fully opaque colour taken from the cable's colour, with a fixed
 * cyan for items that are not coloured cables.
 */
package dev.nexus.client.model;

import com.mojang.serialization.MapCodec;

import dev.nexus.item.ColoredCableItem;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Colours the held cable's overlay after the cable's own colour.
 */
public record CableStripeTint() implements ItemTintSource {

    /**
     * A unit codec carries no fields, so decoding always yields an equal, field-less instance.
     */
    public static final MapCodec<CableStripeTint> CODEC = MapCodec.unit(new CableStripeTint());

    public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner) {
        // Falls back to the same default colour that the cable block tint uses.
        int rgb = stack.getItem() instanceof ColoredCableItem cable ? cable.color().rgb() : 0x3FC4D8;
        // Forces the alpha to full, so 0x3FC4D8 becomes 0xFF3FC4D8.
        return 0xFF000000 | rgb;
    }

    public MapCodec<CableStripeTint> type() {
        return CODEC;
    }
}
