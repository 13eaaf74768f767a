// Stand-in for brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == '\\' && canRead()) {
                sb.append(peek());
                skip();
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + s + "'");
        }
    }
}
