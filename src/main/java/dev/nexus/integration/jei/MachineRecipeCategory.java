/*
 * Builds one JEI recipe category per machine kind and lays out machine recipes inside it. A static
 * map holds one RecipeType per kind, created when the class loads, and both typeOf and
 * getRecipeType read from it. setRecipe places the input slots in a column on the left and the
 * output slot on the right. createRecipeExtras then adds the progress arrow, the seconds label and
 * the energy label beneath them.
 */
package dev.nexus.integration.jei;

import dev.nexus.NexusMod;
import dev.nexus.core.Recipes;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.MachineRecipe;
import dev.nexus.registry.NexusItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;

/**
 * One JEI category per machine kind. Each renders its recipes' inputs, output, craft time and
 * energy cost, and shows the machine as its {@link IDrawable} icon.
 */
final class MachineRecipeCategory implements IRecipeCategory<RecipeHolder<MachineRecipe>> {

    /**
     * Filled once in the static block, so typeOf returns the same RecipeType instance for a kind
     * on every call.
     */
    private static final Map<MachineKind, RecipeType<RecipeHolder<MachineRecipe>>> TYPES =
            new EnumMap<>(MachineKind.class);

    static {
        for (MachineKind kind : MachineKind.values()) {
            TYPES.put(kind, type(kind));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecipeType<RecipeHolder<MachineRecipe>> type(MachineKind kind) {
        // Built raw because RecipeHolder.class cannot carry the MachineRecipe type argument, which
        // is why the unchecked warning is suppressed.
        return new RecipeType(NexusMod.id(kind.id), RecipeHolder.class);
    }

    static RecipeType<RecipeHolder<MachineRecipe>> typeOf(MachineKind kind) {
        return TYPES.get(kind);
    }

    /** The machine item that processes a given kind's recipes. */
    static Item machineItem(MachineKind kind) {
        // A switch expression over the enum must be exhaustive, so a new MachineKind constant
        // needs a case here or this will not compile.
        return switch (kind) {
            case REFINING -> NexusItems.REFINER.get().asItem();
            case PRESSING -> NexusItems.CHIP_PRESS.get().asItem();
            case INFUSING -> NexusItems.INFUSER.get().asItem();
        };
    }

    private final MachineKind kind;
    private final IDrawable icon;

    MachineRecipeCategory(IGuiHelper gui, MachineKind kind, ItemLike machine) {
        this.kind = kind;
        // The icon drawable is created once per category and reused for every render.
        this.icon = gui.createDrawableItemLike(machine);
    }

    @Override
    public RecipeType<RecipeHolder<MachineRecipe>> getRecipeType() {
        return typeOf(kind);
    }

    @Override
    public Component getTitle() {
        return Component.translatable("nexus_systems.jei." + kind.id);
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 120;
    }

    @Override
    public int getHeight() {
        return 48;
    }

    @Override
    public void setRecipe(
            IRecipeLayoutBuilder builder, RecipeHolder<MachineRecipe> holder, IFocusGroup focuses) {
        List<MachineRecipe.Input> inputs = holder.value().inputs();
        // A single input sits at y 10, level with the output slot. Several inputs start at 1 and
        // step 18 pixels, for example 1 and 19 for two inputs.
        int top = inputs.size() == 1 ? 10 : 1;
        for (int i = 0; i < inputs.size(); i++) {
            MachineRecipe.Input input = inputs.get(i);
            // Each alternative stack is copied with the recipe's count so the slot shows the
            // amount required, not one item.
            List<ItemStack> stacks = Recipes.stacks(input.ingredient()).stream()
                    .map(stack -> stack.copyWithCount(input.count()))
                    .toList();
            builder.addInputSlot(10, top + i * 18).setStandardSlotBackground().addItemStacks(stacks);
        }
        // The result is copied so JEI never holds the recipe's own stack.
        builder.addOutputSlot(76, 10)
                .setOutputSlotBackground()
                .addItemStack(holder.value().result().copy());
    }

    @Override
    public void createRecipeExtras(
            IRecipeExtrasBuilder builder, RecipeHolder<MachineRecipe> holder, IFocusGroup focuses) {
        // The time is in ticks, at 20 per second, so 100 ticks is shown as 5.0.
        int time = holder.value().time();
        builder.addAnimatedRecipeArrowWidget(time).setPosition(40, 10);
        builder.addText(
                        Component.translatable("nexus_systems.jei.time", String.format("%.1f", time / 20.0)),
                        34,
                        10)
                .setPosition(38, 36)
                .setColor(0xFF404040);
        // The energy is the time times 20 FE per tick, so a 100-tick recipe shows 2000 FE.
        builder.addText(Component.literal(time * 20 + " FE"), 48, 10)
                .setPosition(72, 36)
                .setColor(0xFF404040);
    }
}
