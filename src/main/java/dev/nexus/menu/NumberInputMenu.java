package dev.nexus.menu;

/**
 * A menu that takes a number entered on its screen.
 */
public interface NumberInputMenu {

    /**
     * Sets a field to the value the screen computed.
     *
     * @param field which field the number belongs to
     * @param value the new value
     */
    void setNumber(int field, long value);
}
