// Stand-in for the economy mod's PhoneSubpageLayout: sub-pages keep the scale and origin they computed.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.gui.screens.Screen;

public final class PhoneSubpageLayout {
    public static float scale(float scale, Screen screen) { return scale; }

    public static float left(float left, Screen screen) { return left; }

    public static float top(float top, Screen screen) { return top; }
}
