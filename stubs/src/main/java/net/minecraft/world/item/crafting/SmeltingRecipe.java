// Stand-in for Minecraft's SmeltingRecipe: the furnace's recipes.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStackTemplate;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * No cooking book category is read or written here; the game's smelting codec and stream codec
     * also carry one.
     */
    public static final MapCodec<SmeltingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(SmeltingRecipe::group),
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SmeltingRecipe::input),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SmeltingRecipe::result),
            Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(SmeltingRecipe::experience),
            Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(SmeltingRecipe::cookingTime)
    ).apply(i, SmeltingRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SmeltingRecipe::group,
            Ingredient.CONTENTS_STREAM_CODEC, SmeltingRecipe::input,
            ItemStackTemplate.STREAM_CODEC, SmeltingRecipe::result,
            ByteBufCodecs.FLOAT, SmeltingRecipe::experience,
            ByteBufCodecs.VAR_INT, SmeltingRecipe::cookingTime,
            SmeltingRecipe::new);

    private final String group;

    public SmeltingRecipe(String group, Ingredient input, ItemStackTemplate result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
        this.group = group;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
