// Stand-in for the economy mod's PhoneAppExtensions: the phone app registry, badge sources and the hooks other mods fill in.
package cn.evtaro.deadworldeconomy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneAppExtensions {
    /** A phone app: opened with the phone screen it was started from. */
    public record App(String id, String title, String subtitle, int colour, int order, Consumer<Screen> open) {}
    public interface ChatCamera { void open(Screen screen, String recipient, Consumer<String> send); }
    public interface PhotoPreview { void draw(GuiGraphics graphics, String id, int x, int y, int width, int height); }
    /** Marker: a screen that shows the camera image and must stay free of phone chrome. */
    public interface CleanCameraSurface {}

    public static Consumer<Screen> camera, liveCamera, corporateDirectory;
    public static ChatCamera chatCamera;
    public static BiConsumer<Screen, Consumer<String>> photoPicker, chatPhotoPicker, chatStickerPicker;
    public static BiConsumer<Screen, String> photoViewer, chatPhotoViewer;
    public static PhotoPreview photoPreview;

    private static final Map<String, App> APPS = new LinkedHashMap<>();
    private static final Map<String, Predicate<String>> BADGES = new LinkedHashMap<>();
    private static final Map<String, ToIntFunction<String>> BADGE_COLORS = new LinkedHashMap<>();

    public static synchronized void register(String id, String title, String subtitle, int colour, int order, Consumer<Screen> open) {
        APPS.put(id, new App(id, title, subtitle, colour, order, open));
    }

    public static synchronized void registerBadgeSource(String id, Predicate<String> source) { BADGES.put(id, source); }

    public static synchronized void registerBadgeColorSource(String id, ToIntFunction<String> source) { BADGE_COLORS.put(id, source); }

    /** A server-opened workspace may replace this screen: the computer or phone home it was requested from. */
    public static boolean completesTransition(Screen screen) { return screen instanceof ComputerScreen || screen instanceof PhoneScreen; }

    /** Ends a hand-off from the computer: its pending request is answered by the opened workspace. */
    public static void finishTransition() { ComputerScreen.settle(); }

    static synchronized List<App> apps() {
        List<App> list = new ArrayList<>(APPS.values());
        list.sort(Comparator.comparingInt(App::order));
        return list;
    }

    /** Whether any badge source marks this label as unread. */
    static synchronized boolean badge(String label) {
        for (Predicate<String> p : BADGES.values()) if (p.test(label)) return true;
        return false;
    }

    /** First non-zero badge colour for the label, else 0. */
    static synchronized int badgeColor(String label) {
        for (ToIntFunction<String> f : BADGE_COLORS.values()) { int c = f.applyAsInt(label); if (c != 0) return c; }
        return 0;
    }
}
