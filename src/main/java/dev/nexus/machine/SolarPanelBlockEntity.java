package dev.nexus.machine;

import dev.nexus.core.NbtBridge;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A solar panel. It makes energy from the sky: a full rate in sun, a reduced rate in rain or
 * thunder, and nothing without a view of the sky. It stores what it makes and pushes it to the
 * blocks around it. The advanced panel, chosen by its block, has higher rates, a night rate and
 * a larger buffer.
 */
public final class SolarPanelBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Base rate in full sun. The advanced panel makes four times this, 80 per tick.
     */
    public static final int FE_PER_TICK = 20;
    /**
     * Base rate in rain or thunder. The advanced panel makes four times this, 32 per tick.
     */
    public static final int RAIN_FE_PER_TICK = 8;
    /** The energy buffer. */
    public static final int CAPACITY = 8000;
    /** The most a panel pushes to its neighbours each tick. */
    public static final int PUSH_PER_TICK = 500;

    /** The advanced panel's rates and buffer. */
    public static final int ADVANCED_FE_PER_TICK = FE_PER_TICK * 4;
    public static final int ADVANCED_RAIN_FE_PER_TICK = RAIN_FE_PER_TICK * 4;
    /** Night rate of the advanced panel; the base panel makes nothing at night. */
    public static final int ADVANCED_NIGHT_FE_PER_TICK = 10;
    public static final int ADVANCED_CAPACITY = CAPACITY * 4;
    public static final int ADVANCED_PUSH_PER_TICK = PUSH_PER_TICK * 4;

    private final boolean advanced;
    private final MachineEnergy energy;

    /** What the sky is giving, re-read once a second rather than every tick. */
    public enum Sun {
        SUN,
        /** Rain or thunder: the weaker rate. */
        RAIN,
        /** Dark: only the advanced panel makes anything. */
        NIGHT,
        /** No sky above it at all: it can never make anything. */
        NO_SKY
    }

    /**
     * Starts as NIGHT, but the first server tick reads the real sky straight away, because looked
     * is still false.
     */
    private Sun sun = Sun.NIGHT;
    private int made;
    private boolean looked;

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.SOLAR_PANEL.get(), pos, state);
        // Only a SolarPanelBlock that reports advanced gives the advanced tier. Any other block
        // gives the base panel.
        this.advanced = state.getBlock() instanceof SolarPanelBlock panel && panel.advanced();
        this.energy =
                advanced
                        ? new MachineEnergy(ADVANCED_CAPACITY, 0, ADVANCED_PUSH_PER_TICK, this::setChanged)
                        : new MachineEnergy(CAPACITY, 0, PUSH_PER_TICK, this::setChanged);
    }

    /** Whether this is the advanced panel, as decided by its block. */
    public boolean advanced() {
        return advanced;
    }

    /** This panel's rate in the current sun. */
    public int rate() {
        return rateFor(sun, advanced);
    }

    public MachineEnergy energy() {
        return energy;
    }

    public Sun sun() {
        return sun;
    }

    public int made() {
        return made;
    }

    /** What the sky is giving the given position, checked two blocks up. */
    public static Sun sunAt(Level level, BlockPos pos) {
        BlockPos above = pos.above(2);
        // The sky check comes before the daylight check. A covered panel, or one in a dimension
        // without skylight, reports NO_SKY both day and night.
        if (!level.dimensionType().hasSkyLight() || !level.canSeeSky(above)) {
            return Sun.NO_SKY;
        }
        if (!level.isBrightOutside()) {
            return Sun.NIGHT;
        }
        // Thunder counts level-wide, so it gives the rain rate even where it is not raining at
        // this spot.
        return level.isRainingAt(above) || level.isThundering() ? Sun.RAIN : Sun.SUN;
    }

    /** The energy per tick a panel of this tier makes in the given sun. */
    public static int rateFor(Sun sun, boolean advanced) {
        return switch (sun) {
            case SUN -> advanced ? ADVANCED_FE_PER_TICK : FE_PER_TICK;
            case RAIN -> advanced ? ADVANCED_RAIN_FE_PER_TICK : RAIN_FE_PER_TICK;
            case NIGHT -> advanced ? ADVANCED_NIGHT_FE_PER_TICK : 0;
            case NO_SKY -> 0;
        };
    }

    public void serverTick() {
        if (level == null) {
            return;
        }
        // On the first tick, make sure the upper part is placed and read the sky at once.
        if (!looked) {
            SolarPanelBlock.placeUpper(level, worldPosition, getBlockState());
        }
        // After the first tick, the sky is read only when game time is a multiple of 20. The rate
        // can therefore lag a weather or daylight change by up to 19 ticks.
        if (!looked || level.getGameTime() % 20 == 0) {
            sun = sunAt(level, worldPosition);
            looked = true;
        }
        made = energy.produce(rate());
        // The push limit is the same per-tick figure given to MachineEnergy as its extract rate
        // for this tier.
        energy.pushAround(level, worldPosition, advanced ? ADVANCED_PUSH_PER_TICK : PUSH_PER_TICK);
    }

    // Five synced values: stored energy, capacity, current rate, sun ordinal and peak rate.
    public final ContainerData data =
            new ContainerData() {
                @Override
                public int get(int index) {
                    return switch (index) {
                        case 0 -> energy.getEnergyStored();
                        case 1 -> energy.getMaxEnergyStored();
                        case 2 -> rate();
                        // The client turns this ordinal back into a Sun. Reordering the enum
                        // changes what the screen shows.
                        case 3 -> sun.ordinal();
                        // The rate this tier makes in full sun.
                        default -> rateFor(Sun.SUN, advanced);
                    };
                }

                @Override
                public void set(int index, int value) {}

                @Override
                public int getCount() {
                    // Must equal the SimpleContainerData size the client menu creates, which is 5.
                    return 5;
                }
            };

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtBridge.registries(this);
        var tag = new CompoundTag();
        super.saveAdditional(output);
        // Only the stored energy is saved. The sun is read again on the first tick after loading.
        tag.putInt("energy", energy.getEnergyStored());
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        input.lookup();
        var tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // A save without the energy key loads as an empty buffer.
        energy.set(tag.getIntOr("energy", 0));
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SolarPanelMenu(id, inv, this);
    }
}
