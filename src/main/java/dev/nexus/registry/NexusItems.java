/*
 * Declares every item of the mod on one NeoForge item register: plain block items for machines,
 * ores and crystals, simple materials, cable parts that each wrap a part type, cards, tools, and
 * per-colour and per-tier families built in static loops. Each field holds a deferred handle, so
 * the real Item objects exist only once REGISTER is attached to the mod event bus and the item
 * registry event runs, and calling get() on a handle before then fails. Static initialisers run in
 * textual order, so entries are queued in the order the fields and static blocks appear. The last
 * static block maps retired ids onto current ones so that stored references to them still resolve.
 */
package dev.nexus.registry;

import dev.nexus.NexusMod;
import dev.nexus.block.CableColor;
import dev.nexus.core.cell.CellTier;
import dev.nexus.core.cell.ChemicalCellItem;
import dev.nexus.core.cell.FluidCellItem;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.item.CardItem;
import dev.nexus.item.ColoredCableItem;
import dev.nexus.item.WirelessTerminalItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Items and block-items.
 */
@SuppressWarnings("unused")
public final class NexusItems {

    /**
     * Single register for every item below; each id registered here, such as "raw_fluxite", and
     * each alias target is created under this namespace string.
     */
    public static final DeferredRegister.Items REGISTER =
            DeferredRegister.createItems("nexus_systems");

    /**
     * Uncoloured cable: a plain block item for NexusBlocks.CABLE that takes its id from the
     * block's registry name; cableItem returns it for CableColor.NONE.
     */
    public static final DeferredItem<?> CABLE = REGISTER.registerSimpleBlockItem(NexusBlocks.CABLE);
    /** One colored-cable item per non-base colour. */
    public static final java.util.Map<CableColor, DeferredItem<ColoredCableItem>> COLORED_CABLES =
            new java.util.EnumMap<>(CableColor.class);
    static {
        // Iterates in enum order, so both the EnumMap and the queued registrations follow the
        // declaration order of CableColor.
        for (CableColor c : CableColor.values()) {
            // NONE is left out because its item is CABLE above, and cableItem answers NONE without
            // touching this map.
            if (c == CableColor.NONE) continue;
            // Every coloured item wraps the same cable block and passes its colour on to
            // ColoredCableItem. The id is the serialized name plus "_cable", so a colour that
            // serializes as "red" becomes "red_cable". The block is fetched inside the factory
            // because its handle only resolves after blocks are registered, which happens before
            // items.
            COLORED_CABLES.put(c, REGISTER.registerItem(c.getSerializedName() + "_cable",
                    props -> new ColoredCableItem(NexusBlocks.CABLE.get(), props, c),
                    Item.Properties::new));
        }
    }
    /** The cable item of the given colour. */
    public static net.minecraft.world.item.Item cableItem(CableColor color) {
        // Goes through deferred handles, so this may only be called after item registration. The
        // loop above puts every colour except NONE into the map, so no defined colour makes the
        // map lookup yield null.
        return color == CableColor.NONE ? CABLE.get() : COLORED_CABLES.get(color).get();
    }
    /**
     * registerSimpleBlockItem takes the item id from the block's own registry name and gives the
     * item default properties; the machine, ore and crystal entries below all use it.
     */
    public static final DeferredItem<?> DRIVE = REGISTER.registerSimpleBlockItem(NexusBlocks.DRIVE);
    public static final DeferredItem<?> ASSEMBLER = REGISTER.registerSimpleBlockItem(NexusBlocks.ASSEMBLER);

    // World ores
    public static final DeferredItem<?> NEXITE_ORE = REGISTER.registerSimpleBlockItem(NexusBlocks.NEXITE_ORE);
    public static final DeferredItem<?> DEEPSLATE_NEXITE_ORE = REGISTER.registerSimpleBlockItem(NexusBlocks.DEEPSLATE_NEXITE_ORE);
    public static final DeferredItem<?> FLUXITE_ORE = REGISTER.registerSimpleBlockItem(NexusBlocks.FLUXITE_ORE);
    public static final DeferredItem<?> DEEPSLATE_FLUXITE_ORE = REGISTER.registerSimpleBlockItem(NexusBlocks.DEEPSLATE_FLUXITE_ORE);
    public static final DeferredItem<?> VOIDITE_ORE = REGISTER.registerSimpleBlockItem(NexusBlocks.VOIDITE_ORE);

