// Stand-in for Minecraft's Recipe: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** A recipe on the wire: its serializer's id, then the serializer's own stream codec. */
    StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Recipe<?> decode(RegistryFriendlyByteBuf buf) {
            // Minecraft writes the serializer as its numeric registry id; this stub writes the
            // full identifier.
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(ByteBufCodecs.IDENTIFIER.decode(buf));
            return serializer.streamCodec().decode(buf);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, Recipe<?> recipe) {
            RecipeSerializer<Recipe<?>> serializer = (RecipeSerializer<Recipe<?>>) recipe.getSerializer();
            ByteBufCodecs.IDENTIFIER.encode(buf, BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer));
            serializer.streamCodec().encode(buf, recipe);
        }
    };

    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    default boolean isSpecial() {
        return false;
    }

    default boolean showNotification() {
        return true;
    }

    default String group() {
        return "";
    }

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();

    default List<RecipeDisplay> display() {
        return List.of();
    }

    RecipeBookCategory recipeBookCategory();

    record CommonInfo(boolean showNotification) {
    }
}
