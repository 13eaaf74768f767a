// Stand-in for Minecraft's Resource: only what nexus_systems calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * This stub keeps no source pack or metadata, unlike Minecraft's Resource.
 */
public class Resource {
    private final Opener opener;

    public Resource(Opener opener) {
        this.opener = opener;
    }

    public InputStream open() throws IOException {
        return opener.open();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
