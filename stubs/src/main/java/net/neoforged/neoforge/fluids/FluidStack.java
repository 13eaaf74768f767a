// Stand-in for NeoForge's FluidStack: only what nexus_systems calls.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/** A fluid, an amount in mB and the data components set on it. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Void) null);

    /**
     * Any fluid and any int amount are read, including the empty fluid, zero and negatives,
     * whereas NeoForge's codec rejects an empty fluid or a non-positive amount.
     */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(FluidStack::getComponentsPatch)
    ).apply(i, (fluid, amount, patch) -> {
        FluidStack stack = new FluidStack(fluid, amount);
        stack.applyComponents(patch);
        return stack;
    }));

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            int amount = ByteBufCodecs.VAR_INT.decode(buf);
            if (amount <= 0) return EMPTY;
            Fluid fluid = BuiltInRegistries.FLUID.getValue(ByteBufCodecs.IDENTIFIER.decode(buf));
            FluidStack stack = new FluidStack(fluid, amount);
            stack.applyComponents(DataComponentPatch.STREAM_CODEC.decode(buf));
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) {
                ByteBufCodecs.VAR_INT.encode(buf, 0);
                return;
            }
            ByteBufCodecs.VAR_INT.encode(buf, stack.amount);
            ByteBufCodecs.IDENTIFIER.encode(buf, BuiltInRegistries.FLUID.getKey(stack.fluid));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            FluidStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private FluidStack(Void empty) {
        this.fluid = null;
    }

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) {
        this(fluid.value(), amount);
        applyComponents(patch);
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        return getFluid().builtInRegistryHolder();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void grow(int amount) {
        this.amount += amount;
    }

    public void shrink(int amount) {
        this.amount -= amount;
    }

    public FluidStack copy() {
        return copyWithAmount(amount);
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack out = new FluidStack(fluid, amount);
        out.components.putAll(components);
        return out;
    }

    public boolean is(Fluid fluid) {
        return getFluid() == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluidHolder().is(tag);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get());
            else components.remove(e.getKey());
        }
    }

    /**
     * Builds the key as "fluid." plus the registry id's namespace and path, whereas NeoForge takes
     * the name from the fluid's FluidType description, which can use another key.
     */
    public Component getHoverName() {
        Identifier id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("fluid." + id.getNamespace() + "." + id.getPath());
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (a.getFluid() != b.getFluid()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    public static int hashFluidAndComponents(@Nullable FluidStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getFluid().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
