// Stand-in for Jade's IServerDataProvider: only what nexus_systems overrides.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

public interface IServerDataProvider<T> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
