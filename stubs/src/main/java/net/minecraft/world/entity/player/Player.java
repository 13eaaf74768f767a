// Stand-in for Minecraft's Player: only what nexus_systems calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A player: inventory, abilities, game mode and the open menu. A mock player of a game test is a
 * plain subclass; a connected one is a ServerPlayer.
 */
public abstract class Player extends LivingEntity implements ItemOwner {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private int containerCounter;
    /** The menu of the player's own inventory, open whenever no other menu is. */
    public final AbstractContainerMenu inventoryMenu = new InventoryOnlyMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public float getEyeHeight() {
        // Fixed at the standing height here; in Minecraft the eye height drops when the pose
        // changes, such as crouching.
        return 1.62f;
    }

    @Override
    public AABB getBoundingBox() {
        // Always the standing size, 0.6 wide and 1.8 tall, here; Minecraft's box follows the pose.
        return new AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + 1.8, getZ() + 0.3);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    /** The operator level of this player (0 none .. 4 owner). */
    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(permissionLevel);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Ignores pos, face and stack; Minecraft also allows a stack whose can-place-on rules
        // accept the block, as in adventure mode.
        return abilities.mayBuild;
    }

    /** Drops the stack in front of the player as an item entity. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the entity gets no motion, pickup delay or thrower, all of
        // which Minecraft sets.
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + getEyeHeight() - 0.3, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** A chat line (or the action bar when {@code overlay}); a plain player shows it nowhere. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    /**
     * Makes the server menu through the provider and opens it; the extra data is written into a
     * buffer that a connected player hands to its client.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        // Any player opens the menu here; Minecraft's base Player returns empty, and only a
        // ServerPlayer opens one.
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(buf);
        containerMenu = menu;
        menuOpened(menu, provider.getDisplayName(), buf);
        return OptionalInt.of(containerCounter);
    }

    /** Called once a server menu is open; a connected player hands it on to its client. */
    protected void menuOpened(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            containerMenu = inventoryMenu;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu) {
            if (!level().isClientSide() && !containerMenu.stillValid(this)) {
                closeContainer();
            } else {
                containerMenu.broadcastChanges();
            }
        }
    }

    /** The player's own inventory as a menu without slots. */
    private final class InventoryOnlyMenu extends AbstractContainerMenu {
        InventoryOnlyMenu() {
            super(null, 0);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
