// Stand-in for Minecraft's LevelSettings: only what nexus_systems calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
                            boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
