/*
 * Routes server-to-client payloads into whatever menu or screen the client has open. Most handlers
 * follow one pattern: read the local player, check that its open container menu is of the expected
 * type, check that its containerId equals the payload's, then pass the payload to that menu. When
 * any check fails, the payload is dropped without notice. GridMenu takes six payload kinds (items,
 * fluids, chemicals, access, diagnostics and energy), so one open grid gathers its state from
 * several separate packets. Craft plans, submit results and job lists go through ClientScreens
 * instead, tablet requests go to TabletOpener, and finished jobs become a toast or a chat line.
 */
package dev.nexus.client;

import dev.nexus.menu.GridMenu;
import dev.nexus.menu.InterfaceTerminalMenu;
import dev.nexus.menu.LogicControllerMenu;
import dev.nexus.menu.PatternProviderMenu;
import dev.nexus.menu.ProductionControllerMenu;
import dev.nexus.net.AccessStatePayload;
import dev.nexus.net.AntennaStatusPayload;
import dev.nexus.net.AutoRecipesPayload;
import dev.nexus.net.CraftPlanPayload;
import dev.nexus.net.CraftSubmitResultPayload;
import dev.nexus.net.DiagnosticsPayload;
import dev.nexus.net.EnergyStatusPayload;
import dev.nexus.net.FluidGridPayload;
import dev.nexus.net.GridUpdatePayload;
import dev.nexus.net.InterfaceRowsPayload;
import dev.nexus.net.JobFinishedPayload;
import dev.nexus.net.JobsPayload;
import dev.nexus.net.LogicRulesPayload;
import dev.nexus.net.OpenTabletPayload;
import dev.nexus.net.ProductionRulesPayload;
import dev.nexus.net.RouterStatusPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Applies server packets to the open menu/screen. */
public final class ClientPacketHandler {

    private ClientPacketHandler() {}

    public static void gridUpdate(GridUpdatePayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The player is null while no world is loaded. The containerId test drops a late packet
        // for a menu the player has since closed, even when a new menu of the same type is now
        // open.
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyUpdate(p);
        }
    }

    public static void interfaceRows(InterfaceRowsPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof InterfaceTerminalMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyRows(p);
        }
    }

    public static void logicRules(LogicRulesPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof LogicControllerMenu menu
                && menu.containerId == p.containerId()) {
            menu.apply(p);
        }
    }

    public static void productionRules(ProductionRulesPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof ProductionControllerMenu menu
                && menu.containerId == p.containerId()) {
            menu.apply(p);
        }
    }

    /**
     * Targets the same GridMenu as gridUpdate but through applyFluids, so the fluid list arrives
     * in its own packet, apart from items.
     */
    public static void fluidGrid(FluidGridPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyFluids(p);
        }
    }

    public static void autoRecipes(AutoRecipesPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof PatternProviderMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyRecipes(p);
        }
    }

    /**
     * A third GridMenu feed, for chemicals, with the same type and containerId guard.
     */
    public static void chemicalGrid(dev.nexus.net.ChemicalGridPayload p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyChemicals(p);
        }
    }

    public static void openTablet(OpenTabletPayload p) {
        // An empty page string is handed to TabletOpener as null rather than as an empty string.
        dev.nexus.client.tablet.TabletOpener.open(
                p.page().isEmpty() ? null : p.page());
    }

    /**
     * Access, diagnostics and energy payloads all land on GridMenu too, each through its own apply
     * method.
     */
    public static void accessState(AccessStatePayload p) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyAccess(p);
        }
    }

    public static void diagnostics(DiagnosticsPayload p) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyDiagnostics(p);
        }
    }

    public static void energyStatus(EnergyStatusPayload p) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof GridMenu menu
                && menu.containerId == p.containerId()) {
            menu.applyEnergy(p);
        }
    }

    /**
     * Antenna and router status go to their own menu types, guarded the same way as the grid
     * handlers.
     */
    public static void antennaStatus(AntennaStatusPayload p) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof dev.nexus.menu.AntennaMenu menu
                && menu.containerId == p.containerId()) {
            menu.apply(p);
        }
    }

    public static void routerStatus(RouterStatusPayload p) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && player.containerMenu instanceof dev.nexus.menu.RouterMenu menu
                && menu.containerId == p.containerId()) {
            menu.apply(p);
        }
    }

    /**
     * The plan only reaches an open CraftPlanScreen; otherwise ClientScreens drops it.
     */
    public static void plan(CraftPlanPayload p) {
        dev.nexus.client.ClientScreens.showPlan(p);
    }

    public static void jobFinished(JobFinishedPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only a finished job with toasts enabled gets the popup and bell. A cancelled job always
        // falls through to the chat line, whatever the setting.
        if (p.done() && dev.nexus.client.NexusClientConfig.ORDER_TOAST.get()) {
            // corner popup instead of a chat line
            mc.getToastManager().addToast(new dev.nexus.client.JobToast(p.icon(), p.amount()));
            // Plays the note-block bell as a UI sound, with pitch 1.6 and volume 0.6.
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                    .forUI(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 1.6f, 0.6f));
            // Returning here makes the toast replace the chat line rather than add to it.
            return;
        }
        net.minecraft.network.chat.Component item = p.icon().getHoverName();
        // Done jobs print in green and cancelled jobs in yellow; both translation keys take the
        // amount and the item's hover name as arguments.
        mc.gui.getChat().addClientSystemMessage(p.done()
                ? net.minecraft.network.chat.Component.translatable("nexus_systems.craft.done",
                                p.amount(), item)
                        .withStyle(net.minecraft.ChatFormatting.GREEN)
                : net.minecraft.network.chat.Component.translatable("nexus_systems.craft.cancelled",
                                p.amount(), item)
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
    }

    /**
     * Submit results and job lists are routed through ClientScreens, which checks which screen is
     * showing.
     */
    public static void submitResult(CraftSubmitResultPayload p) {
        dev.nexus.client.ClientScreens.onSubmitResult(p);
    }

    public static void jobs(JobsPayload p) {
        dev.nexus.client.ClientScreens.onJobs(p);
    }
}
