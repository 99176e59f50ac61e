// Stand-in for the economy mod's PhoneMotion: the phone canvas placement; the stand-in has no open/close animation.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneMotion {
    /** True when a transition drew this frame instead of the screen: never here. */
    public static boolean tick(Screen screen) { return false; }

    public static float scale(Screen screen) { return PhoneUi.scale(screen); }

    public static float left(Screen screen, float scale) { return (screen.f_96543_ - PhoneUi.WIDTH * scale) / 2; }

    public static float top(Screen screen, float scale) { return (screen.f_96544_ - PhoneUi.HEIGHT * scale) / 2; }

    /** Input is held back only while a transition runs: never here. */
    public static boolean blockInput(Screen screen) { return false; }

    /** Puts the phone away. */
    public static void closeCurrent() { Minecraft.m_91087_().m_91152_(null); }
}
