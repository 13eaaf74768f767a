// Stand-in for Minecraft's TestEnvironmentDefinition: a batch's setup and teardown around its tests.
package net.minecraft.gametest.framework;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<SavedDataType> {
    SavedDataType setup(ServerLevel level);

    default void teardown(ServerLevel level, SavedDataType saved) {
    }

    MapCodec<? extends TestEnvironmentDefinition<SavedDataType>> codec();
}
