// Stand-in for Minecraft's ItemEntity: only what nexus_systems calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    @Override
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }
}
