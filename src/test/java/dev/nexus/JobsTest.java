package dev.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.machine.LiquidFuel;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.registry.NexusMenus;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import standin.Host;

/** One test a job of the mod (shared/JOBS.md), through the mod as the host starts it. */
class JobsTest {
    @Test
    void j01Start() {
        Hosted.server();
        assertEquals(NexusBlocks.CABLE.get(), BuiltInRegistries.BLOCK.getValue(NexusMod.id("cable")));
        assertNotNull(NexusMenus.TERMINAL.get());
        assertNotNull(LiquidFuel.of(Fluids.LAVA), "the liquid_fuels data map names lava");
    }

    @Test
    void j02Commands() {
        Inventory inventory = Hosted.player().getInventory();
        inventory.clearContent();
        Hosted.command("/nexus kit");
        java.util.Set<net.minecraft.world.item.Item> given = new java.util.HashSet<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) given.add(inventory.getItem(i).getItem());
        }
        assertEquals(35, given.size(), "the kit's 35 kinds of item");
        Hosted.command("/nexus demo");
        Network network = NetworkManager.find(Hosted.player().level(), Hosted.player().blockPosition().offset(0, 0, 4));
        assertNotNull(network, "the demo's network four blocks along +Z");
        assertFalse(network.storage().computeInventory().isEmpty(), "the demo network stores items");
        Hosted.gameTests("showcaseStandHasEveryBlockAndPart");
    }

    @Test
    void j03GameTests() {
        Hosted.server();
        assertEquals(161, Host.gameTests().tests().size());
        // Every registered test runs on the host and passes, but the one that needs world generation (README).
        Hosted.gameTests(Host.gameTests().tests().keySet().stream().map(Object::toString)
                .filter(id -> !id.equals("nexus_systems:neworesandgeodesgenerate")).toArray(String[]::new));
    }

    @Test
    void j04CableNetworks() {
        Hosted.gameTests("coloredCablesKeepNetworksApart", "networkSplitsWhenCableBreaks", "wrenchTurnsCableSidesOff",
                "switchCableLetsOnlyFilteredItemsThrough", "facadeDisguisesWholeCable");
    }

    @Test
    void j05DriveAndCells() {
        Hosted.gameTests("driveCellStoresItems", "fluidCellStoresFluids", "chemicalCellStoresChemicals",
                "cellFilterMenuWritesTheCell", "cellCardsMakeTheFilterFuzzyOrInverted");
    }

    @Test
    void j06Terminal() {
        Hosted.gameTests("terminalTabsShareOneBlock", "terminalPanelWorksAsATerminal", "craftingGridBalancesAndFills",
                "wirelessTerminalCraftsAndWritesCards", "terminalEnergyTabChargesItems");
    }

    @Test
    void j07StorageBus() {
        Hosted.gameTests("storageBusReadsAndWritesChest", "storageBusFilterAndMode", "inventoryConnectorPartJoinsChest",
                "priorityDecidesWhereItemsGo");
    }

    @Test
    void j08ImportExport() {
        Hosted.gameTests("importBusPullsFilteredItems", "exportBusPushesFilteredItems", "voidCardNeverClogs",
                "silkTouchCardKeepsTheBlock", "fluidImporterDrainsIntoCell", "energyImporterPullsFromABattery",
                "blockPlacerUsesNetworkBlocks");
    }

    @Test
    void j09Interface() {
        Hosted.gameTests("interfaceBridgesOtherMods");
    }

    @Test
    void j10Autocrafting() {
        Hosted.gameTests("autocraftsSticksEndToEnd", "cancelReturnsEverything", "speedCardsAccelerateAssembler",
                "substitutesCraftWithOtherPlanks", "higherPriorityCardIsPlannedFirst", "advancedProcessorRunsFourJobs");
    }

    @Test
    void j11Processing() {
        Hosted.gameTests("processingPatternUsesFurnace", "machineFeederPartRunsFurnace",
                "providerRecipesCanBeSwitchedOff", "blockingModeWaitsForMachine");
    }

    @Test
    void j12ProductionController() {
        Hosted.gameTests("productionControllerKeepsStock");
    }

    @Test
    void j13LogicController() {
        Hosted.gameTests("moveKeepsTheChestAtTheNumber", "signalRuleFollowsRedstone", "craftRuleOrdersWhenTheNetworkRunsLow");
    }

    @Test
    void j14StockSensor() {
        Hosted.gameTests("levelEmitterFollowsStock");
    }

    @Test
    void j15ScreenParts() {
        Hosted.gameTests("stockMonitorShowsTheAmount", "orderPanelShowsRunningOrders", "machineTerminalIsACablePart");
    }

    @Test
    void j16Antenna() {
        Hosted.gameTests("wirelessLinkJoinsSubNetworks", "wirelessLinkRange", "quantumLinkAcrossDimensions",
                "antennaExtendsWirelessRange");
    }

    @Test
    void j17RouterController() {
        Hosted.gameTests("routerExposesNetworkToAnyMod");
    }

    @Test
    void j18AccessControl() {
        Hosted.gameTests("accessControlFollowsTheOwner");
    }

    @Test
    void j19Diagnostics() {
        Hosted.gameTests("diagnosticsFindTheProblems", "probeShowsNetworkAntennaAndProcessor");
    }

    @Test
    void j20Energy() {
        Hosted.gameTests("energyCellKeepsChargeWhenBroken", "generatorChargesNetworkThroughCable",
                "liquidGeneratorBurnsLavaIntoTheNetwork", "solarPanelNeedsDaylightAndOpenSky", "solarPanelIsTwoBlocksTall");
    }

    @Test
    void j21Machines() {
        Hosted.gameTests("refinerNeedsPowerAndMakesDust", "chipPressMakesLogicChip", "infuserMakesNexiumAndSilicon");
    }

    @Test
    void j22Cristalite() {
        Hosted.gameTests("cristaliteGrowsFromBuddingBlocks", "newOresDropTheirRawMaterials");
    }

    @Test
    void j23LegacyPorts() {
        Hosted.gameTests("oldPortBlocksTurnIntoCableParts", "oldScreenBlocksTurnIntoParts");
    }

    @Test
    void j36OrderCompletedTrigger() {
        // A demo of its own, whose processors no earlier order keeps busy, and a requester who has made no advancement.
        Hosted.player().setPos(0.5, 64, -3071.5);
        Hosted.command("/nexus demo");
        Network network = NetworkManager.find(Hosted.player().level(), Hosted.player().blockPosition().offset(0, 0, 4));
        ServerPlayer requester = new ServerPlayer(Hosted.server(), Hosted.player().level(),
                new GameProfile(UUID.randomUUID(), "Requester"));
        Hosted.server().getPlayerList().placeNewPlayer(requester);
        List<String> chat = new ArrayList<>();
        ServerPlayer.ClientLink link = new ServerPlayer.ClientLink() {
            @Override
            public void message(ServerPlayer to, Component message, boolean overlay) {
                if (to == requester) chat.add(message.getString());
            }
        };
        ServerPlayer.CLIENT_LINKS.add(link);
        try {
            UUID cancelled = order(network, requester);
            network.crafting().processors().forEach(p -> p.cancel(cancelled));
            waitFor(network, cancelled);
            assertEquals(List.of(), chat, "a cancelled order makes no advancement");
            UUID first = order(network, requester);
            UUID second = order(network, requester);
            waitFor(network, first);
            waitFor(network, second);
            assertEquals(List.of("Requester has made the advancement [Order Up]"), chat,
                    "the first completed order makes the advancement, announced once");
        } finally {
            ServerPlayer.CLIENT_LINKS.remove(link);
            Hosted.server().getPlayerList().remove(requester);
            Hosted.player().setPos(0.5, 64, -2047.5);
        }
    }

    /** Orders four sticks for the requester; the job's id. */
    private static UUID order(Network network, ServerPlayer requester) {
        return assertInstanceOf(CraftingService.SubmitResult.Started.class,
                network.crafting().submit(ItemKey.of(Items.STICK), 4, requester.getUUID())).jobId();
    }

    /** Ticks until no processor runs the job (the demo's production controller may keep them busy first). */
    private static void waitFor(Network network, UUID job) {
        for (int i = 0; i < 60 && network.crafting().processors().stream()
                .anyMatch(p -> p.jobs().stream().anyMatch(j -> j.id.equals(job))); i++) {
            Hosted.ticks(20);
        }
    }
}
