// Stand-in for Minecraft's MultiPlayerGameMode: only what nexus_systems calls; menu clicks run on the server player's menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** A menu button: the server menu's clickMenuButton, then its changes go back to the client. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(serverPlayer)) {
            if (menu.clickMenuButton(serverPlayer, buttonId)) {
                menu.broadcastChanges();
            }
        }
    }

    /** A slot click: the server menu's clicked, then its changes go back to the client. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(serverPlayer)) {
            menu.clicked(slotId, button, input, serverPlayer);
            menu.broadcastChanges();
        }
    }

    /**
     * A right click on a block, run by the server player: the item first; then the block (unless the
     * player sneaks holding an item, where the right-click event may still ask for it); then the item's useOn.
     */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        sendPlayerInput(player);
        ItemStack stack = serverPlayer.getItemInHand(hand);
        // onItemUseFirst always runs before the event in this stub; NeoForge posts the event
        // first, stops when it is cancelled and skips onItemUseFirst when it denies item use.
        InteractionResult result = stack.onItemUseFirst(new UseOnContext(serverPlayer, hand, hit));
        if (result != InteractionResult.PASS) return result;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(serverPlayer, hand, hit.getBlockPos(), hit));
        // No doesSneakBypassUse check here, which NeoForge also makes on the held items before
        // letting a sneaking player use the block.
        boolean bypass = serverPlayer.isShiftKeyDown()
                && !(serverPlayer.getMainHandItem().isEmpty() && serverPlayer.getOffhandItem().isEmpty());
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !bypass) {
            BlockState state = serverPlayer.level().getBlockState(hit.getBlockPos());
            result = state.useItemOn(stack, serverPlayer.level(), serverPlayer, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(serverPlayer.level(), serverPlayer, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(serverPlayer, hand, hit));
    }

    /** A right click in the air, run by the server player. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        sendPlayerInput(player);
        // Calls the item's use with no spectator or cooldown check and puts no resulting stack
        // back in the hand, as Minecraft's server game mode does.
        return serverPlayer.getItemInHand(hand).getItem().use(serverPlayer.level(), serverPlayer, hand);
    }

    /** The player breaks the block there (as when mining it ends), run by the server player. */
    public boolean destroyBlock(BlockPos pos) {
        sendPlayerInput(Minecraft.getInstance().player);
        return serverPlayer.gameMode.destroyBlock(pos);
    }

    /** The held hotbar slot and sneaking reach the server before each action, as the game's input packets do. */
    private void sendPlayerInput(Player player) {
        serverPlayer.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
    }
}
