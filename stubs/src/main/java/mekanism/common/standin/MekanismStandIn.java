// Stand-in for Mekanism's own content, made when the host starts with Mekanism present: what nexus_systems uses.
package mekanism.common.standin;

import java.util.List;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalResource;
import mekanism.api.recipes.MekanismRecipeTypes;
import mekanism.common.item.ItemQIODrive;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;
import standin.BlockWithEntity;

/**
 * The recipe types nexus_systems reads (the enriching, injecting and chemical conversion recipes are stand-in data
 * in data/mekanism/recipe/), the chemicals it names, liquid ethene (in the c:ethene fluid tag), the enrichment and
 * chemical injection chambers (see {@link MachineBlockEntity}), the basic fluid tank, the basic chemical tank (block
 * and item answer {@code mekanism:chemical_handler}) and the basic QIO drive.
 */
@Mod("mekanism")
public final class MekanismStandIn {
    private static final long TANK = 32_000, CHEMICAL_TANK = 64_000, MACHINE_TANK = 2_000;
    private static final Identifier CHEMICAL_HANDLER = Identifier.fromNamespaceAndPath("mekanism", "chemical_handler");
    private static final BlockCapability<ResourceHandler<ChemicalResource>, @Nullable Direction> CHEMICAL_BLOCK =
            BlockCapability.createSided(CHEMICAL_HANDLER, ResourceHandler.asClass());
    private static final ItemCapability<ResourceHandler<ChemicalResource>, ItemAccess> CHEMICAL_ITEM =
            ItemCapability.create(CHEMICAL_HANDLER, ResourceHandler.asClass(), ItemAccess.class);

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mekanism");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mekanism");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mekanism");
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "mekanism");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "mekanism");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "mekanism");

    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "mekanism");

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> ENRICHMENT_CHAMBER =
            machine("enrichment_chamber", id("enriching"), false);
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> INJECTION_CHAMBER =
            machine("chemical_injection_chamber", MekanismRecipeTypes.NAME_INJECTING, true);
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TankBlockEntity>> FLUID_TANK =
            tank("basic_fluid_tank", FluidResource.EMPTY, TANK);
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TankBlockEntity>> CHEMICAL_TANK_BLOCK =
            tank("basic_chemical_tank", ChemicalResource.EMPTY, CHEMICAL_TANK);
    private static final DeferredItem<BlockItem> CHEMICAL_TANK_ITEM = ITEMS.registerSimpleBlockItem("basic_chemical_tank",
            () -> BuiltInRegistries.BLOCK.getValue(id("basic_chemical_tank")));
    /** What a chemical tank item holds. */
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Tank.Contents<ChemicalResource>>> STORED =
            COMPONENTS.registerComponentType("chemical_tank", b -> b);

    static {
        // Mekanism registers a serializer for each of its recipe types, but here only enriching,
        // injecting and chemical conversion get one. The other nine types in this list have no
        // serializer, so no recipe of those types can be read from data.
        for (Identifier type : List.of(id("enriching"), id("crushing"), id("sawing"), MekanismRecipeTypes.NAME_COMBINING,
                MekanismRecipeTypes.NAME_METALLURGIC_INFUSING, MekanismRecipeTypes.NAME_COMPRESSING,
                MekanismRecipeTypes.NAME_PURIFYING, MekanismRecipeTypes.NAME_INJECTING, MekanismRecipeTypes.NAME_SEPARATING,
                MekanismRecipeTypes.NAME_CHEMICAL_INFUSING, MekanismRecipeTypes.NAME_OXIDIZING,
                MekanismRecipeTypes.NAME_CHEMICAL_CONVERSION)) {
            var holder = RECIPE_TYPES.register(type.getPath(), () -> RecipeType.simple(type));
            if (type.getPath().equals("enriching")) {
                RECIPE_SERIALIZERS.register("enriching", () -> ItemToItemRecipe.serializer(holder));
            } else if (type.equals(MekanismRecipeTypes.NAME_INJECTING)) {
                RECIPE_SERIALIZERS.register(type.getPath(), () -> ChemicalRecipes.Injecting.serializer(holder));
            } else if (type.equals(MekanismRecipeTypes.NAME_CHEMICAL_CONVERSION)) {
                RECIPE_SERIALIZERS.register(type.getPath(), () -> ChemicalRecipes.Conversion.serializer(holder));
            }
        }
        FLUIDS.register("ethene", Fluid::new);
        ITEMS.registerItem("qio_drive_base", p -> new ItemQIODrive(p, 16_000, 128));
    }

    public MekanismStandIn(IEventBus bus, ModContainer container) {
        // Only these four chemicals are registered here, far fewer than Mekanism has, so any other
        // Mekanism chemical id is absent from the registry.
        chemical("hydrogen", "Hydrogen", 0xFFFFFF);
        chemical("oxygen", "Oxygen", 0x6CE2FF);
        chemical("sulfuric_acid", "Sulfuric Acid", 0x82802B);
        chemical("ethene", "Ethene", 0xEACCF9);
        for (var register : List.of(BLOCKS, ITEMS, BLOCK_ENTITIES, RECIPE_TYPES, RECIPE_SERIALIZERS, COMPONENTS, FLUIDS)) {
            register.register(bus);
        }
        bus.addListener(RegisterCapabilitiesEvent.class, MekanismStandIn::capabilities);
    }

    @SuppressWarnings("unchecked")
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, FLUID_TANK.get(), (be, side) -> (Tank<FluidResource>) be.tank);
        event.registerBlockEntity(CHEMICAL_BLOCK, CHEMICAL_TANK_BLOCK.get(), (be, side) -> (Tank<ChemicalResource>) be.tank);
        event.registerItem(CHEMICAL_ITEM, (stack, access) -> new ItemTank(access), CHEMICAL_TANK_ITEM.get());
        // Both machines give the same handler on every side here, while Mekanism's machines answer
        // per side according to their side configuration.
        for (var machine : List.of(ENRICHMENT_CHAMBER, INJECTION_CHAMBER)) {
            event.registerBlockEntity(Capabilities.Item.BLOCK, machine.get(), (be, side) -> be.items);
        }
        event.registerBlockEntity(CHEMICAL_BLOCK, INJECTION_CHAMBER.get(), (be, side) -> be.tank);
    }

    /** A machine block and its block entity type, running the recipes of that type (with a chemical tank or without). */
    private static DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> machine(
            String name, Identifier recipes, boolean tank) {
        DeferredBlock<MachineBlockEntity.MachineBlock> block = BLOCKS.registerBlock(name, MachineBlockEntity.MachineBlock::new);
        return BLOCK_ENTITIES.register(name, () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(pos, state,
                BuiltInRegistries.RECIPE_TYPE.getValue(recipes), tank ? new Tank<>(ChemicalResource.EMPTY, MACHINE_TANK) : null),
                block.get()));
    }

    /** A tank block and its block entity type, whose tank holds up to {@code capacity}. */
    private static <R extends Resource> DeferredHolder<BlockEntityType<?>, BlockEntityType<TankBlockEntity>> tank(
            String name, R empty, long capacity) {
        DeferredBlock<BlockWithEntity> block = BLOCKS.registerBlock(name, BlockWithEntity::new);
        return BLOCK_ENTITIES.register(name, () -> new BlockEntityType<>(
                (pos, state) -> new TankBlockEntity(pos, state, new Tank<>(empty, capacity)), block.get()));
    }

    /** Registers one of the chemicals nexus_systems names. */
    private static void chemical(String id, String name, int tint) {
        Registry.register(MekanismAPI.CHEMICAL_REGISTRY, id(id), new Chemical(Component.literal(name), id("chemical/" + id), tint));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("mekanism", path);
    }

    /** A chemical tank item's tank, kept on the stack through its access. */
    private static final class ItemTank extends Tank<ChemicalResource> {
        private final ItemAccess access;

        ItemTank(ItemAccess access) {
            super(ChemicalResource.EMPTY, CHEMICAL_TANK);
            this.access = access;
            Tank.Contents<ChemicalResource> stored = access.getResource().getComponents().get(STORED.get());
            if (stored != null) contents = stored;
        }

        @Override
        protected boolean change(Tank.Contents<ChemicalResource> next, TransactionContext transaction) {
            return access.exchange(access.getResource().with(STORED.get(), next), 1, transaction) == 1
                    && super.change(next, transaction);
        }
    }
}
