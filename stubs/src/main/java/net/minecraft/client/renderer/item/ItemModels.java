// Stand-in for Minecraft's ItemModels: only what nexus_systems calls; the item model types by id.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ItemModels {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new HashMap<>();
    public static final Codec<ItemModel.Unbaked> CODEC = Identifier.CODEC.dispatch(ItemModels::idOf, ID_MAPPER::get);

    private ItemModels() {}

    private static Identifier idOf(ItemModel.Unbaked model) {
        for (Map.Entry<Identifier, MapCodec<? extends ItemModel.Unbaked>> e : ID_MAPPER.entrySet()) {
            if (e.getValue() == model.type()) return e.getKey();
        }
        // This stub throws when encoding an unregistered model type, unlike Minecraft's ItemModels
        // codec, which returns an unknown-element error result.
        throw new IllegalStateException("Unregistered item model type " + model.type());
    }
}
