// Stand-in for Minecraft's ModelManager: only what nexus_systems calls (plain models, nothing is drawn).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

public class ModelManager {
    private static final Material.Baked MISSING = new Material.Baked(
            new TextureAtlasSprite(Identifier.withDefaultNamespace("missingno")));
    /** The plain model every block state gets: no parts, the missing texture. */
    private static final BlockStateModel PLAIN = new BlockStateModel() {
        @Override
        public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                List<BlockStateModelPart> parts) {}

        @Override
        public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
            return MISSING;
        }
    };

    private final Map<BlockState, BlockStateModel> blockStateModels = new HashMap<>();
    private final Map<StandaloneModelKey<?>, Object> standalone = new HashMap<>();

    /** Host: the plain model for every state of every registered block, as baking gives before mods modify it. */
    public void bakeBlockStates() {
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) blockStateModels.putIfAbsent(state, PLAIN);
        }
    }

    public Map<BlockState, BlockStateModel> blockStateModels() {
        return blockStateModels;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        // Any state without an entry gets the plain model with no parts and the missing texture,
        // where Minecraft looks up the model baked for that state.
        return state -> blockStateModels.getOrDefault(state, PLAIN);
    }

    public FluidStateModelSet getFluidStateModelSet() {
        // In this stub every fluid gets the missing texture and no tint, unlike Minecraft, which
        // gives each fluid its own sprites and tint.
        return state -> new FluidModel(MISSING, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T getStandaloneModel(StandaloneModelKey<T> key) {
        return (T) standalone.computeIfAbsent(key, k -> new BlockStateModelPart() {});
    }

    public interface BlockStateModelSet {
        BlockStateModel get(BlockState state);
    }

    public interface FluidStateModelSet {
        FluidModel get(FluidState state);
    }
}
