// Stand-in for the economy mod's TerminalTheme: the terminal colours (ARGB).
package cn.evtaro.deadworldeconomy;

public final class TerminalTheme {
    public static final int ACCENT = 0xFFE0B050, TEXT = 0xFFE6EDF3, MUTED = 0xFF8B98A5, BORDER = 0xFF2B3C49,
            SCRIM = 0xC0101418, DANGER = 0xFFE5534B;
}
