/*
 * Runs a phone-style camera screen with three stages: a live view you drag to aim, a shutter that
 * waits for clean frames, and a local preview that can be uploaded to the private album or sent to
 * recipient after a second tap. The constructor records the f_92062_ option and the camera type,
 * then forces f_92062_ true; restore puts both back once, guarded by closed, and the exit paths
 * m_7379_ and m_7861_ both go through it. PhotoCaptureProgress.advance runs on every render and
 * calls renderedFrame, PhotoClient answers with captureReady or captureFailed, and upload results
 * arrive in response. Input coordinates are mapped through astraLeft, astraTop and astraScale so
 * that clicks and drawing share one scaled layout.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneAppExtensions;
import cn.evtaro.deadworldeconomy.PhoneMotion;
import cn.evtaro.deadworldeconomy.PhoneUi;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PhotoCameraScreen extends Screen implements PhoneUi.App, PhoneAppExtensions.CleanCameraSurface {
    /**
     * send is null when there is nobody to send to; in that case m_7856_ shows an album button
     * instead of the send button, and key styles "保留" as primary.
     */
    final Screen parent; final String recipient; final Consumer<String> send;
    final boolean previousHud; final CameraType previousCamera;
    /**
     * photoId stays empty until captureReady sets it, and retake clears it again, so discardLocal
     * and response only match the current capture.
     */
    String photoId = ""; String status = "拖动取景区域调整方向；照片只在确认后保存或发送";
    /**
     * An empty photo means live view; preview() tests its length, and most handlers refuse to act
     * while it is non-empty.
     */
    byte[] photo = new byte[0]; boolean saved, saving, sendAfterSave, sendConfirmed, dragging;
    /**
     * closed is read by PhotoCaptureProgress; it flips once in restore, and after that any later
     * restore call only releases the camera view.
     */
    boolean processing; volatile boolean closed;
    /**
     * uploadStarted holds a currentTimeMillis stamp that m_86600_ compares against for the 15 s
     * save timeout.
     */
    int cleanFrames; boolean shutter; long uploadStarted;
    CameraPhoneView astraCamera; private float astraScale, astraLeft, astraTop;
    boolean astraLandscape;

    PhotoCameraScreen(Screen parent, String recipient, Consumer<String> send) {
        super(Component.m_237113_("拍照"));
        this.parent = parent; this.recipient = recipient; this.send = send;
        Minecraft minecraft = Minecraft.m_91087_();
        // Both options are captured before anything is changed, so restore can put back exactly
        // what the player had.
        previousHud = minecraft.f_91066_.f_92062_;
        previousCamera = minecraft.f_91066_.m_92176_();
        minecraft.f_91066_.f_92062_ = true;
    }

    static void open(Screen screen, String recipient, Consumer<String> send) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Opens only when both f_91073_ and f_91074_ are non-null; otherwise the call does
        // nothing.
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            minecraft.m_91152_(new PhotoCameraScreen(screen, recipient, send));
        }
    }

    @Override
    public Screen phoneRoot() {
        return PhoneUi.root(parent);
    }

    boolean preview() { return photo.length > 0; }
    private void key(int x, int y, int w, String label, Runnable action, boolean active) {
        // Primary styling goes to the shutter and the final send, and to "保留" only when there is
        // nowhere to send.
        Button button = label.equals("拍摄") || label.equals("确认发送") || send == null && label.equals("保留")
                ? PhoneUi.primaryKey(f_96547_, x, y, w, 28, label, action)
                : PhoneUi.surfaceKey(f_96547_, x, y, w, 28, label, action);
        button.f_93623_ = active; m_142416_(button);
    }

    boolean selfie() {
        return Minecraft.m_91087_().f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
    }

    private void switchLens() {
        selectLens(!selfie());
    }

    void selectLens(boolean front) {
        // Lens changes are refused while a shot is armed or a preview is shown, so the captured
        // image always matches the lens named in the frame subtitle.
        if (shutter || preview()) return;
        Minecraft.m_91087_().f_91066_.m_92157_(front
                ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        dragging = false;
        // The status text calls selfie() after the switch, so it reports the camera type actually
        // in effect.
        status = selfie()
                ? "自拍取景 · 拖动调整方向，按快门后预览"
                : "后摄取景 · 拖动调整方向，按快门后预览";
        m_232761_();
    }

    private void retake() {
        if (saving) return;
        // An unsaved capture exists only locally, so it is discarded here; a saved one stays in
        // the album.
        if (!saved) PhotoClient.discardLocal(photoId);
        photoId = ""; photo = new byte[0]; saved = false; sendConfirmed = false;
        sendAfterSave = false;
        status = "实时取景 · 按下快门后再预览";
        m_232761_();
    }

    private void save(boolean sendAfterSave) {
        // Presses made during an upload, or with no capture present, are ignored.
        if (saving || photo.length == 0) return;
        this.sendAfterSave = sendAfterSave;
        // A photo that is already saved is not uploaded again; only a pending send is completed.
        if (saved) { if (sendAfterSave) sendSaved(); return; }
        saving = true; uploadStarted = System.currentTimeMillis();
        status = "正在保存到私人相册…";
        PhotoClient.uploadPhoto(photoId, photo);
        m_232761_();
    }

    private void sendSaved() {
        // Sending needs both a completed save and the confirming second tap. m_7379_ runs before
        // send.accept, so the screen is restored and replaced by parent first.
        if (send == null || !saved || !sendConfirmed) return;
        sendAfterSave = false; m_7379_(); send.accept(photoId);
    }

    void response(PhotoPackets.Reply reply) {
        // Replies for a different photo are dropped, as are replies that arrive after saving was
        // cleared by a timeout or an error.
        if (!reply.id().equals(photoId) || !saving) return;
        if (reply.kind().equals("saved")) {
            saved = true; saving = false; status = "已保留到私人相册，尚未公开";
            // When a send is pending, the screen closes through sendSaved instead of refreshing.
            if (sendAfterSave) sendSaved(); else m_232761_();
        } else if (reply.kind().equals("error")) {
            saving = false; sendAfterSave = false;
            status = reply.status() + "；预览仍保留，可重试";
            m_232761_();
        }
    }

    void renderedFrame() {
        // Capture starts only when a shutter is armed, no capture is in flight, and at least two
        // clean frames have passed; processing stops a second captureFrame while the first is
        // still running.
        if (!shutter || processing || cleanFrames < 2) return;
        try {
            processing = true; PhotoClient.captureFrame(this);
            status = "正在处理本地预览… 可返回取消，不会自动上传"; m_232761_();
        } catch (Exception e) { captureFailed(e.getMessage()); }
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() {
        // Checked on every tick: if no reply has come 15 000 ms after the upload started, saving
        // is released so the buttons work again, and response then ignores any late reply.
        if (saving && System.currentTimeMillis() - uploadStarted > 15_000L) {
            saving = false; sendAfterSave = false;
            status = "保存回执超时，原预览保留；重试不会重复保存";
            m_232761_();
        }
    }
    @Override public void m_7379_() {
        // Closing is refused during an upload so the reply still has a screen to land on.
        if (saving) return;
        restore();
        // An unsaved capture is discarded; a saved one is preselected when the parent is a
        // PhotoScreen.
        if (!saved) PhotoClient.discardLocal(photoId); else if (parent instanceof PhotoScreen screen) screen.selected = photoId;
        Minecraft.m_91087_().m_91152_(parent);
    }
    /**
     * When m_7379_ has already run, the closed flag reduces this restore call to releasing the
     * camera view.
     */
    @Override public void m_7861_() { restore(); super.m_7861_(); }
    private void saveDraft() { save(false); }

    private void captureShutter() {
        if (shutter) return; shutter = true; cleanFrames = 0; dragging = false;
    }

    private void astraLayout() {
        // Recomputed on every render and input event, so the layout follows changes in window
        // size.
        astraScale = PhoneMotion.scale(this);
        astraLeft = PhoneMotion.left(this, astraScale);
        astraTop = PhoneMotion.top(this, astraScale);
        // The view is created lazily, and creating it forces first-person, so a fresh screen
        // always starts on the rear lens.
        if (astraCamera == null) {
            astraCamera = new CameraPhoneView();
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    private void astraButton(int x, int y, int w, int h, String label, Runnable action, boolean active) {
        Button button = PhoneUi.surfaceKey(f_96547_, x, y, w, h, label, action);
        button.f_93623_ = active; m_142416_(button);
    }

    private void astraAlbum() {
        if (saving || processing || shutter) return;
        m_7379_();
        // m_7379_ has already switched to parent; when that parent is a PhotoScreen, nothing more
        // is opened.
        if (parent instanceof PhotoScreen) return;
        PhotoScreen screen = send == null ? new PhotoScreen(parent, null) : PhotoScreen.chatPicker(parent, send);
        // The photo is preselected only if it actually reached the album.
        if (saved && !photoId.isEmpty()) screen.selected = photoId;
        Minecraft.m_91087_().m_91152_(screen);
    }

    private void astraClose() {
        if (saving) return;
        m_7379_();
        // m_7379_ first restores the options and discards any draft; PhoneMotion then closes the
        // phone.
        PhoneMotion.closeCurrent();
    }

    private void astraHome() {
        if (!saving) {
            m_7379_();
            PhoneUi.home(parent);
        }
    }

    private void astraSave() {
        save(false);
    }

    void astraRelease() {
        if (astraCamera != null) {
            astraCamera.release();
            astraCamera = null;
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends a drag, even one that began outside the view. Coordinates are mapped
        // into the scaled layout before they reach the widgets, and the event is always consumed.
        dragging = false;
        astraLayout();
        super.m_6348_(CameraPhoneGeometry.logical(mouseX, astraLeft, astraScale),
                CameraPhoneGeometry.logical(mouseY, astraTop, astraScale), button);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        if (PhoneMotion.blockInput(this)) {
            return true;
        }
        if (!dragging || preview() || shutter || processing || Minecraft.m_91087_().f_91074_ == null) {
            return true;
        }
        // Drag deltas are divided by astraScale, so at scale 2 a 10-pixel drag turns the player by
        // 5, matching the drag's size in the phone layout.
        Minecraft.m_91087_().f_91074_.m_19884_(dragX / astraScale, dragY / astraScale);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is handled before the animation gate, so it can close the screen during a
        // transition; it is still refused while saving.
        if (keyCode == 256) {
            if (!saving) m_7379_();
            return true;
        }
        if (PhoneMotion.blockInput(this)) {
            return true;
        }
        // Key code 32 acts as the shutter only in live view.
        if (keyCode == 32 && !preview()) {
            astraShoot();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void astraOrientation() {
        // Orientation is locked once a shot is armed or taken, so the preview and the capture
        // share one aspect.
        if (shutter || processing || saving || preview() || PhoneMotion.blockInput(this)) {
            return;
        }
        astraLandscape = !astraLandscape;
        dragging = false;
        if (astraCamera != null) {
            // CameraPhoneGeometry reads astraLandscape for the view rectangle on the next render,
            // while the camera view is told directly.
            astraCamera.orientation(astraLandscape);
        }
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        astraLayout();
        // The navigation buttons are built in both modes; the remaining buttons depend on
        // preview().
        m_142416_(PhoneUi.key(f_96547_, 18, 384, 54, 20, "返回", this::m_7379_));
        m_142416_(PhoneUi.key(f_96547_, 169, 384, 54, 20, "关闭", this::astraClose));
        m_142416_(PhoneUi.key(f_96547_, 87, 384, 66, 20, "主屏幕", this::astraHome));
        if (!preview()) {
            astraButton(76, 304, 112, 18, astraLandscape ? "横拍 4:3 ▾" : "竖拍 3:4 ▾",
                    this::astraOrientation, !shutter && !processing);
            astraButton(18, 350, 48, 28, "相册", this::astraAlbum, !shutter && !processing);
            astraButton(72, 348, 76, 32, processing ? "处理中" : "拍照", this::astraShoot,
                    !shutter && !processing);
            astraButton(154, 350, 68, 28, selfie() ? "后置镜头" : "前置自拍",
                    this::switchLens, !shutter && !processing);
        } else {
            astraButton(24, 350, 88, 25, "重新拍摄", this::retake, !saving);
            astraButton(128, 350, 88, 25, saved ? "已存相册" : "存入相册",
                    this::astraSave, !saving && !saved);
            if (send != null) {
                // Sending takes two taps: the first only sets sendConfirmed and names recipient in
                // status, and the second saves with sendAfterSave so the send follows the save
                // reply.
                astraButton(24, 379, 192, 17, sendConfirmed ? "确认发送" : "发送给对方", () -> {
                    if (!sendConfirmed) {
                        sendConfirmed = true;
                        status = "确认将这张照片发送给 " + recipient + "？再点「确认发送」";
                        m_232761_();
                    } else save(true);
                }, !saving);
            } else {
                astraButton(24, 379, 192, 17, "打开相册", this::astraAlbum, !saving);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        astraLayout();
        if (PhoneMotion.blockInput(this)) {
            return true;
        }
        double logicalX = CameraPhoneGeometry.logical(mouseX, astraLeft, astraScale);
        double logicalY = CameraPhoneGeometry.logical(mouseY, astraTop, astraScale);
        // Widgets get the first chance at a click, in logical coordinates; only an unclaimed left
        // click inside the view rectangle starts aiming.
        if (super.m_6375_(logicalX, logicalY, button)) {
            return true;
        }
        if (!preview() && !shutter && !processing && button == 0
                && CameraPhoneGeometry.view(logicalX, logicalY, astraLandscape)) {
            dragging = true;
        }
        return true;
    }

    void captureReady(PhotoClient.Capture capture) {
        // Drops any pending timeout entry before the screen leaves the shutter state.
        PhotoCaptureProgress.clear(this);
        photoId = capture.id();
        photo = capture.bytes();
        saved = false; sendConfirmed = false;
        status = "本地预览 · 未上传。保留、重拍或取消";
        // Clearing processing and shutter re-enables the live controls once the buttons are
        // rebuilt.
        processing = false; shutter = false; cleanFrames = 0;
        m_232761_();
    }

    void captureFailed(String message) {
        PhotoCaptureProgress.clear(this);
        status = "拍摄失败，请重试：" + message;
        processing = false; shutter = false; cleanFrames = 0;
        m_232761_();
    }

    private void astraShoot() {
        PhotoCaptureProgress.shoot(this);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        astraLayout();
        // Advances the shutter wait once per rendered frame; this may call renderedFrame or
        // captureFailed before anything is drawn.
        PhotoCaptureProgress.advance(this);
        if (!closed) {
            // beforeUi runs before the pose transform is pushed, outside the phone's scaled
            // layout.
            astraCamera.beforeUi(this, graphics);
        }
        // Everything drawn inside is offset by astraLeft and astraTop and scaled by astraScale,
        // the same values CameraPhoneGeometry.logical receives for input; the finally block pops
        // the pose even if drawing throws.
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(astraLeft, astraTop, 0);
            graphics.m_280168_().m_85841_(astraScale, astraScale, 1);
            PhoneUi.frame(graphics, f_96547_, preview() ? "照片预览" : "相机",
                    selfie() ? "前置自拍 · 显示与保存均不镜像"
                            : astraLandscape ? "后置镜头 · 4:3 横拍" : "后置镜头 · 3:4 竖拍");
            graphics.m_280509_(23, 69, 217, 327, 0xFF10171D);
            int viewY = CameraPhoneGeometry.viewY(astraLandscape);
            int viewHeight = CameraPhoneGeometry.viewHeight(astraLandscape);
            if (preview()) {
                PhotoClient.preview(graphics, photoId, 24, viewY, 192, viewHeight);
            } else {
                astraCamera.draw(graphics);
            }
            // A thumbnail of astraCamera.lastSaved sits next to the album button whenever it is
            // non-empty.
            if (!preview() && !astraCamera.lastSaved.isEmpty()) {
                PhotoClient.preview(graphics, astraCamera.lastSaved, 26, 298, 21, 28);
            }
            // While processing or saving is set, its message replaces status.
            PhoneUi.text(graphics, f_96547_, processing ? "正在生成照片…"
                    : saving ? "正在存入相册…" : status, 24, 332, 192, PhoneUi.MUTED);
            if (!preview()) {
                PhoneUi.text(graphics, f_96547_, "仅确认保存后进入相册", 24, 384, 192,
                        PhoneUi.MUTED);
            }
            // Widgets render with the mouse mapped into logical coordinates, so hover matches the
            // scaled buttons.
            super.m_88315_(graphics, (int) CameraPhoneGeometry.logical(mouseX, astraLeft, astraScale),
                    (int) CameraPhoneGeometry.logical(mouseY, astraTop, astraScale), partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    void restore() {
        // Pending shutter and capture work are cancelled on every call, before the closed check.
        PhotoCaptureProgress.clear(this);
        PhotoMediaClient.cancelCapture(this);
        // A repeat call only releases the camera view, so the options saved in the constructor are
        // restored exactly once.
        if (closed) { astraRelease(); return; }
        closed = true;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92062_ = previousHud;
        minecraft.f_91066_.m_92157_(previousCamera);
        dragging = false; shutter = false; astraRelease();
    }
}
