// Stand-in for NeoForge's Resource: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.resource;

/** An immutable kind of thing a handler holds (an item or fluid with its components), without an amount. */
public interface Resource {
    boolean isEmpty();
}
