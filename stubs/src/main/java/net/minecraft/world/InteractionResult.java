// Stand-in for Minecraft's InteractionResult: only what nexus_systems calls.
package net.minecraft.world;

public interface InteractionResult {
    /**
     * These carry no swing source or item, unlike Minecraft's success results.
     */
    InteractionResult SUCCESS = new Simple("success", true);
    InteractionResult CONSUME = new Simple("consume", true);
    InteractionResult FAIL = new Simple("fail", false);
    InteractionResult PASS = new Simple("pass", false);
    /** From useItemOn: run useWithoutItem next. */
    InteractionResult TRY_WITH_EMPTY_HAND = new Simple("try_with_empty_hand", false);

    default boolean consumesAction() {
        return false;
    }

    record Simple(String name, boolean consumes) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return consumes;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
