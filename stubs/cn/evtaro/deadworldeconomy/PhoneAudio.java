// Stand-in for the economy mod's PhoneAudio: the key tap; the stand-in plays no sound.
package cn.evtaro.deadworldeconomy;

public final class PhoneAudio {
    public static void tap() {}
}