    // The Cristalite family
    public static final DeferredItem<?> CRISTALITE_BLOCK = REGISTER.registerSimpleBlockItem(NexusBlocks.CRISTALITE_BLOCK);
    public static final DeferredItem<?> BUDDING_CRISTALITE = REGISTER.registerSimpleBlockItem(NexusBlocks.BUDDING_CRISTALITE);
    public static final DeferredItem<?> SMALL_CRISTALITE_BUD = REGISTER.registerSimpleBlockItem(NexusBlocks.SMALL_CRISTALITE_BUD);
    public static final DeferredItem<?> MEDIUM_CRISTALITE_BUD = REGISTER.registerSimpleBlockItem(NexusBlocks.MEDIUM_CRISTALITE_BUD);
    public static final DeferredItem<?> LARGE_CRISTALITE_BUD = REGISTER.registerSimpleBlockItem(NexusBlocks.LARGE_CRISTALITE_BUD);
    public static final DeferredItem<?> CRISTALITE_CLUSTER = REGISTER.registerSimpleBlockItem(NexusBlocks.CRISTALITE_CLUSTER);
    /**
     * Plain materials: registerSimpleItem makes an Item with default properties, which means a
     * stack size of 64, under the given id.
     */
    public static final DeferredItem<Item> RAW_FLUXITE = REGISTER.registerSimpleItem("raw_fluxite");
    public static final DeferredItem<Item> FLUXITE_DUST = REGISTER.registerSimpleItem("fluxite_dust");
    public static final DeferredItem<Item> FLUXITE_INGOT = REGISTER.registerSimpleItem("fluxite_ingot");
    public static final DeferredItem<Item> CRISTALITE_SHARD = REGISTER.registerSimpleItem("cristalite_shard");
    public static final DeferredItem<Item> RAW_VOIDITE = REGISTER.registerSimpleItem("raw_voidite");
    public static final DeferredItem<Item> VOIDITE_DUST = REGISTER.registerSimpleItem("voidite_dust");
    /**
     * Only this ingot is given fireResistant properties, so its dropped stacks survive fire and
     * lava. The supplier builds fresh properties each time it is called.
     */
    public static final DeferredItem<Item> VOIDITE_INGOT = REGISTER.registerSimpleItem("voidite_ingot", () -> new Item.Properties().fireResistant());

