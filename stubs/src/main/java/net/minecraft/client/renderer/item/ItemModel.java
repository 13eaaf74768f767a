// Stand-in for Minecraft's ItemModel: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
            @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed);

    interface Unbaked extends ResolvableModel {
        MapCodec<? extends Unbaked> type();

        ItemModel bake(BakingContext context, Matrix4fc transform);
    }

    record BakingContext() {}
}
