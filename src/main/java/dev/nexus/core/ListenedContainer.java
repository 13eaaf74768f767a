/*
 * Wraps a sized item container so that registered callbacks each receive the container after the
 * base change handling has run.
 */
package dev.nexus.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

/** A SimpleContainer that notifies listeners on every {@link #setChanged()}. */
public class ListenedContainer extends SimpleContainer {
    private final List<Consumer<Container>> listeners = new ArrayList<>();

    public ListenedContainer(int size) { super(size); }

    public void addListener(Consumer<Container> listener) { listeners.add(listener); }
    /**
     * Removes only the first equal entry, so a callback added twice stays registered once.
     */
    public void removeListener(Consumer<Container> listener) { listeners.remove(listener); }

    @Override
    public void setChanged() {
        super.setChanged();
        // Callbacks run in the order they were added; adding or removing one inside a callback
        // changes the list mid-loop and throws ConcurrentModificationException.
        for (Consumer<Container> l : listeners) l.accept(this);
    }
}
