/*
 * Declares the data components the mod attaches to item stacks. Each one goes through a single
 * deferred register under the "nexus_systems" namespace, so its holder only resolves after that
 * register has run. Every component has a persistent codec for saving stacks and a stream codec
 * for syncing them to clients, and a few also cache their encoding. Packed fluid and chemical
 * cells split their state across two components: the key goes in FLUID_CONTENT or
 * CHEMICAL_CONTENT, and the amount goes in PACKED_AMOUNT.
 */
package dev.nexus.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.item.AddressCardItem;
import dev.nexus.item.WirelessTerminalItem;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registrations; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class NexusComponents {

    /**
     * Two counts for a cell: items is a long, so totals past the int range still fit, while types
     * stays an int.
     */
    public record CellSummary(long items, int types) {
        /**
         * The disk form maps each field to a named key, "items" and "types". Both are required, so
         * saved data missing either one fails to decode.
         */
        public static final Codec<CellSummary> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.LONG.fieldOf("items").forGetter(CellSummary::items),
                Codec.INT.fieldOf("types").forGetter(CellSummary::types)
        ).apply(inst, CellSummary::new));

        /**
         * The network form uses variable-length integers, so small counts stay short on the wire;
         * for example, 100 items takes one byte instead of eight. The field order here sets the
         * wire order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CellSummary> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, CellSummary::items,
                ByteBufCodecs.VAR_INT, CellSummary::types,
                CellSummary::new
        );
    }

    /**
     * The first argument of each registration below becomes the component id under this namespace;
     * for example, "cell_id" becomes nexus_systems:cell_id.
     */
    public static final DeferredRegister.DataComponents REGISTER =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "nexus_systems");

    /**
     * UUIDUtil's stream codec works on a plain byte buffer, so cast() is needed to fit the
     * RegistryFriendlyByteBuf type the builder expects.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> CELL_ID =
            REGISTER.registerComponentType("cell_id",
                    b -> b.persistent(UUIDUtil.CODEC)
                          .networkSynchronized(UUIDUtil.STREAM_CODEC.cast()));

    /**
     * cacheEncoding keeps the encoded form of each value, so identical container contents are not
     * re-encoded on every save.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> CELL_FILTER =
            REGISTER.registerComponentType("cell_filter",
                    b -> b.persistent(ItemContainerContents.CODEC)
                          .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                          .cacheEncoding());

    // Cards installed in a cell, stored like CELL_FILTER.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> CELL_CARDS =
            REGISTER.registerComponentType("cell_cards",
                    b -> b.persistent(ItemContainerContents.CODEC)
                          .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                          .cacheEncoding());

    /**
     * SimpleFluidContent is NeoForge's fluid-stack wrapper for use as a component value.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> FLUID_TANK =
            REGISTER.registerComponentType("fluid_tank",
                    b -> b.persistent(SimpleFluidContent.CODEC)
                          .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * Stores the counts described by CellSummary, using its own codec pair.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CellSummary>> CELL_SUMMARY =
            REGISTER.registerComponentType("cell_summary",
                    b -> b.persistent(CellSummary.CODEC)
                          .networkSynchronized(CellSummary.STREAM_CODEC));

    /**
     * The registered id is "recipe_card", not the field name. Saved stacks carry that id, so
     * changing the string would drop the component from existing items.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<EncodedPattern>> ENCODED_PATTERN =
            REGISTER.registerComponentType("recipe_card",
                    b -> b.persistent(EncodedPattern.CODEC)
                          .networkSynchronized(EncodedPattern.STREAM_CODEC)
                          .cacheEncoding());

    /**
     * Energy is stored as a long. VAR_LONG keeps small values compact, but negative values take
     * the maximum encoded length.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> ENERGY =
            REGISTER.registerComponentType("energy",
                    b -> b.persistent(Codec.LONG)
                          .networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * GlobalPos stores a dimension together with a block position, so a link can point into
     * another dimension.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> LINK =
            REGISTER.registerComponentType("link",
                    b -> b.persistent(GlobalPos.CODEC)
                          .networkSynchronized(GlobalPos.STREAM_CODEC));

    /**
     * Both codecs come from AddressCardItem.Address, so that record fixes the saved and synced
     * layout.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AddressCardItem.Address>> ADDRESS =
            REGISTER.registerComponentType("address",
                    b -> b.persistent(AddressCardItem.Address.CODEC)
                          .networkSynchronized(AddressCardItem.Address.STREAM_CODEC));

    /**
     * Also caches its encoding, like the container components above.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WirelessTerminalItem.Encoder>> WIRELESS_ENCODER =
            REGISTER.registerComponentType("wireless_encoder",
                    b -> b.persistent(WirelessTerminalItem.Encoder.CODEC)
                          .networkSynchronized(WirelessTerminalItem.Encoder.STREAM_CODEC)
                          .cacheEncoding());

    // Fluid held by a packed fluid-cell item; the amount lives in PACKED_AMOUNT.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FluidKey>> FLUID_CONTENT =
            REGISTER.registerComponentType("fluid_content",
                    b -> b.persistent(FluidKey.CODEC)
                          .networkSynchronized(FluidKey.STREAM_CODEC));

    // Chemical held by a packed chemical-cell item; mirrors FLUID_CONTENT.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ChemicalKey>> CHEMICAL_CONTENT =
            REGISTER.registerComponentType("chemical_content",
                    b -> b.persistent(ChemicalKey.CODEC)
                          .networkSynchronized(ChemicalKey.STREAM_CODEC.cast()));

    // Amount held by a packed fluid or chemical cell item.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> PACKED_AMOUNT =
            REGISTER.registerComponentType("packed_amount",
                    b -> b.persistent(Codec.LONG)
                          .networkSynchronized(ByteBufCodecs.VAR_LONG));

    // Block shown by a facade item.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Block>> FACADE_BLOCK =
            REGISTER.registerComponentType("facade_block",
                    b -> b.persistent(BuiltInRegistries.BLOCK.byNameCodec())
                          .networkSynchronized(ByteBufCodecs.registry(Registries.BLOCK)));

    /**
     * Blocks instantiation.
     */
    private NexusComponents() { }
}
