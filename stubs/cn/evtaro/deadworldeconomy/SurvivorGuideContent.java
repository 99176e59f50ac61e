// Stand-in for the economy mod's SurvivorGuideContent: a chapter of a guide document.
package cn.evtaro.deadworldeconomy;

public final class SurvivorGuideContent {
    public record Chapter(String title, String body) {}
}
