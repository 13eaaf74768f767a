// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input (0), fuel (1) and result (2) slots,
// burning fuel and cooking the input by the level's recipes of its cooking type.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    private static final int[] SLOTS_FOR_UP = {SLOT_INPUT};
    private static final int[] SLOTS_FOR_DOWN = {SLOT_RESULT, SLOT_FUEL};
    private static final int[] SLOTS_FOR_SIDES = {SLOT_FUEL};

    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    private final int speed;
    int litTimeRemaining;
    int litTotalTime;
    int cookingTimer;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         RecipeType<? extends AbstractCookingRecipe> recipeType, int speed) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
        this.speed = speed;
    }

    public RecipeType<? extends AbstractCookingRecipe> recipeType() {
        return recipeType;
    }

    public boolean isLit() {
        return litTimeRemaining > 0;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        if (slot != SLOT_FUEL) return true;
        return burnDuration(stack) > 0 || stack.is(Items.BUCKET) && getItem(SLOT_FUEL).isEmpty();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? SLOTS_FOR_DOWN : side == Direction.UP ? SLOTS_FOR_UP : SLOTS_FOR_SIDES;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.DOWN || slot != SLOT_FUEL || stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack before = getItem(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(before, stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !same) {
            cookingTotalTime = level == null ? 200 : cookTime(level);
            cookingTimer = 0;
        }
    }

    private int burnDuration(ItemStack stack) {
        // This reads a fixed vanilla fuel table for every furnace; Minecraft asks the level's own
        // fuel values instead.
        return FuelValues.vanilla().burnDuration(stack);
    }

    private Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipeFor(Level level, ItemStack input) {
        if (input.isEmpty() || !(level.recipeAccess() instanceof RecipeManager manager)) return Optional.empty();
        return manager.getRecipeFor(recipeType, new SingleRecipeInput(input), level);
    }

    private int cookTime(Level level) {
        // Here both the recipe's cooking time and the 200-tick fallback are divided by speed, with
        // the recipe time kept at least 1. Minecraft uses them unscaled, since blasting and
        // smoking recipes carry their own shorter times.
        return recipeFor(level, getItem(SLOT_INPUT)).map(h -> Math.max(1, h.value().cookingTime() / speed)).orElse(200 / speed);
    }

    private ItemStack resultOf(@Nullable RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        return recipe == null ? ItemStack.EMPTY : recipe.value().assemble(new SingleRecipeInput(getItem(SLOT_INPUT)));
    }

    private boolean canBurn(ItemStack result) {
        if (getItem(SLOT_INPUT).isEmpty() || result.isEmpty()) return false;
        ItemStack out = getItem(SLOT_RESULT);
        if (out.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(out, result)) return false;
        return out.getCount() + result.getCount() <= getMaxStackSize(out);
    }

    /**
     * Unlike Minecraft, no used recipe is recorded, so no experience is stored or saved. A wet
     * sponge also does not turn a bucket in the fuel slot into a water bucket.
     */
    private void burn(ItemStack result) {
        ItemStack out = getItem(SLOT_RESULT);
        if (out.isEmpty()) items.set(SLOT_RESULT, result.copy());
        else out.grow(result.getCount());
        getItem(SLOT_INPUT).shrink(1);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTimeRemaining--;
        ItemStack fuel = furnace.getItem(SLOT_FUEL);
        ItemStack input = furnace.getItem(SLOT_INPUT);
        if (furnace.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            RecipeHolder<? extends AbstractCookingRecipe> recipe = furnace.recipeFor(level, input).orElse(null);
            ItemStack result = furnace.resultOf(recipe);
            if (!furnace.isLit() && furnace.canBurn(result)) {
                furnace.litTimeRemaining = furnace.burnDuration(fuel) / furnace.speed;
                furnace.litTotalTime = furnace.litTimeRemaining;
                if (furnace.isLit()) {
                    changed = true;
                    // Only a lava bucket leaves a remainder here; Minecraft puts back the crafting
                    // remainder of any fuel item that runs out.
                    if (fuel.is(Items.LAVA_BUCKET)) {
                        furnace.items.set(SLOT_FUEL, new ItemStack(Items.BUCKET));
                    } else {
                        fuel.shrink(1);
                    }
                }
            }
            if (furnace.isLit() && furnace.canBurn(result)) {
                if (furnace.cookingTotalTime <= 0) furnace.cookingTotalTime = furnace.cookTime(level);
                if (++furnace.cookingTimer >= furnace.cookingTotalTime) {
                    furnace.cookingTimer = 0;
                    furnace.burn(result);
                    furnace.cookingTotalTime = furnace.cookTime(level);
                }
                changed = true;
            } else {
                furnace.cookingTimer = 0;
            }
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(0, furnace.cookingTimer - 2);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            if (state.hasProperty(FurnaceBlock.LIT)) {
                level.setBlock(pos, state.setValue(FurnaceBlock.LIT, furnace.isLit()), Block.UPDATE_ALL);
            }
        }
        if (changed) furnace.setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        litTimeRemaining = input.getIntOr("lit_time_remaining", 0);
        litTotalTime = input.getIntOr("lit_total_time", 0);
        cookingTimer = input.getIntOr("cooking_time_spent", 0);
        cookingTotalTime = input.getIntOr("cooking_total_time", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("lit_time_remaining", litTimeRemaining);
        output.putInt("lit_total_time", litTotalTime);
        output.putInt("cooking_time_spent", cookingTimer);
        output.putInt("cooking_total_time", cookingTotalTime);
    }
}
