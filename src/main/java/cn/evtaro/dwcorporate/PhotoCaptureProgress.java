/*
 * Tracks shutter presses that are waiting for a clean frame, one per camera screen, and resolves
 * them on the render loop. shoot arms the screen and stamps a start time. advance either hands off
 * to renderedFrame after two clean frames or fails after two seconds. clear drops the entry on any
 * exit.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneMotion;

import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhotoCaptureProgress {
    private static final Logger LOG = LoggerFactory.getLogger("dw-photo-capture");
    /**
     * Weak keys let a discarded screen fall out of the map without an explicit clear; each value
     * is a System.nanoTime start stamp.
     */
    private static final Map<PhotoCameraScreen, Long> WAITING = new WeakHashMap<>();

    private PhotoCaptureProgress() {
    }

    public static void shoot(PhotoCameraScreen screen) {
        // Ignored when the screen is closed, already armed, busy, or showing a preview.
        if (screen.closed || screen.shutter || screen.processing || screen.preview()) {
            return;
        }
        if (PhoneMotion.blockInput(screen)) {
            LOG.info("shutter ignored: phone animation input gate");
            return;
        }
        screen.shutter = true;
        screen.cleanFrames = 0;
        screen.dragging = false;
        screen.status = "正在取得干净画面… 可返回取消";
        WAITING.put(screen, System.nanoTime());
        LOG.info("shutter requested: front={}, landscape={}",
                screen.selfie(), screen.astraLandscape);
    }

    public static void advance(PhotoCameraScreen screen) {
        // Any state other than an armed, idle live view removes the entry.
        if (screen.closed || screen.preview() || screen.processing || !screen.shutter) {
            WAITING.remove(screen);
            return;
        }
        Long started = WAITING.get(screen);
        // A screen whose shutter was armed without shoot has no entry and is left alone.
        if (started == null) {
            return;
        }
        if (screen.cleanFrames >= 2) {
            WAITING.remove(screen);
            LOG.info("shutter clean frame ready: frames={}", screen.cleanFrames);
            screen.renderedFrame();
            return;
        }
        // 2_000_000_000 ns is two seconds; a screen still short of two clean frames by then fails
        // and is reset.
        if (System.nanoTime() - started >= 2_000_000_000L) {
            WAITING.remove(screen);
            LOG.warn("shutter frame timeout: frames={}", screen.cleanFrames);
            screen.captureFailed("未取得干净画面，请稍后重试；没有保存或上传");
        }
    }

    public static void clear(PhotoCameraScreen screen) {
        WAITING.remove(screen);
    }
}
