/*
 * Runs one photo screen in several modes, chosen by the static factories that set flags after
 * construction: an editable album for capturing, importing, saving and stepping through saved
 * photos; a read-only viewer for one id, which can also step through report attachments; and
 * pickers that return the chosen id through a consumer. build lays out controls and draw renders
 * text and the photo. Both check localPathMode first, then phone versus wide layout, then
 * readOnly. The album, draft id and status live in static PhotoClient state. The viewer's zoom and
 * pan are changed by the mouse handlers and passed to PhotoClient.preview.
 */
package cn.evtaro.dwcorporate;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class PhotoScreen extends PanelScreen {
    /**
     * Receives the chosen id. It is null in every viewer, and build adds the choose button only
     * when it is non-null, so choose never runs with a null consumer.
     */
    final Consumer<String> select;
    /**
     * Id of the photo on show; blank means none, and every fetch and photo draw is skipped while
     * it is blank.
     */
    String selected = "";
    /**
     * Position within either the album or taskAttachments, shared by cycle and reportCycle and
     * kept in range by floorMod.
     */
    int index;
    /**
     * Makes build request the album list once per screen, although build runs again on every
     * m_232761_ call.
     */
    boolean listed;
    boolean readOnly;
    boolean community;
    boolean chat;
    boolean localPathMode;
    /**
     * Kept within 1 to 4 by setZoom; panX and panY are logical-unit offsets and go back to zero
     * whenever zoom changes.
     */
    float zoom = 1F;
    float panX;
    float panY;
    boolean draggingPhoto;
    /**
     * Rectangle of the last read-only photo draw, used by overPhoto for hit tests and by dragging
     * to bound the pan; it is zero until the first draw, so nothing can be hit before then.
     */
    int photoX;
    int photoY;
    int photoW;
    int photoH;
    /**
     * Non-empty only through the taskAttachments factory, which switches the viewer to report
     * navigation and a shorter photo area.
     */
    List<Attachment> taskAttachments = List.of();

    /**
     * Starts on the current draft id, so a freshly captured, unsaved draft is shown right away.
     */
    PhotoScreen(Screen parent, Consumer<String> select) {
        super("私人相册 / 游戏相机", 540, 520, parent, true);
        this.select = select;
        selected = PhotoClient.draftId;
    }

    /**
     * Fetches at once so the image request is already made before the first draw.
     */
    static PhotoScreen viewer(Screen parent, String id) {
        PhotoScreen screen = new PhotoScreen(parent, null);
        screen.readOnly = true;
        screen.selected = id;
        PhotoClient.fetch(id);
        return screen;
    }

    static PhotoScreen picker(Screen parent, Consumer<String> select) {
        PhotoScreen screen = new PhotoScreen(parent, select);
        screen.community = true;
        return screen;
    }

    static PhotoScreen chatPicker(Screen parent, Consumer<String> select) {
        PhotoScreen screen = new PhotoScreen(parent, select);
        screen.chat = true;
        return screen;
    }

    static PhotoScreen sharedViewer(Screen parent, String id) {
        PhotoScreen screen = viewer(parent, id);
        screen.community = true;
        return screen;
    }

    static PhotoScreen chatViewer(Screen parent, String id) {
        PhotoScreen screen = viewer(parent, id);
        screen.chat = true;
        return screen;
    }

    /**
     * An empty list would break get(0) here and the modulo in reportCycle, so it is refused up
     * front; copyOf keeps later changes by the caller out of the viewer.
     */
    static PhotoScreen taskAttachments(Screen parent, List<Attachment> attachments) {
        if (attachments.isEmpty()) throw new IllegalArgumentException("没有报告照片");
        PhotoScreen screen = viewer(parent, attachments.get(0).id());
        screen.taskAttachments = List.copyOf(attachments);
        return screen;
    }

    /**
     * floorMod wraps both ways: with 3 attachments, index 0 and delta -1 give floorMod(-1, 3) = 2.
     * Zoom and pan are reset because the old offsets belonged to the previous image.
     */
    private void reportCycle(int delta) {
        index = Math.floorMod(index + delta, taskAttachments.size());
        selected = taskAttachments.get(index).id();
        zoom = 1F;
        panX = panY = 0F;
        PhotoClient.fetch(selected);
        m_232761_();
    }

    /**
     * One-based for display: index 0 of 3 by author Li reads "1 / 3 · Li".
     */
    private String reportCaption() {
        return (index + 1) + " / " + taskAttachments.size()
                + " · " + taskAttachments.get(index).author();
    }

    /**
     * Only ids found in the saved album may be handed back, so an unsaved draft is refused with a
     * status message and the screen stays open.
     */
    private void choose() {
        boolean owned = false;
        for (var element : PhotoClient.album) {
            owned |= element.getAsJsonObject().get("id").getAsString().equals(selected);
        }
        if (!owned) {
            PhotoClient.status = "请先将照片保存到私人相册";
            return;
        }
        select.accept(selected);
        m_7379_();
    }

    void selectDraft() {
        selected = PhotoClient.draftId;
    }

    /**
     * Viewers ignore album replies. After a "saved" reply the new id becomes selected; if nothing
     * is selected, the first album entry is used instead. m_232761_ runs only when f_96541_ is
     * set.
     */
    void albumUpdated(PhotoPackets.Reply reply) {
        if (readOnly) return;
        if (reply.kind().equals("saved")) selected = reply.id();
        if (selected.isBlank() && PhotoClient.album.size() > 0) {
            selected = PhotoClient.album.get(0).getAsJsonObject().get("id").getAsString();
        }
        if (!selected.isBlank()) PhotoClient.fetch(selected);
        if (f_96541_ != null) m_232761_();
    }

    /**
     * Leaves room below the photo for the controls, with 52 more units reserved for attachment
     * navigation: at logicalHeight 400 this gives 210, or 158 with attachments, and never less
     * than 80.
     */
    private int viewerHeight() {
        return Math.max(80, logicalHeight - (taskAttachments.isEmpty() ? 190 : 242));
    }

    /**
     * Clamps and then resets the pan and ends any drag, for example 3.5 × 1.4 = 4.9 becomes 4.
     */
    private void setZoom(float next) {
        zoom = Math.max(1F, Math.min(4F, next));
        panX = panY = 0F;
        draggingPhoto = false;
        m_232761_();
    }

    /**
     * The editable album uses the parent's drawing. The viewer records the rectangle and passes it
     * to m_280588_ in screen units, built from ox, oy, sidebarWidth and scale. Start edges are
     * floored and end edges ceiled, so partial pixels are included. The finally block makes the
     * matching m_280618_ call run even if preview throws.
     */
    @Override
    void photo(GuiGraphics graphics, String id, int x, int y, int width, int height) {
        if (!readOnly) {
            super.photo(graphics, id, x, y, width, height);
            return;
        }
        photoX = x;
        photoY = y;
        photoW = width;
        photoH = height;
        graphics.m_280588_((int) Math.floor(ox + (sidebarWidth + x) * scale),
                (int) Math.floor(oy + y * scale),
                (int) Math.ceil(ox + (sidebarWidth + x + width) * scale),
                (int) Math.ceil(oy + (y + height) * scale));
        try {
            PhotoClient.preview(graphics, id, x, y, width, height, zoom, panX, panY);
        } finally {
            graphics.m_280618_();
        }
    }

    /**
     * Always false outside read-only mode, so zoom by scroll and dragging only work in viewers;
     * the right and bottom edges are excluded.
     */
    private boolean overPhoto(double x, double y) {
        return readOnly && mx(x) >= photoX && mx(x) < photoX + photoW
                && my(y) >= photoY && my(y) < photoY + photoH;
    }

    /**
     * Steps through saved album entries; the draft is not part of this cycle.
     */
    private void cycle(int delta) {
        if (PhotoClient.album.isEmpty()) {
            PhotoClient.status = "相册还没有已保存的照片";
            return;
        }
        index = Math.floorMod(index + delta, PhotoClient.album.size());
        selected = PhotoClient.album.get(index).getAsJsonObject().get("id").getAsString();
        PhotoClient.fetch(selected);
    }

    /**
     * Lets PhotoMediaClient react first, then calls m_232761_ only when f_96541_ is set, as
     * albumUpdated does.
     */
    void refreshPhoto() {
        PhotoMediaClient.changed(this);
        if (f_96541_ != null) m_232761_();
    }

    /**
     * Divides the width into five equal slots with four 6-unit gaps, for example 204 gives (204 -
     * 24) / 5 = 36. Four slots are filled here, and addOriginalButton receives the full row
     * geometry. The 1.001 and 3.999 limits disable a zoom button even when float rounding after
     * repeated 1.4 steps leaves zoom a hair off a bound.
     */
    private void viewerControls(int x, int y, int width, int height) {
        int buttonWidth = (width - 24) / 5;
        button(x, y, buttonWidth, height, "缩小", () -> setZoom(zoom / 1.4F), zoom > 1.001F);
        button(x + buttonWidth + 6, y, buttonWidth, height, "放大", () -> setZoom(zoom * 1.4F), zoom < 3.999F);
        button(x + (buttonWidth + 6) * 2, y, buttonWidth, height, "适配", () -> setZoom(1F));
        button(x + (buttonWidth + 6) * 3, y, buttonWidth, height, "重试",
                () -> PhotoClient.retry(selected), !selected.isBlank());
        PhotoMediaClient.addOriginalButton(this, x, y, width, height);
    }

    /**
     * Lets PhotoMediaClient close its viewer state before the parent's handling runs.
     */
    @Override
    public void m_7861_() {
        PhotoMediaClient.closeViewer(this);
        super.m_7861_();
    }

    /**
     * layout runs first so isPhone, logicalWidth and logicalHeight are current for every position
     * below; each branch ends with addOriginal.
     */
    @Override
    void build() {
        PhotoAlbumPresentation.layout(this);
        if (!listed && !readOnly) {
            listed = true;
            PhotoClient.list();
        }
        // The path form replaces the whole album layout; Cancel clears the mode and calls
        // m_232761_ to bring the normal controls back.
        if (localPathMode && !readOnly) {
            if (isPhone()) phoneNav();
            int x = isPhone() ? 18 : 16, width = isPhone() ? 204 : logicalWidth - 32;
            field("localPhotoPath", x, 156, width, "单张 PNG/JPEG 的完整路径", "", 32768, false);
            button(x, 194, width, 26, "读取并预览（不上传）",
                    () -> PhotoClient.importPath(this, value("localPhotoPath")));
            button(x, 231, (width - 8) / 2, 24, "重新选文件", () -> PhotoClient.importLocal(this));
            button(x + (width + 8) / 2, 231, (width - 8) / 2, 24, "取消", () -> {
                localPathMode = false;
                PhotoClient.status = "已取消路径导入";
                m_232761_();
            });
            PhotoAlbumPresentation.addOriginal(this);
            return;
        }
        // The phone layout uses fixed positions inside a 204-unit-wide column starting at x = 18.
        if (isPhone()) {
            phoneNav();
            if (readOnly) {
                viewerControls(18, 286, 204, 22);
                if (!taskAttachments.isEmpty()) {
                    button(18, 314, 52, 20, "上一张",
                            () -> reportCycle(-1), taskAttachments.size() > 1);
                    button(170, 314, 52, 20, "下一张",
                            () -> reportCycle(1), taskAttachments.size() > 1);
                }
                PhotoAlbumPresentation.addOriginal(this);
                return;
            }
            button(18, 72, 64, 24, "拍照", () -> PhotoClient.startCapture(this));
            button(88, 72, 64, 24, "自拍", () -> PhotoClient.startCapture(this, true));
            button(158, 72, 64, 24, "保存照片", PhotoClient::upload, PhotoClient.draft.length > 0);
            button(18, 253, 52, 22, "上一张", () -> cycle(-1), PhotoClient.album.size() > 1);
            button(75, 253, 90, 22, "导入本地图片", () -> PhotoClient.importLocal(this));
            button(170, 253, 52, 22, "下一张", () -> cycle(1), PhotoClient.album.size() > 1);
            button(170, 279, 52, 20, "按路径", () -> {
                localPathMode = true;
                m_232761_();
            });
            if (select != null) button(18, 305, 204, 25,
                    chat ? "选择图片用于当前聊天"
                            : community ? "用于当前帖子（尚未发布）" : "附到任务报告",
                    this::choose);
            PhotoAlbumPresentation.addOriginal(this);
            return;
        }
        // Controls sit 8 units under the photo, which draw places at y = 76 with height
        // viewerHeight.
        if (readOnly) viewerControls(16, 76 + viewerHeight() + 8,
                Math.min(320, logicalWidth - 32), 24);
        if (readOnly && !taskAttachments.isEmpty()) {
            button(16, logicalHeight - 122, 76, 24, "上一张",
                    () -> reportCycle(-1), taskAttachments.size() > 1);
            button(logicalWidth - 92, logicalHeight - 122, 76, 24, "下一张",
                    () -> reportCycle(1), taskAttachments.size() > 1);
        } else if (!readOnly) {
            // Four buttons and three 8-unit gaps share logicalWidth minus 32, for example 540
            // gives 121 each at x = 16, 145, 274 and 403.
            int buttonWidth = (logicalWidth - 56) / 4;
            button(16, 66, buttonWidth, 26, "拍摄游戏画面",
                    () -> PhotoClient.startCapture(this));
            button(24 + buttonWidth, 66, buttonWidth, 26, "自拍",
                    () -> PhotoClient.startCapture(this, true));
            button(32 + buttonWidth * 2, 66, buttonWidth, 26, "导入本地图片",
                    () -> PhotoClient.importLocal(this));
            button(40 + buttonWidth * 3, 66, buttonWidth, 26, "保存照片",
                    PhotoClient::upload, PhotoClient.draft.length > 0);
            button(16, logicalHeight - 154, 76, 24, "上一张", () -> cycle(-1),
                    PhotoClient.album.size() > 1);
            button(logicalWidth - 92, logicalHeight - 154, 76, 24, "下一张", () -> cycle(1),
                    PhotoClient.album.size() > 1);
            button(logicalWidth / 2 - 44, logicalHeight - 182, 88, 22,
                    "按路径导入", () -> {
                        localPathMode = true;
                        m_232761_();
                    });
            if (select != null) button(16, logicalHeight - 117,
                    Math.min(320, logicalWidth - 32), 28,
                    chat ? "选择图片并返回聊天确认"
                            : community ? "用于当前帖子（尚未发布）" : "将选中照片附到任务报告",
                    this::choose);
        }
        PhotoAlbumPresentation.addOriginal(this);
    }

    /**
     * Scrolling over the photo multiplies zoom by 1.2 or about 1/1.2, so one step in and one step
     * out return to the starting zoom, for example 1 to 1.2 and back to 1.
     */
    @Override
    public boolean m_6050_(double x, double y, double amount) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        if (overPhoto(x, y) && amount != 0D) {
            setZoom(zoom * (amount > 0D ? 1.2F : 0.8333333F));
            return true;
        }
        return super.m_6050_(x, y, amount);
    }

    /**
     * A drag starts only with button 0, on the photo, when zoomed in; at zoom 1 the event goes to
     * the parent.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        if (button == 0 && zoom > 1F && overPhoto(x, y)) {
            draggingPhoto = true;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    /**
     * dx and dy are divided by scale to turn them into logical units, and the pan is limited to
     * twice the photo size, for example ±400 for a 200-wide photo.
     */
    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        if (draggingPhoto && button == 0) {
            panX = Math.max(-photoW * 2F, Math.min(photoW * 2F, panX + (float) (dx / scale)));
            panY = Math.max(-photoH * 2F, Math.min(photoH * 2F, panY + (float) (dy / scale)));
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    /**
     * Any release ends a drag, whichever button is released, and the event is consumed.
     */
    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        if (draggingPhoto) {
            draggingPhoto = false;
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    /**
     * Unless the presentation consumes the call, the selected id is fetched again on every call,
     * which also picks up images that arrive late.
     */
    @Override
    public void m_86600_() {
        if (PhotoAlbumPresentation.tick(this)) return;
        if (!selected.isBlank()) PhotoClient.fetch(selected);
    }

    /**
     * Runs layout before the parent draws, so sizes match the current window even between builds.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        PhotoAlbumPresentation.layout(this);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (PhotoAlbumPresentation.inputBlocked(this)) return true;
        return super.m_5534_(character, modifiers);
    }

    /**
     * Adds the three entries from PhotoAlbumPresentation.navigation, with indexes 0 to 2.
     */
    @Override
    void phoneNav() {
        m_142416_(PhotoAlbumPresentation.navigation(this, f_96547_, 0));
        m_142416_(PhotoAlbumPresentation.navigation(this, f_96547_, 1));
        m_142416_(PhotoAlbumPresentation.navigation(this, f_96547_, 2));
    }

    @Override
    void draw(GuiGraphics graphics) {
        // The shared status field takes the viewer's status from PhotoMediaClient and the album's
        // from PhotoClient.
        status = readOnly ? PhotoMediaClient.viewerStatus(this) : PhotoClient.status;
        if (localPathMode && !readOnly) {
            if (isPhone()) phoneHeader(graphics, "本地图片路径", "备用导入入口 / LOCAL FILE");
            else heading(graphics, "本地图片路径", "仅读取主动指定的一张图片", contextCompany());
            int x = isPhone() ? 18 : 16, width = isPhone() ? 204 : logicalWidth - 32;
            wrap(graphics, "复制图片的完整路径并粘贴到下方。只读取这一文件，预览后仍需点击保存才上传。",
                    x, 86, width, 3, MUTED);
            wrap(graphics, "支持 PNG/JPEG、最大 12 MiB；按分享尺寸生成预览，不改动原文件。",
                    x, 279, width, 3, MUTED);
            if (isPhone()) text(graphics, status, 18, 363, 204, GOLD);
            else footer(graphics, status);
            return;
        }
        // The viewer photo starts higher (78) and is taller (200) because there is no capture row
        // at y = 72.
        if (isPhone()) {
            phoneHeader(graphics, readOnly
                            ? chat ? "" : community ? "分享照片" : "照片预览"
                            : chat ? "" : "相机相册", chat ? ""
                            : community ? "按帖子权限查看 / FIELD CAMERA"
                            : "私人影像 / FIELD CAMERA");
            if (!selected.isBlank()) photo(graphics, selected, 18, readOnly ? 78 : 111,
                    204, readOnly ? 200 : 136);
            else empty(graphics, 18, 111, 204, 136, "camera", "还没有照片",
                    "拍摄游戏画面，或用自拍记录角色。");
            if (!taskAttachments.isEmpty()) text(graphics, reportCaption(),
                    76, 320, 88, MUTED);
            if (!readOnly) text(graphics, PhotoClient.album.size() + " / 100 张",
                    83, 284, 82, MUTED);
            // The unsaved-draft warning comes before every other hint, in the viewer too.
            wrap(graphics, !selected.isBlank() && selected.equals(PhotoClient.draftId)
                            ? "当前图片尚未保存到服务端"
                            : readOnly ? "滚轮缩放 / 拖动查看 · " + Math.round(zoom * 100F) + "%"
                            : chat ? "确认发送前只在私人相册；好友可按聊天权限查看。"
                            : "相册默认私人；主动发布后才按帖子范围分享。",
                    18, 336, 204, 2, MUTED);
            text(graphics, readOnly
                    ? PhotoMediaClient.viewerStatus(this)
                    : PhotoClient.status, 18, 363, 204, GOLD);
            return;
        }
        heading(graphics, readOnly ? "查看附件" : "私人相册 / 游戏相机",
                chat ? "好友私聊 · 按会话权限"
                        : community ? "社交图片 · 按帖子权限"
                        : "任务附件 · 私人影像", contextCompany());
        // The album photo gets 304 units less than the full height, which leaves room for the
        // capture row and the bottom controls, and never goes below 80.
        int height = readOnly ? viewerHeight() : Math.max(80, logicalHeight - 304);
        int y = readOnly ? 76 : 107;
        int width = logicalWidth - 32;
        if (!selected.isBlank()) photo(graphics, selected, 16, y, width, height);
        else empty(graphics, 16, y, width, height, "camera", "私人影像档案",
                "拍摄游戏画面，或主动选择本地 PNG/JPEG 图片。");
        if (!taskAttachments.isEmpty()) text(graphics, reportCaption(), 104,
                logicalHeight - 116, logicalWidth - 208, MUTED);
        if (!readOnly) {
            text(graphics, "已保存 " + PhotoClient.album.size() + " / 100 张",
                    logicalWidth / 2 - 80, logicalHeight - 146, 160, MUTED);
            text(graphics, !selected.isBlank() && selected.equals(PhotoClient.draftId)
                            ? "未保存草稿 · 保存到服务端后才可分享"
                            : chat ? "选择后返回聊天确认发送；当前仍是私人相册图片"
                            : "私人影像 · 主动发布后才按帖子范围分享",
                    16, logicalHeight - 78, width, MUTED);
        } else {
            text(graphics, "滚轮缩放 / 拖动查看 · " + Math.round(zoom * 100F)
                            + "% · 按附件权限读取",
                    16, logicalHeight - 78, width, MUTED);
        }
        footer(graphics, readOnly
                ? PhotoMediaClient.viewerStatus(this)
                : PhotoClient.status);
    }

    /**
     * author appears only in the report caption; id is what gets fetched and drawn.
     */
    record Attachment(String author, String id) {
    }
}