    public static final DeferredItem<?> GENERATOR = REGISTER.registerSimpleBlockItem(NexusBlocks.GENERATOR);
    /** Liquid-fuelled generator; the tooltip shows the stored fuel. */
    public static final DeferredItem<?> LIQUID_GENERATOR = REGISTER.registerItem("liquid_generator",
            p -> new net.minecraft.world.item.BlockItem(NexusBlocks.LIQUID_GENERATOR.get(), p) {
                // Anonymous BlockItem subclass: it still places the liquid generator block and
                // adds one tooltip line. Each row handed to the lines consumer becomes a tooltip
                // line, in the order given.
                @Override
                public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext ctx,
                        net.minecraft.world.item.component.TooltipDisplay display, java.util.function.Consumer<net.minecraft.network.chat.Component> lines,
                        net.minecraft.world.item.TooltipFlag flag) {
                    // Reads the fluid stored in the stack's FLUID_TANK data component. A stack
                    // without that component falls back to SimpleFluidContent.EMPTY, and copy()
                    // turns the content into a FluidStack, so no null check is needed.
                    net.neoforged.neoforge.fluids.FluidStack fs = stack.getOrDefault(dev.nexus.registry.NexusComponents.FLUID_TANK.get(),
                            net.neoforged.neoforge.fluids.SimpleFluidContent.EMPTY).copy();
                    // An empty tank adds nothing, so a generator stack with no stored fluid shows
                    // no fuel line.
                    if (!fs.isEmpty()) {
                        // Fills the translation with the fluid's display name and amount, shown in
                        // gray; a tank holding 4000 of some fluid passes that fluid's name and
                        // 4000.
                        lines.accept(net.minecraft.network.chat.Component.translatable("nexus_systems.tooltip.liquid_generator.fuel",
                                fs.getHoverName(), fs.getAmount()).withStyle(net.minecraft.ChatFormatting.GRAY));
                    }
                }
            });
    public static final DeferredItem<?> SOLAR_PANEL = REGISTER.registerSimpleBlockItem(NexusBlocks.SOLAR_PANEL);
    public static final DeferredItem<?> ADVANCED_SOLAR_PANEL = REGISTER.registerSimpleBlockItem(NexusBlocks.ADVANCED_SOLAR_PANEL);
    public static final DeferredItem<?> REFINER = REGISTER.registerSimpleBlockItem(NexusBlocks.REFINER);
    public static final DeferredItem<?> CHIP_PRESS = REGISTER.registerSimpleBlockItem(NexusBlocks.CHIP_PRESS);

    public static final DeferredItem<Item> RAW_NEXITE = REGISTER.registerSimpleItem("raw_nexite");
    public static final DeferredItem<Item> NEXITE_DUST = REGISTER.registerSimpleItem("nexite_dust");
    public static final DeferredItem<Item> NEXITE_CRYSTAL = REGISTER.registerSimpleItem("nexite_crystal");
    public static final DeferredItem<?> INFUSER = REGISTER.registerSimpleBlockItem(NexusBlocks.INFUSER);
    public static final DeferredItem<Item> NEXIUM_INGOT = REGISTER.registerSimpleItem("nexium_ingot");
    public static final DeferredItem<Item> SILICON = REGISTER.registerSimpleItem("silicon");
    public static final DeferredItem<Item> QUANTUM_CRYSTAL = REGISTER.registerSimpleItem("quantum_crystal");
    public static final DeferredItem<Item> ADVANCED_CHIP = REGISTER.registerSimpleItem("advanced_chip");
    public static final DeferredItem<Item> QUANTUM_CHIP = REGISTER.registerSimpleItem("quantum_chip");
    public static final DeferredItem<?> ROUTER_CONTROLLER = REGISTER.registerSimpleBlockItem(NexusBlocks.ROUTER_CONTROLLER);
    public static final DeferredItem<?> CRAFTING_PROCESSOR = REGISTER.registerSimpleBlockItem(NexusBlocks.CRAFTING_PROCESSOR);
    public static final DeferredItem<?> CRAFTING_PROCESSOR_ADVANCED = REGISTER.registerSimpleBlockItem(NexusBlocks.CRAFTING_PROCESSOR_ADVANCED);
    public static final DeferredItem<?> CRAFTING_PROCESSOR_ELITE = REGISTER.registerSimpleBlockItem(NexusBlocks.CRAFTING_PROCESSOR_ELITE);
    public static final DeferredItem<?> INTERFACE = REGISTER.registerSimpleBlockItem(NexusBlocks.INTERFACE);
    /** Machine (part) terminal, installed on a cable. */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> MACHINE_TERMINAL =
            REGISTER.registerItem("machine_terminal", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.MACHINE_TERMINAL),
                    Item.Properties::new);
    public static final DeferredItem<?> PRODUCTION_CONTROLLER = REGISTER.registerSimpleBlockItem(NexusBlocks.PRODUCTION_CONTROLLER);
    public static final DeferredItem<?> LOGIC_CONTROLLER = REGISTER.registerSimpleBlockItem(NexusBlocks.LOGIC_CONTROLLER);
    public static final DeferredItem<?> ANTENNA = REGISTER.registerSimpleBlockItem(NexusBlocks.ANTENNA);
    public static final DeferredItem<?> SWITCH_CABLE = REGISTER.registerSimpleBlockItem(NexusBlocks.SWITCH_CABLE);
    public static final DeferredItem<?> LEVEL_EMITTER = REGISTER.registerSimpleBlockItem(NexusBlocks.LEVEL_EMITTER);
    /**
     * Amplifiers stack to 16 instead of 64. The quantum module below stacks to 1 and has EPIC
     * rarity, which changes the colour of its name.
     */
    public static final DeferredItem<Item> RANGE_AMPLIFIER = REGISTER.registerSimpleItem("range_amplifier", () -> new Item.Properties().stacksTo(16));
    public static final DeferredItem<Item> QUANTUM_MODULE = REGISTER.registerSimpleItem("quantum_module", () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    /**
     * All cable parts share CablePartItem and differ only in the PartType they pass. The ids
     * inventory_connector, terminal_panel, importer, exporter and machine_feeder are also alias
     * targets at the bottom, so renaming any of them breaks its alias.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> INVENTORY_CONNECTOR =
            REGISTER.registerItem("inventory_connector", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.INVENTORY_CONNECTOR),
                    Item.Properties::new);
    /** Block breaker part. */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> BLOCK_BREAKER =
            REGISTER.registerItem("block_breaker", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.BLOCK_BREAKER),
                    Item.Properties::new);
    /** Block placer part. */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> BLOCK_PLACER =
            REGISTER.registerItem("block_placer", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.BLOCK_PLACER),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> TERMINAL_PANEL =
            REGISTER.registerItem("terminal_panel", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.TERMINAL_PANEL),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> IMPORTER =
            REGISTER.registerItem("importer", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.IMPORTER),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> EXPORTER =
            REGISTER.registerItem("exporter", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.EXPORTER),
                    Item.Properties::new);

    // Fluid parts
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> FLUID_CONNECTOR =
            REGISTER.registerItem("fluid_connector", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.FLUID_CONNECTOR),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> FLUID_IMPORTER =
            REGISTER.registerItem("fluid_importer", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.FLUID_IMPORTER),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> FLUID_EXPORTER =
            REGISTER.registerItem("fluid_exporter", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.FLUID_EXPORTER),
                    Item.Properties::new);
    /**
     * The "machine_feeder_block" alias resolves to this item id.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> MACHINE_FEEDER =
            REGISTER.registerItem("machine_feeder", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.MACHINE_FEEDER),
                    Item.Properties::new);

    // Energy parts
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> ENERGY_EXPORTER =
            REGISTER.registerItem("energy_exporter", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.ENERGY_EXPORTER),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> ENERGY_IMPORTER =
            REGISTER.registerItem("energy_importer", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.ENERGY_IMPORTER),
                    Item.Properties::new);

    /** The Energy Cell block item. */
    public static final DeferredItem<?> ENERGY_CELL = REGISTER.registerSimpleBlockItem(NexusBlocks.ENERGY_CELL);
    /** Stock monitor part. */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> STOCK_MONITOR =
            REGISTER.registerItem("stock_monitor", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.STOCK_MONITOR),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> ORDER_PANEL =
            REGISTER.registerItem("order_panel", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.ORDER_PANEL),
                    Item.Properties::new);

    // Chemical parts, portions and cells
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> CHEMICAL_CONNECTOR =
            REGISTER.registerItem("chemical_connector", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.CHEMICAL_CONNECTOR),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> CHEMICAL_IMPORTER =
            REGISTER.registerItem("chemical_importer", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.CHEMICAL_IMPORTER),
                    Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.part.CablePartItem> CHEMICAL_EXPORTER =
            REGISTER.registerItem("chemical_exporter", p -> new dev.nexus.part.CablePartItem(p, dev.nexus.part.PartType.CHEMICAL_EXPORTER),
                    Item.Properties::new);
    /**
     * Declared here but filled by the static block after the two portions, so chemical cells are
     * queued after both portion items. The map must be declared above that block so that it is
     * already non-null when the loop runs.
     */
    public static final java.util.Map<CellTier, net.neoforged.neoforge.registries.DeferredItem<ChemicalCellItem>> CHEMICAL_CELLS =
            new java.util.EnumMap<>(CellTier.class);
    /**
     * Both portion kinds share PortionItem; the boolean, false here and true for the chemical
     * portion, is the only thing that tells them apart.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.core.virtual.PortionItem> FLUID_PORTION =
            REGISTER.registerItem("fluid_portion", p -> new dev.nexus.core.virtual.PortionItem(p, false), Item.Properties::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.core.virtual.PortionItem> CHEMICAL_PORTION =
            REGISTER.registerItem("chemical_portion", p -> new dev.nexus.core.virtual.PortionItem(p, true), Item.Properties::new);
    static {
        // One single-stacking chemical cell per tier. Its id suffix comes from
        // ChemicalCellItem.suffix(tier), not tier.suffix(), so its naming can differ from the data
        // cells.
        for (CellTier tier : CellTier.values()) {
            CHEMICAL_CELLS.put(tier, REGISTER.registerItem("chemical_cell_" + ChemicalCellItem.suffix(tier),
                    p -> new ChemicalCellItem(p, tier), () -> new Item.Properties().stacksTo(1)));
        }
    }

    /** The Dense Energy Cell block item. */
    public static final DeferredItem<?> DENSE_ENERGY_CELL = REGISTER.registerSimpleBlockItem(NexusBlocks.DENSE_ENERGY_CELL);
    /** The Creative Energy Cell block item. */
    public static final DeferredItem<?> CREATIVE_ENERGY_CELL = REGISTER.registerItem("creative_energy_cell",
            p -> new net.minecraft.world.item.BlockItem(NexusBlocks.CREATIVE_ENERGY_CELL.get(), p), () -> new Item.Properties().rarity(Rarity.EPIC));

    /**
     * Handheld devices stack to 1. Constructor references work as factories because these item
     * classes take the registry-prepared properties as their constructor argument.
     */
    public static final DeferredItem<WirelessTerminalItem> WIRELESS_TERMINAL =
            REGISTER.registerItem("wireless_terminal", WirelessTerminalItem::new, () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<dev.nexus.item.TabletItem> TABLET =
            REGISTER.registerItem("tablet", dev.nexus.item.TabletItem::new, () -> new Item.Properties().stacksTo(1));
    /** The wrench. */
    public static final DeferredItem<dev.nexus.item.NexusWrenchItem> WRENCH =
            REGISTER.registerItem("wrench", dev.nexus.item.NexusWrenchItem::new,
                    () -> new Item.Properties().stacksTo(1));

    /** The blank facade. */
    public static final DeferredItem<Item> BLANK_FACADE = REGISTER.registerSimpleItem("blank_facade");
    /** A facade item. */
    public static final DeferredItem<dev.nexus.part.FacadeItem> FACADE =
            REGISTER.registerItem("facade", dev.nexus.part.FacadeItem::new, Item.Properties::new);
    /**
     * Speed and address cards stack to 16, like the cards registered below.
     */
    public static final DeferredItem<Item> SPEED_CARD = REGISTER.registerSimpleItem("speed_card", () -> new Item.Properties().stacksTo(16));
    public static final DeferredItem<dev.nexus.item.AddressCardItem> ADDRESS_CARD =
            REGISTER.registerItem("address_card", dev.nexus.item.AddressCardItem::new, () -> new Item.Properties().stacksTo(16));

    /** Cards ({@link CardItem}) with their tooltip keys. */
    public static final DeferredItem<CardItem> FUZZY_CARD = REGISTER.registerItem("fuzzy_card",
            p -> new CardItem(p, "nexus_systems.tooltip.fuzzy_card", "nexus_systems.tooltip.filter_card_where"),
            () -> new Item.Properties().stacksTo(16));
    /**
     * Like the fuzzy card, the inverter card passes the shared filter_card_where key as its second
     * tooltip key; CardItem receives the keys exactly as given.
     */
    public static final DeferredItem<CardItem> INVERTER_CARD = REGISTER.registerItem("inverter_card",
            p -> new CardItem(p, "nexus_systems.tooltip.inverter_card", "nexus_systems.tooltip.filter_card_where"),
            () -> new Item.Properties().stacksTo(16));
    /**
     * The void and redstone cards pass a single tooltip key each.
     */
    public static final DeferredItem<CardItem> VOID_CARD = REGISTER.registerItem("void_card",
            p -> new CardItem(p, "nexus_systems.tooltip.void_card"),
            () -> new Item.Properties().stacksTo(16));
    public static final DeferredItem<CardItem> REDSTONE_CARD = REGISTER.registerItem("redstone_card",
            p -> new CardItem(p, "nexus_systems.tooltip.redstone_card"),
            () -> new Item.Properties().stacksTo(16));
    /**
     * The silk touch card has its own second key instead of the shared filter one.
     */
    public static final DeferredItem<CardItem> SILK_TOUCH_CARD = REGISTER.registerItem("silk_touch_card",
            p -> new CardItem(p, "nexus_systems.tooltip.silk_touch_card", "nexus_systems.tooltip.silk_touch_card_where"),
            () -> new Item.Properties().stacksTo(16));

    /**
     * Field name and id differ: the registry and saved item stacks know this item as "logic_chip".
     */
    public static final DeferredItem<Item> LOGIC_PROCESSOR = REGISTER.registerSimpleItem("logic_chip");

    // Crafting patterns: the blank card and the encoded one
    public static final DeferredItem<Item> BLANK_PATTERN = REGISTER.registerSimpleItem("blank_recipe_card");
    /**
     * Encoded patterns use the id "recipe_card" and stack to 1, while the blank card above keeps
     * the default 64.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<dev.nexus.item.EncodedPatternItem> ENCODED_PATTERN =
            REGISTER.registerItem("recipe_card", dev.nexus.item.EncodedPatternItem::new,
                    () -> new Item.Properties().stacksTo(1));

    // Cells: a Memory Chip per tier, and the storage cells themselves
    public static final java.util.Map<CellTier, DeferredItem<Item>> CELL_COMPONENTS = new java.util.EnumMap<>(CellTier.class);
    public static final java.util.Map<CellTier, DeferredItem<StorageCellItem>> CELLS = new java.util.EnumMap<>(CellTier.class);
    // Fluid cells per tier
    public static final java.util.Map<CellTier, DeferredItem<FluidCellItem>> FLUID_CELLS = new java.util.EnumMap<>(CellTier.class);

    static {
        // Queues three items per tier, interleaved tier by tier. For a tier whose suffix() is s,
        // it queues memory_chip_s and data_cell_s, plus a fluid cell named with
        // FluidCellItem.suffix(tier).
        for (CellTier tier : CellTier.values()) {
            // Memory chips are plain items with default properties. Every map here is keyed by the
            // same tier, so CELL_COMPONENTS.get(tier), CELLS.get(tier) and FLUID_CELLS.get(tier)
            // give matching entries.
            CELL_COMPONENTS.put(tier, REGISTER.registerSimpleItem("memory_chip_" + tier.suffix()));
            // Storage cells are built with their tier and stack to 1.
            CELLS.put(tier, REGISTER.registerItem("data_cell_" + tier.suffix(),
                    props -> new StorageCellItem(props, tier),
                    () -> new Item.Properties().stacksTo(1)));
            // Fluid cells take their id suffix from FluidCellItem.suffix rather than tier.suffix,
            // and also stack to 1.
            FLUID_CELLS.put(tier, REGISTER.registerItem("fluid_cell_" + FluidCellItem.suffix(tier),
                    props -> new FluidCellItem(props, tier),
                    () -> new Item.Properties().stacksTo(1)));
        }
    }

    // Old item ids mapped to their current items.
    static {
        // addAlias makes lookups of the old id resolve to the new one, so stacks saved as
        // inventory_port load as inventory_connector. Each target id must stay registered above
        // for its alias to land on an item.
        REGISTER.addAlias(NexusMod.id("inventory_port"), NexusMod.id("inventory_connector"));
        REGISTER.addAlias(NexusMod.id("terminal"), NexusMod.id("terminal_panel"));
        REGISTER.addAlias(NexusMod.id("intake_port"), NexusMod.id("importer"));
        REGISTER.addAlias(NexusMod.id("output_port"), NexusMod.id("exporter"));
        // The old block-style id is redirected to the machine_feeder part item.
        REGISTER.addAlias(NexusMod.id("machine_feeder_block"), NexusMod.id("machine_feeder"));
    }

    /**
     * No instances: every member is static and is set up when the class loads, at the latest when
     * REGISTER is first read. All entries above are therefore queued before the register can be
     * attached.
     */
    private NexusItems() {}
}
