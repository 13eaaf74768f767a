/*
 * Wraps a chemical's registry identifier so chemicals can be counted, saved and sent without
 * chemical-mod types; both codecs just map to and from the identifier.
 */
package dev.nexus.core.chemical;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Identity of a Mekanism chemical by registry id only - the mod-free half held by the counter.
 */
public record ChemicalKey(Identifier id) {

    public static final Codec<ChemicalKey> CODEC = Identifier.CODEC.xmap(ChemicalKey::new, ChemicalKey::id);
    public static final StreamCodec<ByteBuf, ChemicalKey> STREAM_CODEC =
            Identifier.STREAM_CODEC.map(ChemicalKey::new, ChemicalKey::id);

    public static ChemicalKey of(String id) {
        return new ChemicalKey(Identifier.parse(id));
    }

    public String modId() {
        return id.getNamespace();
    }

    public String registryName() {
        return id.toString();
    }

    @Override
    public String toString() {
        // Prints the full namespace:path id, the same text as registryName.
        return registryName();
    }
}
