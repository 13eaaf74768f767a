// Stand-in for Minecraft's MapColor: only the colours nexus_systems names.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
