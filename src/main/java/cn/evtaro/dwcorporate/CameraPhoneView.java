/*
 * Live viewfinder of the phone camera (PhotoCameraScreen) and the clean frame grab. beforeUi runs
 * on every camera render after the world is drawn and before the phone is: it copies the world,
 * cropped by PhotoMediaPolicy.captureGeometry, into the viewfinder texture that draw shows, and
 * while a shot is armed it keeps that clean frame and counts it (cleanFrames). capture returns the
 * kept frame, since by the time it runs the render target may already hold the phone.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;

final class CameraPhoneView {
    /** capture is static, so the orientation it crops for is kept here. */
    static volatile boolean landscape;
    /** The last clean frame of an armed shot, already cropped to the photo's size. */
    private static NativeImage clean;
    /** Id of the last saved photo, shown as a thumbnail next to the album key. */
    String lastSaved = "";
    private DynamicTexture viewfinder;
    private ResourceLocation texture;

    void orientation(boolean landscape) { CameraPhoneView.landscape = landscape; }

    /** Frees the viewfinder texture and any kept frame; safe to call twice. */
    void release() {
        if (texture != null) Minecraft.m_91087_().m_91097_().m_118513_(texture);
        texture = null; viewfinder = null;
        keep(null);
    }

    void beforeUi(PhotoCameraScreen screen, GuiGraphics g) {
        lastSaved = PhotoClient.album.isEmpty() ? "" : PhotoClient.album.get(0).getAsJsonObject().get("id").getAsString();
        try (NativeImage world = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
            int[] area = PhotoMediaPolicy.captureGeometry(world.m_84982_(), world.m_85084_(), landscape);
            int height = CameraPhoneGeometry.viewHeight(landscape);
            // A new texture when the orientation changed its height; the pixels are rewritten every frame.
            if (viewfinder == null || viewfinder.m_117991_().m_85084_() != height) {
                release();
                viewfinder = new DynamicTexture(new NativeImage(192, height, false));
                texture = Minecraft.m_91087_().m_91097_().m_118490_("corporate_camera", viewfinder);
            }
            world.m_85034_(area[0], area[1], area[2], area[3], viewfinder.m_117991_());
            viewfinder.m_117985_();
            if (screen.shutter && !screen.processing) {
                keep(crop(world, area));
                screen.cleanFrames++;
            }
        } catch (RuntimeException failure) {
            if (screen.shutter && !screen.processing) screen.status = "取景失败：" + failure.getMessage();
        }
    }

    void draw(GuiGraphics g) {
        int y = CameraPhoneGeometry.viewY(landscape), height = CameraPhoneGeometry.viewHeight(landscape);
        if (texture == null) {
            PhoneUi.text(g, Minecraft.m_91087_().f_91062_, "取景器准备中…", 24, y + height / 2 - 4, 192, PhoneUi.MUTED);
            return;
        }
        g.m_280411_(texture, 24, y, 192, height, 0f, 0f, 192, height, 192, height);
    }

    /** The HUD is cancelled while the camera is open (PhotoClient.cameraHud); beforeUi takes the frame. */
    static void beforeHud(RenderGuiEvent.Pre event) {}

    /** The kept clean frame, or the target's frame cropped the same way; the caller closes it. */
    static NativeImage capture(RenderTarget target) throws IOException {
        NativeImage frame = take();
        if (frame != null) return frame;
        try (NativeImage world = Screenshot.m_92279_(target)) {
            return crop(world, PhotoMediaPolicy.captureGeometry(world.m_84982_(), world.m_85084_(), landscape));
        } catch (IllegalArgumentException small) {
            throw new IOException("画面过小，无法拍摄");
        }
    }

    /** The centred capture area scaled to the preview size (at most 1024×768). */
    private static NativeImage crop(NativeImage world, int[] area) {
        NativeImage photo = new NativeImage(area[4], area[5], false);
        world.m_85034_(area[0], area[1], area[2], area[3], photo);
        return photo;
    }

    private static synchronized void keep(NativeImage frame) {
        if (clean != null) clean.close();
        clean = frame;
    }

    private static synchronized NativeImage take() {
        NativeImage frame = clean;
        clean = null;
        return frame;
    }
}
