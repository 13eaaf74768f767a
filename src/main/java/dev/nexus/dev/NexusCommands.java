/*
 * Registers the server command tree rooted at "nexus" and runs each subcommand against the player
 * who issued it. "manual" has no permission check; "demo", "showcase", "vitrine" and "kit" require
 * gamemaster level. "demo" builds a demo area and a production row, then gives the player the
 * network's unowned nodes. "showcase" and "vitrine" both call the same showcase method. "kit"
 * hands out a fixed list of items through a helper that drops whatever the inventory cannot take.
 */
package dev.nexus.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.nexus.core.cell.CellTier;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.net.OpenTabletPayload;
import dev.nexus.registry.NexusItems;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Visual-testing helpers: a hands-on kit, a demo network, and the device showcase. */
public final class NexusCommands {

    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private NexusCommands() {
    }

    /**
     * Runs on RegisterCommandsEvent and adds the whole tree to that event's dispatcher, so the
     * commands exist again after every command registration.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("nexus")
                .then(Commands.literal("manual").executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, such as the server console, so nothing is sent in that case.
                    PacketDistributor.sendToPlayer(ctx.getSource().getPlayerOrException(), new OpenTabletPayload(""));
                    return 1;
                }))
                .then(Commands.literal("demo").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            DemoBuilder.build(player.level(), player.blockPosition());
                            // The production row sits 14 blocks toward +Z (south) of the player's
                            // block, and the first build starts at the player's own block.
                            DemoBuilder.buildProductionRow(player.level(), player.blockPosition().offset(0, 0, 14));
                            // The network is looked up 4 blocks south of the player. When no
                            // network is found there (null), the ownership and name steps are
                            // skipped, but the rotation and the success message still happen.
                            Network network = NetworkManager.find(player.level(), player.blockPosition().offset(0, 0, 4));
                            if (network != null) {
                                // Unowned nodes of the demo network are handed to the player.
                                for (BlockEntity be : network.nodes()) {
                                    // Only NetworkNodeBlockEntity nodes with a null owner are
                                    // changed, so nodes that already have an owner keep it. Other
                                    // block entities in the network are ignored.
                                    if (be instanceof NetworkNodeBlockEntity node && node.owner() == null) {
                                        node.setOwner(player.getUUID(), 0L);
                                    }
                                }
                                // Stores the player's UUID with their profile name. This step runs
                                // only when a network was found.
                                NetworkAccess.get(player.level().getServer())
                                        .rememberName(player.getUUID(), player.getGameProfile().name());
                            }
                            // Face the player south (+Z).
                            player.setYRot(0f);
                            // With false, the success message goes to the sender only and is not
                            // broadcast to other operators. Returning 1 reports one successful
                            // execution.
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("nexus_systems.command.demo"), false);
                            return 1;
                        }))
                .then(Commands.literal("showcase").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(NexusCommands::showcase))
                .then(Commands.literal("vitrine").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(NexusCommands::showcase))
                .then(Commands.literal("kit").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Each give call works on its own. If the inventory fills partway
                            // through the list, the remaining items are still handed out and
                            // dropped instead of being lost.
                            give(player, NexusItems.TABLET.get(), 1);
                            give(player, NexusItems.CABLE.get(), 64);
                            give(player, NexusItems.MACHINE_TERMINAL.get(), 1);
                            give(player, NexusItems.DRIVE.get(), 1);
                            give(player, NexusItems.ASSEMBLER.get(), 1);
                            give(player, NexusItems.MACHINE_FEEDER.get(), 1);
                            give(player, NexusItems.CRAFTING_PROCESSOR.get(), 1);
                            give(player, NexusItems.CRAFTING_PROCESSOR_ADVANCED.get(), 1);
                            give(player, NexusItems.PRODUCTION_CONTROLLER.get(), 1);
                            give(player, NexusItems.INTERFACE.get(), 1);
                            give(player, NexusItems.TERMINAL_PANEL.get(), 1);
                            give(player, NexusItems.WIRELESS_TERMINAL.get(), 1);
                            give(player, NexusItems.WRENCH.get(), 1);
                            give(player, NexusItems.INVENTORY_CONNECTOR.get(), 8);
                            give(player, NexusItems.IMPORTER.get(), 4);
                            give(player, NexusItems.EXPORTER.get(), 4);
                            give(player, NexusItems.SPEED_CARD.get(), 8);
                            give(player, NexusItems.ENERGY_CELL.get(), 2);
                            give(player, NexusItems.CREATIVE_ENERGY_CELL.get(), 1);
                            give(player, NexusItems.ENERGY_EXPORTER.get(), 2);
                            give(player, NexusItems.ENERGY_IMPORTER.get(), 2);
                            give(player, NexusItems.GENERATOR.get(), 1);
                            give(player, NexusItems.ANTENNA.get(), 2);
                            give(player, NexusItems.BLANK_PATTERN.get(), 32);
                            // CELLS is looked up by tier, so this gives two advanced-tier cells.
                            give(player, NexusItems.CELLS.get(CellTier.ADVANCED).get(), 2);
                            give(player, NexusItems.LIQUID_GENERATOR.get(), 1);
                            give(player, NexusItems.SOLAR_PANEL.get(), 1);
                            give(player, NexusItems.ADVANCED_SOLAR_PANEL.get(), 1);
                            give(player, NexusItems.ORDER_PANEL.get(), 1);
                            give(player, NexusItems.FUZZY_CARD.get(), 1);
                            give(player, NexusItems.INVERTER_CARD.get(), 1);
                            give(player, NexusItems.BUDDING_CRISTALITE.get(), 1);
                            give(player, NexusItems.FLUXITE_INGOT.get(), 16);
                            give(player, NexusItems.CRISTALITE_SHARD.get(), 16);
                            give(player, NexusItems.VOIDITE_INGOT.get(), 8);
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("nexus_systems.command.kit"), false);
                            return 1;
                        })));
    }

    /** Builds the showcase room in front of the player. */
    private static int showcase(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The room is placed in front of the player along their current horizontal facing, so
        // running the command while facing east builds it toward the east.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ShowcaseBuilder.buildInFrontOf(player.level(), player.blockPosition(), player.getDirection());
        ctx.getSource().sendSuccess(() -> Component.translatable("nexus_systems.command.showcase"), false);
        return 1;
    }

    /**
     * Inventory.add shrinks the stack as it inserts and returns false when part of the stack could
     * not be placed. The leftover amount, not the full count, is then dropped at the player. For
     * example, 64 cable with room for only 40 drops the remaining 24.
     */
    private static void give(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
