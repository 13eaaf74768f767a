package dev.nexus.core.crafting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Recognises furnace-like block entities, including modded ones, and the cooking recipe type they use.
 *
 * <p>The recipe type is read from the block entity's own {@code RecipeType} field when it has one; otherwise
 * it is guessed from the block's registry path.
 */
final class ModdedFurnaces {
    private ModdedFurnaces() {}

    /** Per class, since finding the field is the expensive half and its answer never changes. */
    private static final Map<Class<?>, Optional<Field>> TYPE_FIELD = new ConcurrentHashMap<>();

    /** Per class, a public no-argument {@code boolean isGenerator()} method if the class has one. */
    private static final Map<Class<?>, Optional<Method>> GENERATOR = new ConcurrentHashMap<>();

    /** The cooking recipe type the block entity uses, or null when it is not a furnace. */
    static @Nullable RecipeType<? extends AbstractCookingRecipe> recipeType(@Nullable BlockEntity be) {
        // Only recipe-driven containers count, and never ones that report themselves as generators.
        if (!(be instanceof RecipeCraftingHolder)) return null;
        // A self-reported generator is rejected before any field or name check.
        if (isGenerator(be)) return null;

        // The result is wrapped in Optional because ConcurrentHashMap cannot hold null. This way
        // classes with no such field are cached too.
        Field field = TYPE_FIELD.computeIfAbsent(be.getClass(), ModdedFurnaces::findTypeField).orElse(null);
        if (field != null) {
            try {
                Object value = field.get(be);
                // Values are compared by identity with the three vanilla types. Any other value
                // falls through to the name guess.
                if (value == RecipeType.SMELTING || value == RecipeType.BLASTING || value == RecipeType.SMOKING) {
                    return (RecipeType<? extends AbstractCookingRecipe>) value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Unreadable field: fall back to the block name below.
            }
        }

        // Otherwise guess from the block's registry path. "blast" is checked first, since a blast
        // furnace's name also contains "furnace".
        String name = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath();
        if (name.contains("blast")) return RecipeType.BLASTING;
        if (name.contains("smoker")) return RecipeType.SMOKING;
        // For example, a path such as "copper_smelter" maps to SMELTING.
        if (name.contains("furnace") || name.contains("smelter") || name.contains("kiln")) return RecipeType.SMELTING;
        return null;
    }

    /** The first non-static field of type {@code RecipeType} in the class hierarchy below {@link BlockEntity}. */
    private static Optional<Field> findTypeField(Class<?> type) {
        // The walk stops at BlockEntity, so fields declared there and above are never scanned.
        for (Class<?> c = type; c != null && c != BlockEntity.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields declared exactly as RecipeType are matched. Fields typed as a
                // subclass are skipped.
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != RecipeType.class) continue;
                try {
                    // setAccessible can throw a RuntimeException under module access rules. That
                    // field is then passed over.
                    f.setAccessible(true);
                    return Optional.of(f);
                } catch (RuntimeException ignored) {
                    // Field cannot be opened: keep looking.
                }
            }
        }
        return Optional.empty();
    }

    /** Whether the block entity reports itself as a generator through a public {@code isGenerator()} method. */
    private static boolean isGenerator(BlockEntity be) {
        Method m = GENERATOR.computeIfAbsent(be.getClass(), c -> {
            try {
                Method found = c.getMethod("isGenerator");
                // getMethod finds public methods, inherited ones included. A method with a
                // non-boolean return counts as absent.
                return found.getReturnType() == boolean.class ? Optional.of(found) : Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        if (m == null) return false;
        try {
            // Any failure during the call is treated as not a generator.
            return (boolean) m.invoke(be);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
