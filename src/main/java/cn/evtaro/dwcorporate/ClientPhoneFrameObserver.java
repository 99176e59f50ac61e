/*
 * Declares static counters, buffers and timing fields for observing phone frames. Every method
 * shown has an empty body, so no call changes these fields, and stats and report both return null.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;

public final class ClientPhoneFrameObserver {
    static int MAX;
    static long WINDOW;
    static boolean active;
    static boolean phoneVisible;
    static int cursor;
    static int category;
    static int opens;
    static int count;
    static int ambiguous;
    static int ignored;
    static int invalid;
    static long started;
    static long[] duration;
    static long[] observed;
    static byte[] states;
    static String reason;

    private ClientPhoneFrameObserver() {}

    public static void commands(RegisterClientCommandsEvent event) {}

    static void begin(long at, int capacity) {}

    static void finish(String why) {}

    static void selectUi(boolean visible, boolean helper) {}

    static void consume(long[] adjacent, int rawSamples, long window) {}

    public static void frame(TickEvent.RenderTickEvent event) {}

    /**
     * Callers receive null from both methods and must handle it before reading any field.
     */
    static JsonObject stats(int windowSeconds) { return null; }
    static JsonObject report() { return null; }
}
