// Stand-in for the block entity of Mekanism's item machines (the enrichment and chemical injection chambers): its
// slots, its chemical tank, and on ticks the recipe its input matches; no energy use, upgrades or screen.
package mekanism.common.standin;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalResource;
import mekanism.api.chemical.ChemicalStackTemplate;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.MekanismRecipeTypes;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;
import standin.BlockWithEntity;

/**
 * An input slot that takes only its recipes' inputs, an energy slot (redstone) and an output slot; a machine with a
 * chemical tank also has a slot for items its chemical conversion recipes turn into chemicals. Its sides take items
 * into the slots that accept them and give them out of the output slot.
 */
public class MachineBlockEntity extends TileEntityMekanism {
    private final RecipeType<?> recipes;
    private final BasicInventorySlot input = new BasicInventorySlot(r -> recipe(r.toStack()) != null, 64);
    private final OutputInventorySlot output = new OutputInventorySlot(64);
    @Nullable
    final Tank<ChemicalResource> tank;
    @Nullable
    private final BasicInventorySlot conversion;
    private final List<IInventorySlot> slots = new ArrayList<>();
    /** The item handler on every side. */
    final ResourceHandler<ItemResource> items = new Sides();

    public MachineBlockEntity(BlockPos pos, BlockState state, RecipeType<?> recipes, @Nullable Tank<ChemicalResource> tank) {
        super(BlockWithEntity.typeOf(state), pos, state);
        this.recipes = recipes;
        this.tank = tank;
        this.conversion = tank == null ? null : new BasicInventorySlot(r -> conversion(r.toStack()) != null, 64);
        slots.add(input);
        if (conversion != null) slots.add(conversion);
        slots.add(new EnergyInventorySlot(r -> r.getItem() == Items.REDSTONE));
        slots.add(output);
    }

    @Override
    public List<IInventorySlot> getInventorySlots() {
        return slots;
    }

    private static ItemStack stack(BasicInventorySlot slot) {
        return slot.resource().toStack((int) slot.amountAsLong());
    }

    /** The first recipe of the type and class whose item input takes the stack. */
    @Nullable
    @SuppressWarnings("unchecked")
    private <R> R find(@Nullable RecipeType<?> type, Class<R> kind, Function<R, ItemStackIngredient> input, ItemStack stack) {
        if (type == null || stack.isEmpty() || level == null || !(level.recipeAccess() instanceof RecipeManager manager)) {
            return null;
        }
        for (RecipeHolder<?> holder : manager.recipeMap().byType((RecipeType<MekanismRecipe>) type)) {
            if (kind.isInstance(holder.value()) && input.apply(kind.cast(holder.value()))
                    .getRepresentations(SlotDisplayContext.fromLevel(level)).stream().anyMatch(s -> stack.is(s.getItem()))) {
                return kind.cast(holder.value());
            }
        }
        return null;
    }

    /** The machine's recipe for the stack: item to item, or item and chemical to item. */
    @Nullable
    private Object recipe(ItemStack stack) {
        Object plain = find(recipes, ItemStackToItemStackRecipe.class, ItemStackToItemStackRecipe::getInput, stack);
        return plain != null ? plain : find(recipes, ItemStackChemicalToItemStackRecipe.class,
                ItemStackChemicalToItemStackRecipe::getItemInput, stack);
    }

    @Nullable
    private ItemStackToChemicalRecipe conversion(ItemStack stack) {
        return find(BuiltInRegistries.RECIPE_TYPE.getValue(MekanismRecipeTypes.NAME_CHEMICAL_CONVERSION),
                ItemStackToChemicalRecipe.class, ItemStackToChemicalRecipe::getInput, stack);
    }

    /** One tick: a conversion item into the tank, then one operation of the input's recipe. */
    void tick() {
        try (Transaction tx = Transaction.openRoot()) {
            ItemStackToChemicalRecipe converting = conversion == null ? null : conversion(stack(conversion));
            if (converting != null) {
                ChemicalStackTemplate made = converting.getOutputDefinition().get(0);
                try (Transaction step = Transaction.open(tx)) {
                    if (tank.insert(0, ChemicalResource.of(made.chemical()), (int) made.amount(), step) == made.amount()
                            && conversion.extract(1, step) == 1) {
                        step.commit();
                    }
                }
            }
            // A whole operation finishes on each tick here, whereas Mekanism's machines need many
            // ticks per operation.
            Object recipe = recipe(stack(input));
            if (recipe != null) {
                ItemStackTemplate made = (recipe instanceof ItemStackToItemStackRecipe plain ? plain.getOutputDefinition()
                        : ((ItemStackChemicalToItemStackRecipe) recipe).getOutputDefinition()).get(0);
                try (Transaction step = Transaction.open(tx)) {
                    // The chemical is taken once per operation whatever perTickUsage says, whereas
                    // Mekanism draws it on each tick the operation runs.
                    if ((!(recipe instanceof ItemStackChemicalToItemStackRecipe injecting) || use(injecting.getChemicalInput(), step))
                            && input.extract(1, step) == 1
                            && output.insert(ItemResource.of(made.create()), made.count(), step, AutomationType.INTERNAL) == made.count()) {
                        step.commit();
                    }
                }
            }
            tx.commit();
        }
    }

    /** Takes the chemical an operation uses from the tank; false when it doesn't hold enough of it. */
    private boolean use(ChemicalStackIngredient needed, TransactionContext transaction) {
        ChemicalResource held = tank == null ? ChemicalResource.EMPTY : tank.getResource(0);
        return !held.isEmpty() && needed.testType(new ChemicalStackTemplate(held.holder(), needed.amount()))
                && tank.extract(0, held, (int) needed.amount(), transaction) == needed.amount();
    }

    /** The slots as the sides see them: inserts go where a slot takes them (never the output), extracts come from the output. */
    private final class Sides implements ResourceHandler<ItemResource> {
        @Override public int size() { return slots.size(); }

        @Override public ItemResource getResource(int index) { return slots.get(index).resource(); }

        @Override public long getAmountAsLong(int index) { return slots.get(index).amountAsLong(); }

        @Override public long getCapacityAsLong(int index, ItemResource resource) { return slots.get(index).capacityAsInt(resource); }

        @Override public boolean isValid(int index, ItemResource resource) { return slots.get(index).isValid(resource); }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            try (Transaction tx = Transaction.open(transaction)) {
                // Every face inserts the same way here, whereas Mekanism's machines choose slots
                // per face through their side configuration.
                int in = slots.get(index).insert(resource, amount, tx, AutomationType.EXTERNAL);
                tx.commit();
                return in;
            }
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            return slots.get(index) == output && resource.matches(stack(output)) ? output.extract(amount, transaction) : 0;
        }
    }

    /** The machine's block, which ticks its block entity on the server. */
    public static final class MachineBlock extends BlockWithEntity {
        public MachineBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(MachineBlock::new);
        }

        @Nullable
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return level.isClientSide() ? null : (l, pos, s, be) -> ((MachineBlockEntity) be).tick();
        }
    }
}
