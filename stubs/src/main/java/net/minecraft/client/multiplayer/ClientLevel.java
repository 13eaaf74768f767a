// Stand-in for Minecraft's ClientLevel: only what nexus_systems calls; a client copy of the server level's
// block states and block entities, fed by ClientPacketListener.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.model.data.ModelData;

public class ClientLevel extends Level implements BlockAndTintGetter {
    /** The client has no recipe manager: the mod reads the recipes it received instead. */
    private static final RecipeAccess RECIPES = new RecipeAccess() {};

    final List<LocalPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registries) {
        super(dimension, dimensionType, registries, true);
    }

    @Override
    public RecipeAccess recipeAccess() {
        return RECIPES;
    }

    @Override
    public List<LocalPlayer> players() {
        return players;
    }

    @Override
    public ModelData getModelData(BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? ModelData.EMPTY : be.getModelData();
    }
}
