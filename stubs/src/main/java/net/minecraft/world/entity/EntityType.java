// Stand-in for Minecraft's EntityType: only what nexus_systems calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity.class);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", Player.class);

    private final String name;
    private final Class<T> entityClass;

    private EntityType(String name, Class<T> entityClass) {
        this.name = name;
        this.entityClass = entityClass;
    }

    /** The entity as this type, or null when it is of another type. */
    public T tryCast(Entity entity) {
        return entity.getType() == this ? entityClass.cast(entity) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
