// Stand-in for Minecraft's GameTestAssertException: the failure a game-test assertion throws.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
