// Stand-in for Minecraft 1.20.1's Resource: one classpath asset.
package net.minecraft.server.packs.resources;

import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) { this.url = url; }
}
