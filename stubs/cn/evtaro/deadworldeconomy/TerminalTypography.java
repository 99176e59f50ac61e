// Stand-in for the economy mod's TerminalTypography: the terminal body line height.
package cn.evtaro.deadworldeconomy;

public final class TerminalTypography {
    public static int bodyLineHeight() { return 13; }
}
