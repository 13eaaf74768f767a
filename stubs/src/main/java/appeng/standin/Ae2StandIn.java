// Stand-in for AE2's own content, made when the host starts with AE2 present: the blocks and items nexus_systems uses.
package appeng.standin;

import appeng.api.AECapabilities;
import appeng.items.storage.BasicStorageCellItem;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.capabilities.VanillaCapabilities;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import standin.BlockWithEntity;

/**
 * The drive (ten cell slots, its cells mounted on the grid) and the creative energy cell, both grid
 * nodes (nothing needs power here); the 1k item and fluid cells; the facade item, which names the
 * block it covers with in its {@code ae2:facade_item} component.
 */
@Mod("ae2")
public final class Ae2StandIn {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ae2");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "ae2");

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Ae2BlockEntity>> DRIVE = node("drive", 10);
    /**
     * Here the creative energy cell is a bare grid node with no slots and no energy service, while
     * AE2's supplies unlimited power to its grid.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Ae2BlockEntity>> ENERGY_CELL =
            node("creative_energy_cell", 0);

    static {
        ITEMS.registerItem("item_storage_cell_1k", p -> new BasicStorageCellItem(p, 8192, 63, false));
        ITEMS.registerItem("fluid_storage_cell_1k", p -> new BasicStorageCellItem(p, 8192, 18, true));
        ITEMS.registerSimpleItem("facade");
        COMPONENTS.<Holder<Item>>registerComponentType("facade_item", b -> b);
    }

    public Ae2StandIn(IEventBus bus, ModContainer container) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(RegisterCapabilitiesEvent.class, event -> {
            for (var type : List.of(DRIVE.get(), ENERGY_CELL.get())) {
                event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, type, (be, side) -> be);
            }
            VanillaCapabilities.items(event, DRIVE.get());
        });
    }

    /** A block whose block entity is a grid node with that many cell slots. */
    private static DeferredHolder<BlockEntityType<?>, BlockEntityType<Ae2BlockEntity>> node(String name, int cellSlots) {
        DeferredBlock<BlockWithEntity> block = BLOCKS.registerBlock(name, BlockWithEntity::new);
        return BLOCK_ENTITIES.register(name,
                () -> new BlockEntityType<>((pos, state) -> new Ae2BlockEntity(pos, state, cellSlots), block.get()));
    }
}
