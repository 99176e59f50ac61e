/*
 * Live viewfinder of the phone camera (PhotoCameraScreen) and the clean frame grab; capture and
 * drawing are J18.
 */
package cn.evtaro.dwcorporate;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;

final class CameraPhoneView {
    /** capture is static, so the orientation it crops for is kept here. */
    static volatile boolean landscape;
    /** Id of the last saved photo, shown as a thumbnail next to the album key. */
    String lastSaved = "";

    void orientation(boolean landscape) { CameraPhoneView.landscape = landscape; }
    /** Holds no resources yet; safe to call twice. */
    void release() {}
    void beforeUi(PhotoCameraScreen screen, GuiGraphics g) { throw new UnsupportedOperationException("J18"); }
    void draw(GuiGraphics g) { throw new UnsupportedOperationException("J18"); }

    /** Runs on every HUD render: nothing to do unless the camera is open. */
    static void beforeHud(RenderGuiEvent.Pre event) {
        if (Minecraft.m_91087_().f_91080_ instanceof PhotoCameraScreen) throw new UnsupportedOperationException("J18");
    }

    static NativeImage capture(RenderTarget target) throws IOException { throw new UnsupportedOperationException("J18"); }
}
