package dev.nexus.net;

import dev.nexus.NexusMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: the request/toggle traffic {@link AutoRecipesPayload} replies to. {@link #containerId}
 * names the menu whose recipe profile is at stake; {@link #ids} carries the recipe ids the
 * action applies to.
 */
public record AutoRecipesActionPayload(int containerId, int action, List<String> ids)
        implements CustomPacketPayload {

    /** Request this machine's recipe list. */
    public static final int REQUEST = 0;
    /** Add the recipe to this machine's profile. */
    public static final int ENABLE = 1;
    /** Remove the recipe from this machine's profile. */
    public static final int DISABLE = 2;

    /** Cap on the ids a single action can carry. */
    public static final int MAX_IDS = 4096;

    public static final Type<AutoRecipesActionPayload> TYPE =
            new Type<>(NexusMod.id("auto_recipes_action"));

    /**
     * The action is a bare VAR_INT, so REQUEST, ENABLE and DISABLE are the wire values. The ids
     * list is capped at MAX_IDS and each id at 512 characters. Past either cap encoding fails, so
     * a caller with more ids has to split them across several actions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoRecipesActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AutoRecipesActionPayload::containerId,
                    ByteBufCodecs.VAR_INT, AutoRecipesActionPayload::action,
                    // Recipe ids ("namespace:path") are capped at 512 chars each.
                    ByteBufCodecs.stringUtf8(512).apply(ByteBufCodecs.list(MAX_IDS)),
                    AutoRecipesActionPayload::ids,
                    AutoRecipesActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
