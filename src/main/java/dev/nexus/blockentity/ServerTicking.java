/*
 * Single-method contract for block entities that do recurring server-side work on each tick.
 */
package dev.nexus.blockentity;

public interface ServerTicking {

    void serverTick();
}
