/*
 * Registers every custom packet on the mod's network channel and routes client-to-server packets
 * to the sender's open menu. Server-to-client payloads go straight to the client handler. Every
 * server-bound handler except the wireless-open one first calls openMenu, which returns a menu
 * only when the payload's container id, the menu class and the menu's validity all check out.
 * Handlers then check any ordinal or size taken from the payload before calling into the menu. A
 * packet that fails any check is dropped without a reply.
 */
package dev.nexus.net;

import dev.nexus.menu.GridMenu;
import dev.nexus.menu.JobsMenu;
import dev.nexus.menu.NexusMenu;
import dev.nexus.menu.ProductionControllerMenu;
import dev.nexus.menu.TerminalMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class NexusPackets {
    /**
     * Only static members, so instances are never created.
     */
    private NexusPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is attached to every payload registered below, and connecting sides
        // must report the same version for this channel; raise it whenever a codec's wire layout
        // changes.
        PayloadRegistrar registrar = event.registrar("1");

        // Client-bound handlers ignore the context and pass only the decoded payload to
        // ClientPacketHandler.
        registrar.playToClient(GridUpdatePayload.TYPE, GridUpdatePayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.gridUpdate(p));
        registrar.playToClient(CraftPlanPayload.TYPE, CraftPlanPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.plan(p));
        registrar.playToClient(CraftSubmitResultPayload.TYPE, CraftSubmitResultPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.submitResult(p));
        registrar.playToClient(JobsPayload.TYPE, JobsPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.jobs(p));
        registrar.playToClient(DiagnosticsPayload.TYPE, DiagnosticsPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.diagnostics(p));
        registrar.playToClient(JobFinishedPayload.TYPE, JobFinishedPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.jobFinished(p));
        registrar.playToClient(InterfaceRowsPayload.TYPE, InterfaceRowsPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.interfaceRows(p));

        // Server-bound handlers are method references so they can share openMenu and the range
        // checks in the helpers below.
        registrar.playToServer(GridActionPayload.TYPE, GridActionPayload.STREAM_CODEC,
                NexusPackets::gridAction);
        registrar.playToServer(CraftRequestPayload.TYPE, CraftRequestPayload.STREAM_CODEC,
                NexusPackets::craftRequest);
        registrar.playToServer(JobsRequestPayload.TYPE, JobsRequestPayload.STREAM_CODEC,
                NexusPackets::jobsRequest);
        registrar.playToServer(CancelJobPayload.TYPE, CancelJobPayload.STREAM_CODEC,
                NexusPackets::cancelJob);
        registrar.playToServer(FillGridPayload.TYPE, FillGridPayload.STREAM_CODEC,
                NexusPackets::fillGrid);

        registrar.playToClient(AccessStatePayload.TYPE, AccessStatePayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.accessState(p));
        registrar.playToServer(AccessEditPayload.TYPE, AccessEditPayload.STREAM_CODEC, (p, ctx) -> {
            // Access edits apply only to a grid menu; the cast below holds because openMenu
            // returns non-null only when the player is a ServerPlayer.
            var menu = openMenu(ctx, p.containerId(), dev.nexus.menu.GridMenu.class);
            if (menu != null) menu.editAccess((net.minecraft.server.level.ServerPlayer) ctx.player(), p);
        });

        registrar.playToClient(OpenTabletPayload.TYPE, OpenTabletPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.openTablet(p));
        registrar.playToServer(OpenWirelessPayload.TYPE, OpenWirelessPayload.STREAM_CODEC,
                (p, ctx) -> {
                    // No menu lookup here: the wireless terminal is opened from the player alone,
                    // so the only gate is that the sender is a server-side player.
                    if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer sp) {
                        dev.nexus.item.WirelessTerminalItem.openWithKey(sp);
                    }
                });

        registrar.playToServer(SetPatternPayload.TYPE, SetPatternPayload.STREAM_CODEC,
                NexusPackets::setPattern);
        registrar.playToServer(SetGhostPayload.TYPE, SetGhostPayload.STREAM_CODEC,
                NexusPackets::setGhost);
        registrar.playToServer(SetRulePayload.TYPE, SetRulePayload.STREAM_CODEC,
                NexusPackets::setRule);
        registrar.playToServer(SetNumberPayload.TYPE, SetNumberPayload.STREAM_CODEC,
                NexusPackets::setNumber);

        registrar.playToClient(AutoRecipesPayload.TYPE, AutoRecipesPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.autoRecipes(p));
        registrar.playToServer(AutoRecipesActionPayload.TYPE, AutoRecipesActionPayload.STREAM_CODEC,
                NexusPackets::autoRecipesAction);
        registrar.playToClient(RouterStatusPayload.TYPE, RouterStatusPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.routerStatus(p));

        registrar.playToClient(FluidGridPayload.TYPE, FluidGridPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.fluidGrid(p));
        registrar.playToServer(FluidActionPayload.TYPE, FluidActionPayload.STREAM_CODEC,
                NexusPackets::fluidAction);
        registrar.playToClient(EnergyStatusPayload.TYPE, EnergyStatusPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.energyStatus(p));
        registrar.playToClient(ChemicalGridPayload.TYPE, ChemicalGridPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.chemicalGrid(p));
        registrar.playToServer(ChemicalActionPayload.TYPE, ChemicalActionPayload.STREAM_CODEC,
                NexusPackets::chemicalAction);
        registrar.playToServer(SetTextPayload.TYPE, SetTextPayload.STREAM_CODEC,
                NexusPackets::setText);
        registrar.playToClient(AntennaStatusPayload.TYPE, AntennaStatusPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.antennaStatus(p));
        registrar.playToClient(ProductionRulesPayload.TYPE, ProductionRulesPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.productionRules(p));
        registrar.playToClient(LogicRulesPayload.TYPE, LogicRulesPayload.STREAM_CODEC,
                (p, ctx) -> dev.nexus.client.ClientPacketHandler.logicRules(p));
        registrar.playToServer(SetLogicRulePayload.TYPE, SetLogicRulePayload.STREAM_CODEC,
                (p, ctx) -> {
                    // The five numbers go to the logic controller menu without any range check in
                    // this handler.
                    var menu = openMenu(ctx, p.containerId(), dev.nexus.menu.LogicControllerMenu.class);
                    if (menu != null) {
                        menu.setRule(p.rule(), p.condition(), p.number(), p.action(), p.amount());
                    }
                });
    }

    /** Resolves the player's open menu only if it is the one the client claims and is still valid. */
    @Nullable
    private static <T extends dev.nexus.menu.NexusMenu> T openMenu(IPayloadContext ctx, int containerId,
                                                                   Class<T> type) {
        // Any context whose player is not a ServerPlayer yields null, so callers never see a
        // non-server player.
        if (!(ctx.player() instanceof ServerPlayer sp)) return null;

        AbstractContainerMenu open = sp.containerMenu;
        // A stale packet is refused here: if the payload names container 5 but the player has
        // since opened container 6, the ids differ and null is returned, so it cannot act on the
        // new menu.
        if (open.containerId != containerId || !type.isInstance(open)) return null;
        // Also refuses a menu the player may no longer use, for example after moving out of range
        // of its block.
        if (!open.stillValid(sp)) return null;

        // The cast cannot fail because isInstance was checked above.
        return type.cast(open);
    }

    private static void gridAction(GridActionPayload p, IPayloadContext ctx) {
        GridMenu menu = openMenu(ctx, p.containerId(), GridMenu.class);
        // The action travels as an ordinal into Action.values(); with three constants only 0 to 2
        // pass, so a negative or too-large value returns before indexing. An empty key becomes
        // null.
        var actions = GridMenu.Action.values();
        if (menu == null || p.action() < 0 || p.action() >= actions.length) return;

        menu.handleAction((ServerPlayer) ctx.player(), actions[p.action()], p.key().orElse(null));
    }

    private static void fluidAction(FluidActionPayload p, IPayloadContext ctx) {
        GridMenu menu = openMenu(ctx, p.containerId(), GridMenu.class);
        // Same ordinal bounds check as gridAction, but against FluidAction's constants.
        var actions = GridMenu.FluidAction.values();
        if (menu == null || p.action() < 0 || p.action() >= actions.length) return;

        menu.handleFluidAction((ServerPlayer) ctx.player(), actions[p.action()], p.key().orElse(null));
    }

    private static void autoRecipesAction(AutoRecipesActionPayload p, IPayloadContext ctx) {
        dev.nexus.menu.PatternProviderMenu menu = openMenu(ctx, p.containerId(), dev.nexus.menu.PatternProviderMenu.class);
        // Only the menu is checked here; the action and the id list go to handleRecipes as
        // received.
        if (menu == null) return;

        menu.handleRecipes((ServerPlayer) ctx.player(), p.action(), p.ids());
    }

    private static void craftRequest(CraftRequestPayload p, IPayloadContext ctx) {
        GridMenu menu = openMenu(ctx, p.containerId(), GridMenu.class);
        if (menu == null) return;

        // The submit flag picks between starting the craft and only asking for a plan of the same
        // key and amount.
        if (p.submit()) menu.submitCraft((ServerPlayer) ctx.player(), p.key(), p.amount());
        else menu.requestPlan((ServerPlayer) ctx.player(), p.key(), p.amount());
    }

    private static void jobsRequest(JobsRequestPayload p, IPayloadContext ctx) {
        // The lookup uses the NexusMenu base class and then matches JobsMenu, so any menu
        // implementing JobsMenu qualifies; a null result fails the instanceof and nothing happens.
        if (openMenu(ctx, p.containerId(), NexusMenu.class) instanceof JobsMenu menu)
            menu.sendJobs((ServerPlayer) ctx.player());
    }

    private static void cancelJob(CancelJobPayload p, IPayloadContext ctx) {
        if (openMenu(ctx, p.containerId(), NexusMenu.class) instanceof JobsMenu menu)
            menu.cancelJob((ServerPlayer) ctx.player(), p.processor(), p.jobId());
    }

    private static void fillGrid(FillGridPayload p, IPayloadContext ctx) {
        TerminalMenu menu = openMenu(ctx, p.containerId(), TerminalMenu.class);
        // The slot list must hold exactly nine entries; any other size is ignored.
        if (menu != null && p.slots().size() == 9) menu.fillGrid((ServerPlayer) ctx.player(), p.slots());
    }

    private static void setGhost(SetGhostPayload p, IPayloadContext ctx) {
        NexusMenu menu = openMenu(ctx, p.containerId(), NexusMenu.class);
        // Slot index and stack are passed through unchecked; any menu of the base class can
        // receive them.
        if (menu != null) menu.setGhost(p.slot(), p.stack());
    }

    private static void setNumber(SetNumberPayload p, IPayloadContext ctx) {
        NexusMenu menu = openMenu(ctx, p.containerId(), NexusMenu.class);
        // Menus that do not implement NumberInputMenu ignore the packet.
        if (menu instanceof dev.nexus.menu.NumberInputMenu numbers) numbers.setNumber(p.index(), p.value());
    }

    private static void chemicalAction(ChemicalActionPayload p, IPayloadContext ctx) {
        GridMenu menu = openMenu(ctx, p.containerId(), GridMenu.class);
        // Only action codes 0 and 1 are accepted, and unlike the other grid actions the player is
        // passed without a cast.
        if (menu != null && (p.action() == 0 || p.action() == 1))
            menu.handleChemicalAction(ctx.player(), p.action(), p.key().orElse(null));
    }

    private static void setText(SetTextPayload p, IPayloadContext ctx) {
        NexusMenu menu = openMenu(ctx, p.containerId(), NexusMenu.class);
        // Menus that do not implement TextInputMenu ignore the packet.
        if (menu instanceof dev.nexus.menu.TextInputMenu texts)
            texts.setText((ServerPlayer) ctx.player(), p.index(), p.text());
    }

    private static void setRule(SetRulePayload p, IPayloadContext ctx) {
        ProductionControllerMenu menu = openMenu(ctx, p.containerId(), ProductionControllerMenu.class);
        // Rule index, minimum and maximum go to the production controller as received.
        if (menu != null) menu.setRule(p.rule(), p.min(), p.max());
    }

    private static void setPattern(SetPatternPayload p, IPayloadContext ctx) {
        TerminalMenu menu = openMenu(ctx, p.containerId(), TerminalMenu.class);
        // The processing flag and both stack lists go to the terminal's setGhosts in one call.
        if (menu != null) menu.setGhosts(p.processing(), p.inputs(), p.outputs());
    }
}
