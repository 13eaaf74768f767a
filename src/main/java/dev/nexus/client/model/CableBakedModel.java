package dev.nexus.client.model;

import com.mojang.math.Transformation;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.part.PartType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockMath;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Cable baked model that also draws attached parts. The bare cable comes from
 * the wrapped model; each attached part contributes the baked quads of its
 * standalone {@code block/part/<id>} model, rotated into the part's face
 * direction, and — when no facade covers the block — merged into the unculled
 * quads ({@code side == null}).
 *
 * <p>Part quads are cached per (part type, face) so the rotation is only
 * computed once; {@link #clearCache()} empties the caches.
 *
 * <p>Facade support: when the cable is wearing a facade,
 * {@link dev.nexus.blockentity.CableBlockEntity#FACADE} carries the disguised
 * block. Quad, render-type and particle requests are delegated to that block's
 * own model, so the cable shape is replaced by the facade block's shape,
 * textures and render types. Only screen parts are still drawn in this case,
 * using their flush over-facade model variant.
 */
public final class CableBakedModel extends BakedModelWrapper<BakedModel> {

    private static final Map<PartType, Map<Direction, List<BakedQuad>>> CACHE = new ConcurrentHashMap<>();
    /**
     * Separate cache for the "flush over-facade" variant rendered (one quad
     * island per screen face) on top of a wearing facade's panel.
     */
    private static final Map<PartType, Map<Direction, List<BakedQuad>>> FLUSH_CACHE = new ConcurrentHashMap<>();

    public CableBakedModel(BakedModel base) {
        super(base);
    }

    public static ModelResourceLocation partModel(PartType type) {
        return ModelResourceLocation.standalone(NexusMod.id("block/part/" + type.id()));
    }

    /**
     * Model id for the over-facade variant used by screen parts.
     */
    public static ModelResourceLocation overFacadeModel(PartType type) {
        return ModelResourceLocation.standalone(NexusMod.id("block/part/" + type.id() + "_flush"));
    }

    public static void clearCache() {
        // Cached quads keep the sprites they were built with, so both caches must be emptied
        // whenever the models are reloaded.
        CACHE.clear();
        FLUSH_CACHE.clear();
    }

    @Nullable
    private static BlockState facadeState(ModelData data) {
        Block facade = data.get(CableBlockEntity.FACADE);
        // A facade is always drawn in its block's default state.
        return facade == null ? null : facade.defaultBlockState();
    }

    private static BakedModel modelOf(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData data, @Nullable RenderType renderType) {
        // Facade: delegate to the disguise block's model. The cable shape
        // disappears; only screen parts are drawn on top of it.
        BlockState facade = facadeState(data);
        if (facade != null) {
            // Query the facade block's model without our ModelData. Screen parts'
            // flush quads are appended only when the requested render layer matches
            // the facade's preferred layer.
            List<BakedQuad> disguise = modelOf(facade).getQuads(facade, side, rand, ModelData.EMPTY, renderType);
            // Merge over-facade screen quads on the unculled call only.
            Map<Direction, PartType> parts = data.get(CableBlockEntity.PARTS);
            // Screen quads are merged only on the unculled request, only when at least one part is
            // a screen, and only for the one render layer panelPass picks, so they are emitted
            // once per block and never once per side or per layer.
            if (side == null && parts != null && !parts.keySet().stream().noneMatch(d -> parts.get(d).isScreen())
                    && panelPass(facade, rand, renderType)) {
                List<BakedQuad> all = new ArrayList<>(disguise);
                for (var e : parts.entrySet()) {
                    if (e.getValue().isScreen()) {
                        // Flush quads use a separate cache because the same part type and face
                        // maps to a different model than in CACHE.
                        all.addAll(FLUSH_CACHE
                                .computeIfAbsent(e.getValue(), t -> new EnumMap<>(Direction.class))
                                .computeIfAbsent(e.getKey(), f -> rotated(overFacadeModel(e.getValue()), f, rand)));
                    }
                }
                return all;
            }
            return disguise;
        }

        List<BakedQuad> base = super.getQuads(state, side, rand, data, renderType);
        Map<Direction, PartType> parts = data.get(CableBlockEntity.PARTS);
        // Side requests and blocks without parts get the bare cable quads unchanged.
        if (side != null || parts == null || parts.isEmpty()) return base;

        List<BakedQuad> all = new ArrayList<>(base);
        for (var e : parts.entrySet()) all.addAll(partQuads(e.getValue(), e.getKey(), rand));
        return all;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        BlockState facade = facadeState(data);
        return facade != null
                ? modelOf(facade).getRenderTypes(facade, rand, ModelData.EMPTY)
                : super.getRenderTypes(state, rand, data);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        BlockState facade = facadeState(data);
        return facade != null ? modelOf(facade).getParticleIcon(ModelData.EMPTY) : super.getParticleIcon(data);
    }

    /**
     * Whether the requested render layer is the facade's preferred one: solid if
     * the facade model uses it, otherwise the first entry of its
     * {@link ChunkRenderTypeSet}. A {@code null} render type always matches.
     */
    private static boolean panelPass(BlockState facade, RandomSource rand, @Nullable RenderType renderType) {
        if (renderType == null) return true;
        ChunkRenderTypeSet types = modelOf(facade).getRenderTypes(facade, rand, ModelData.EMPTY);
        // Solid wins over any other layer the facade also uses. The set is taken to hold at least
        // one entry when solid is absent. Identity comparison relies on RenderType.solid()
        // returning the same shared instance on every call.
        RenderType chosen = types.contains(RenderType.solid())
                ? RenderType.solid()
                : types.asList().get(0);
        return renderType == chosen;
    }

    // ---------------------------------------------------------------------
    // Part quad cache.
    // ---------------------------------------------------------------------

    private static List<BakedQuad> partQuads(PartType type, Direction face, RandomSource rand) {
        // The first RandomSource seen for a type and face decides the quads that are cached, so
        // random model variants are fixed from then on.
        return CACHE.computeIfAbsent(type, t -> new EnumMap<>(Direction.class))
                .computeIfAbsent(face, f -> rotated(partModel(type), f, rand));
    }

    private static List<BakedQuad> rotated(ModelResourceLocation id, Direction face, RandomSource rand) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(id);
        // The rotation pivots on the block centre instead of the origin, so geometry turned from
        // NORTH to EAST stays inside the 0..1 cube.
        Transformation rotation = BlockMath.blockCenterToCorner(
                new Transformation(null, rotationFor(face), null, null));
        IQuadTransformer transformer = QuadTransformers.applying(rotation);

        List<BakedQuad> out = new ArrayList<>();
        // Collect the unculled quads plus the quads of every cull face.
        List<BakedQuad> source = new ArrayList<>(model.getQuads(null, null, rand, ModelData.EMPTY, null));
        for (Direction d : Direction.values()) {
            source.addAll(model.getQuads(null, d, rand, ModelData.EMPTY, null));
        }
        for (BakedQuad q : source) {
            // Apply the rotation transform to vertices and rotate the quad's facing
            // direction to match. isShade / tintIndex / ambient bits carry through
            // verbatim.
            BakedQuad moved = transformer.process(q);
            // The quad is rebuilt with its facing rotated by the same matrix, so that shading and
            // face direction follow the moved vertices.
            Direction dir = Direction.rotate(rotation.getMatrix(), q.getDirection());
            out.add(new BakedQuad(moved.getVertices(), moved.getTintIndex(), dir,
                    moved.getSprite(), moved.isShade(), moved.hasAmbientOcclusion()));
        }
        // The result is unmodifiable because the cached list is shared by every later request.
        return List.copyOf(out);
    }

    /**
     * Builds the north→face rotation quaternion.
     */
    private static Quaternionf rotationFor(Direction face) {
        final float HALF_PI = Mth.HALF_PI;
        return switch (face) {
            case NORTH -> new Quaternionf();
            case SOUTH -> new Quaternionf().rotationY(Mth.PI);
            // rotationY(-π/2) sends north (0,0,-1) to (1,0,0), which is east. Likewise
            // rotationX(π/2) sends north to (0,1,0), which is up.
            case EAST -> new Quaternionf().rotationY(-HALF_PI);
            case WEST -> new Quaternionf().rotationY(HALF_PI);
            case UP -> new Quaternionf().rotationX(HALF_PI);
            case DOWN -> new Quaternionf().rotationX(-HALF_PI);
        };
    }
}
