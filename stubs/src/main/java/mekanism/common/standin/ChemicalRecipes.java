// Stand-in for Mekanism's chemical machine recipes (injecting, chemical conversion), read from data/mekanism/recipe/.
package mekanism.common.standin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalStackTemplate;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** The two recipe kinds, and a chemical with its amount as both read it: {@code {"chemical": "mekanism:oxygen", "amount": 1}}. */
final class ChemicalRecipes {
    private static final Codec<Holder<Chemical>> CHEMICAL = MekanismAPI.CHEMICAL_REGISTRY.byNameCodec()
            .xmap(MekanismAPI.CHEMICAL_REGISTRY::wrapAsHolder, Holder::value);
    private static final Codec<ChemicalStackTemplate> AMOUNT = RecordCodecBuilder.create(i -> i.group(
            CHEMICAL.fieldOf("chemical").forGetter(ChemicalStackTemplate::chemical),
            Codec.LONG.fieldOf("amount").forGetter(ChemicalStackTemplate::amount)
    ).apply(i, ChemicalStackTemplate::new));

    private ChemicalRecipes() {
    }

    /**
     * An item and a chemical make one stack: {@code {"type": "mekanism:injecting", "item_input": ..., "chemical_input":
     * {...}, "output": {...}, "per_tick_usage": true}}.
     */
    static final class Injecting extends ItemStackChemicalToItemStackRecipe {
        private final Ingredient itemInput;
        private final ChemicalStackTemplate chemicalInput;
        private final ItemStackTemplate output;
        private final boolean perTick;

        private Injecting(RecipeType<?> type, Ingredient itemInput, ChemicalStackTemplate chemicalInput,
                ItemStackTemplate output, boolean perTick) {
            super(type);
            this.itemInput = itemInput;
            this.chemicalInput = chemicalInput;
            this.output = output;
            this.perTick = perTick;
        }

        static RecipeSerializer<Injecting> serializer(Supplier<? extends RecipeType<?>> type) {
            // Only the JSON form is read, since the network codec is null; Mekanism's serializers
            // also sync these recipes to clients.
            return new RecipeSerializer<>(RecordCodecBuilder.mapCodec(i -> i.group(
                    Ingredient.CODEC.fieldOf("item_input").forGetter((Injecting r) -> r.itemInput),
                    AMOUNT.fieldOf("chemical_input").forGetter((Injecting r) -> r.chemicalInput),
                    ItemStackTemplate.CODEC.fieldOf("output").forGetter((Injecting r) -> r.output),
                    Codec.BOOL.fieldOf("per_tick_usage").forGetter((Injecting r) -> r.perTick)
            ).apply(i, (in, chemical, out, perTick) -> new Injecting(type.get(), in, chemical, out, perTick))), null);
        }

        @Override
        public ItemStackIngredient getItemInput() {
            return ItemToItemRecipe.items(itemInput);
        }

        @Override
        public ChemicalStackIngredient getChemicalInput() {
            // Matches one chemical only, where Mekanism's chemical ingredients can also name a tag
            // of chemicals.
            return new ChemicalStackIngredient() {
                @Override
                public long amount() {
                    return chemicalInput.amount();
                }

                @Override
                public boolean testType(ChemicalStackTemplate chemical) {
                    return chemical.chemical().value() == chemicalInput.chemical().value();
                }

                @Override
                public List<ChemicalStack> getRepresentations(SlotDisplayContext context) {
                    return List.of(chemicalInput.create());
                }
            };
        }

        @Override
        public List<ItemStackTemplate> getOutputDefinition() {
            return List.of(output);
        }

        @Override
        public boolean perTickUsage() {
            return perTick;
        }
    }

    /** An item turns into a chemical: {@code {"type": "mekanism:chemical_conversion", "input": ..., "output": {...}}}. */
    static final class Conversion extends ItemStackToChemicalRecipe {
        private final Ingredient input;
        private final ChemicalStackTemplate output;

        private Conversion(RecipeType<?> type, Ingredient input, ChemicalStackTemplate output) {
            super(type);
            this.input = input;
            this.output = output;
        }

        static RecipeSerializer<Conversion> serializer(Supplier<? extends RecipeType<?>> type) {
            return new RecipeSerializer<>(RecordCodecBuilder.mapCodec(i -> i.group(
                    Ingredient.CODEC.fieldOf("input").forGetter((Conversion r) -> r.input),
                    AMOUNT.fieldOf("output").forGetter((Conversion r) -> r.output)
            ).apply(i, (in, out) -> new Conversion(type.get(), in, out))), null);
        }

        @Override
        public ItemStackIngredient getInput() {
            return ItemToItemRecipe.items(input);
        }

        @Override
        public List<ChemicalStackTemplate> getOutputDefinition() {
            return List.of(output);
        }
    }
}
