// Stand-in for Minecraft 1.20.1's RenderSystem: blend state calls are no-ops (nothing is drawn).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void disableBlend() {}
}
