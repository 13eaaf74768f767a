// Stand-in for Mekanism's item-to-item machine recipes (the enrichment chamber's), read from data/mekanism/recipe/.
package mekanism.common.standin;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * One item in, one stack out:
 * {@code {"type": "mekanism:enriching", "input": "minecraft:iron_ore", "output": {"id": "minecraft:raw_iron", "count": 2}}}.
 */
public final class ItemToItemRecipe extends ItemStackToItemStackRecipe {
    private final Ingredient input;
    private final ItemStackTemplate output;

    private ItemToItemRecipe(RecipeType<?> type, Ingredient input, ItemStackTemplate output) {
        super(type);
        this.input = input;
        this.output = output;
    }

    /** Reads the recipes of that type (Mekanism's recipes are not sent to clients here). */
    static RecipeSerializer<ItemToItemRecipe> serializer(Supplier<? extends RecipeType<?>> type) {
        // The input is a plain ingredient, so one item is used per operation; Mekanism's item
        // inputs may ask for more.
        return new RecipeSerializer<>(RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.fieldOf("input").forGetter((ItemToItemRecipe r) -> r.input),
                ItemStackTemplate.CODEC.fieldOf("output").forGetter((ItemToItemRecipe r) -> r.output)
        ).apply(i, (in, out) -> new ItemToItemRecipe(type.get(), in, out))), null);
    }

    @Override
    public ItemStackIngredient getInput() {
        return items(input);
    }

    /** An ingredient as Mekanism shows it: one stack of each item it takes. */
    static ItemStackIngredient items(Ingredient input) {
        return context -> input.items().map(item -> new ItemStack(item)).toList();
    }

    @Override
    public List<ItemStackTemplate> getOutputDefinition() {
        return List.of(output);
    }
}
