/*
 * Sends a chemical terminal action for the menu named by containerId, with an optional chemical
 * key; the action is a bare integer with no constants in this record, so sender and handler must
 * agree on its codes.
 */
package dev.nexus.net;

import dev.nexus.NexusMod;
import dev.nexus.core.chemical.ChemicalKey;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An action in a chemical terminal screen; {@link #key} optionally names the chemical the
 * action applies to.
 */
public record ChemicalActionPayload(int containerId, int action, Optional<ChemicalKey> key)
        implements CustomPacketPayload {

    public static final Type<ChemicalActionPayload> TYPE =
            new Type<>(NexusMod.id("chemical_action"));

    /**
     * The key is written behind a presence flag, so an empty Optional costs one byte; cast()
     * adapts ChemicalKey's codec to the registry-aware buffer type this composite needs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChemicalActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ChemicalActionPayload::containerId,
                    ByteBufCodecs.VAR_INT, ChemicalActionPayload::action,
                    ByteBufCodecs.optional(ChemicalKey.STREAM_CODEC.cast()),
                    ChemicalActionPayload::key,
                    ChemicalActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
