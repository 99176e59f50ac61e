/*
 * Phone-mode presentation helpers for PhotoScreen. They position the screen through PhoneMotion,
 * block input while PhoneMotion reports it, add an original-image button for saved photos, and
 * build the three bottom navigation keys. Outside phone mode, most calls do nothing or return
 * false.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneMotion;
import cn.evtaro.deadworldeconomy.PhoneUi;

import com.google.gson.JsonElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;

public final class PhotoAlbumPresentation {
    private PhotoAlbumPresentation() {
    }

    /**
     * Recomputes scale and offsets on every call from the screen's current state.
     */
    public static void layout(PhotoScreen screen) {
        if (!screen.isPhone()) {
            return;
        }
        screen.scale = PhoneMotion.scale(screen);
        screen.ox = PhoneMotion.left(screen, screen.scale);
        screen.oy = PhoneMotion.top(screen, screen.scale);
    }

    /**
     * Lays out first so that blockInput sees the current scale and offsets.
     */
    public static boolean inputBlocked(PhotoScreen screen) {
        layout(screen);
        return screen.isPhone() && PhoneMotion.blockInput(screen);
    }

    public static boolean tick(PhotoScreen screen) {
        return screen.isPhone() && PhoneMotion.tick(screen);
    }

    public static void addOriginal(PhotoScreen screen) {
        // The button is shown in phone mode only when the screen is neither read-only nor in local
        // path mode. It is enabled only when the selected id is already in the album.
        if (screen.isPhone() && !screen.readOnly && !screen.localPathMode) {
            screen.button(18, 279, 52, 20, "原图", () -> openOriginal(screen),
                    saved(screen.selected));
        }
    }

    /**
     * True only for a valid id that appears as the "id" string of some object entry in
     * PhotoClient.album. Entries without an id are skipped.
     */
    static boolean saved(String id) {
        if (!PhotoStore.validId(id)) {
            return false;
        }
        for (JsonElement item : PhotoClient.album) {
            if (item.isJsonObject() && item.getAsJsonObject().has("id")
                    && id.equals(item.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks again at click time. It opens a viewer for the selection, and the original is
     * requested for that new viewer rather than for the album screen.
     */
    public static void openOriginal(PhotoScreen screen) {
        if (!saved(screen.selected) || inputBlocked(screen)) {
            return;
        }
        PhotoScreen viewer = PhotoScreen.viewer(screen, screen.selected);
        Minecraft.m_91087_().m_91152_(viewer);
        PhotoMediaClient.requestOriginal(viewer);
    }

    /**
     * Index 0 is back, 1 is home and 2 is close; any other index throws.
     */
    public static Button navigation(PhotoScreen screen, Font font, int index) {
        return switch (index) {
            case 0 -> PhoneUi.key(font, 18, 384, 60, 20, "返回",
                    screen::m_7379_);
            case 1 -> PhoneUi.key(font, 88, 384, 64, 20, "主屏幕",
                    () -> PhoneUi.home(screen));
            case 2 -> PhoneUi.key(font, 162, 384, 60, 20, "关闭",
                    PhoneMotion::closeCurrent);
            default -> throw new IllegalArgumentException("navigation index");
        };
    }
}
