// Stand-in for Minecraft's BlockStateProperties: only what nexus_systems and the host's vanilla blocks use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            EnumProperty.create("facing", Direction.class, d -> d.getAxis().isHorizontal());
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final IntegerProperty LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3);

    private BlockStateProperties() {
    }
}
