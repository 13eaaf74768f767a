/*
 * Wraps the cable's baked blockstate model so that each block also draws its parts, which are read
 * from the block's model data. With a facade set, it draws the facade block's own model plus only
 * the flush screen shells. Otherwise it draws the wrapped model plus one part model per occupied
 * face. The part keys built here are baked through registerStandalone and must be registered there
 * before collectParts can look them up. Particles and material flags also follow the facade when
 * one is present.
 */
package dev.nexus.client.model;

import com.mojang.math.Transformation;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.part.PartType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Attaches the cable's parts over any host-block model, facade or not.
 *
 * <p>Part models are registered as standalone models, one key per <em>(type, face)</em>, each baked
 * with the rotation for its face, and are handed over per block by {@link #collectParts}.
 */
public final class CableBlockStateModel extends DelegateBlockStateModel {

    /**
     * Holds a key for every part type on every face.
     */
    private static final Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> PARTS = keys("");
    /**
     * Holds keys for screen types only, so its inner maps exist just for those types.
     */
    private static final Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> FLUSH = keys("_flush");

    public CableBlockStateModel(BlockStateModel base) {
        super(base);
    }

    /** One standalone model key per (type, face), at distinct resource paths. */
    private static Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> keys(String suffix) {
        Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> out = new EnumMap<>(PartType.class);
        for (PartType type : PartType.values()) {
            // The flush (facade cutout) variants exist only for the screen shells.
            if (!suffix.isEmpty() && !type.isScreen()) {
                continue;
            }
            Map<Direction, StandaloneModelKey<BlockStateModelPart>> faces = new EnumMap<>(Direction.class);
            for (Direction face : Direction.values()) {
                // The part's model path plus an "@face" ending, which keeps the six keys that
                // share one model resource distinct from each other.
                String name = NexusMod.id("block/part/" + type.id() + suffix) + "@" + face.getSerializedName();
                faces.put(face, new StandaloneModelKey<>(() -> name));
            }
            out.put(type, faces);
        }
        return out;
    }

    public static void registerStandalone(ModelEvent.RegisterStandalone event) {
        register(event, PARTS, "");
        register(event, FLUSH, "_flush");
    }

    private static void register(ModelEvent.RegisterStandalone event,
            Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> keys, String suffix) {
        // Each key wraps the same model path without the face ending, so a type's six keys differ
        // only in the rotation given by facing(face).
        keys.forEach((type, faces) -> faces.forEach((face, key) -> event.register(key,
                SimpleUnbakedStandaloneModel.simpleModelWrapper(
                        NexusMod.id("block/part/" + type.id() + suffix), facing(face)))));
    }

    /** The disguising block's state, or null when no facade is set. */
    private static @Nullable BlockState facadeState(ModelData data) {
        Block facade = data.get(CableBlockEntity.FACADE);
        // Only the facade block's default state is drawn, so any properties the disguising block
        // might carry are not kept.
        return facade == null ? null : facade.defaultBlockState();
    }

    private static BlockStateModel modelOf(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
    }

    private static BlockStateModelPart part(Map<PartType, Map<Direction, StandaloneModelKey<BlockStateModelPart>>> keys,
            PartType type, Direction face) {
        // FLUSH has no entry for non-screen types, so callers must pass only screen types with
        // that map.
        return Minecraft.getInstance().getModelManager().getStandaloneModel(keys.get(type).get(face));
    }

    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> parts) {
        ModelData data = level.getModelData(pos);
        @Nullable Map<Direction, PartType> types = data.get(CableBlockEntity.PARTS);
        BlockState facade = facadeState(data);

        // With a facade, the wrapped cable model is skipped entirely, along with every non-screen
        // part.
        if (facade != null) {
            // Under a facade, draw the disguising block and only the flush screen shells.
            modelOf(facade).collectParts(level, pos, facade, random, parts);
            if (types != null) {
                types.forEach((face, type) -> {
                    if (type.isScreen()) {
                        // This is safe to look up because isScreen() was checked above, matching
                        // the types kept in FLUSH.
                        parts.add(part(FLUSH, type, face));
                    }
                });
            }
            return;
        }

        // No facade: the cable's own model comes first, then every part is added on top of it.
        delegate.collectParts(level, pos, state, random, parts);
        if (types != null) {
            types.forEach((face, type) -> parts.add(part(PARTS, type, face)));
        }
    }

    @Nullable
    public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return null;
    }

    @Override
    public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        @Nullable BlockState facade = facadeState(level.getModelData(pos));
        // Breaking and landing particles take the facade's look when there is one.
        return facade != null ? modelOf(facade).particleMaterial(level, pos, facade)
                : super.particleMaterial(level, pos, state);
    }

    /** Frame/screen-part flags together with the disguising block's own. */
    @Override
    public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        @Nullable BlockState facade = facadeState(level.getModelData(pos));
        int own = super.materialFlags(level, pos, state);
        // The bits are OR-ed together, so a flag set by either model is kept; for example, 0b01
        // and 0b10 give 0b11.
        return facade != null ? own | modelOf(facade).materialFlags(level, pos, facade) : own;
    }

    /** Rotates a north-facing part model to face {@code face}. */
    private static ModelState facing(Direction face) {
        Transformation rotation = new Transformation(null, rotationFor(face), null, null);
        return new ModelState() {
            public Transformation transformation() {
                return rotation;
            }
        };
    }

    private static Quaternionf rotationFor(Direction face) {
        // A quarter turn, in radians.
        float turn = (float) (Math.PI / 2);
        return switch (face) {
            case NORTH -> new Quaternionf();
            // Turning by -90° about Y takes the model's north direction (0,0,-1) to (1,0,0), which
            // is east.
            case EAST -> new Quaternionf().rotationY(-turn);
            case SOUTH -> new Quaternionf().rotationY(2 * turn);
            case WEST -> new Quaternionf().rotationY(turn);
            // Turning by +90° about X takes (0,0,-1) to (0,1,0), so the north-facing front points
            // up.
            case UP -> new Quaternionf().rotationX(turn);
            case DOWN -> new Quaternionf().rotationX(-turn);
        };
    }
}
