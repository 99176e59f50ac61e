// Stand-in for Minecraft 1.20.1's Window: a fixed 960x540 GUI with no native handle (0).
package com.mojang.blaze3d.platform;

public class Window {
    public int m_85445_() { return 960; }
    public int m_85446_() { return 540; }
    public long m_85439_() { return 0L; }
}
