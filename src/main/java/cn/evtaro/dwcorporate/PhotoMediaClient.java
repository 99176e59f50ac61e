/*
 * Client-side photo media state, all static and driven from client ticks and server replies. An
 * upload is queued by uploadPhoto and sent by tick in 24000-byte chunks, at most three per tick.
 * An original is requested by requestOriginal, arrives as ordered fullpart chunks through receive,
 * and is decoded on a single background thread. The decode result comes back as a Runnable in
 * pending, which drain runs on the calling thread. generation (bumped only by logout) and
 * requestSerial (bumped whenever a request starts, ends or fails) let these late tasks tell that
 * their request is stale and discard their image.
 */
package cn.evtaro.dwcorporate;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端照片媒体状态：上传分片、按需读取原图分片以及原图的后台解码。
 */
@Mod.EventBusSubscriber(modid = "dwcorporate", value = Dist.CLIENT)
public final class PhotoMediaClient {
    /**
     * One worker thread and a queue of two; with AbortPolicy a further execute throws
     * RejectedExecutionException, which the catch in receive turns into a read failure.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2), r -> {
        Thread thread = new Thread(r, "dw-photo-original-decode");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Filled by decoder tasks and emptied by drain, so state changes and texture installs happen
     * on drain's thread rather than the decoder's.
     */
    private static final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private static Upload upload;
    private static PhotoScreen viewer;
    /**
     * Id of the original currently being fetched or decoded, empty when none; while non-empty,
     * requestOriginal refuses a new request.
     */
    private static String requested = "";
    // 当前已进入预览器且尚未释放的原图；不按文件名长期缓存，快速切换会先撤销旧纹理再加载新原图。
    private static String fullLoaded = "";
    /**
     * Reassembly buffer for the fullpart chunks of requested; null until the offset-0 chunk
     * arrives.
     */
    private static PhotoMediaTransfer incoming;
    private static int expectedTotal;
    private static boolean decoding;
    private static long generation;
    private static long requestSerial;
    /**
     * Start time of the current request; tick abandons it after 20000 ms.
     */
    private static long requestedAt;
    /**
     * The f_91074_ object at request time; replies and sends are honoured only while it is
     * unchanged.
     */
    private static Object requestPlayer;

    static {
        DECODER.allowCoreThreadTimeOut(true);
    }

    private PhotoMediaClient() {
    }

    public static NativeImage previewImage(byte[] data) throws IOException {
        return NativeImage.m_85058_(new ByteArrayInputStream(PhotoMediaPolicy.thumbnail(data)));
    }

    /**
     * Accepts 33 to 4194304 bytes inclusive. Only one upload exists at a time: a repeat for the
     * same id is ignored silently, a different id is reported as busy.
     */
    public static void uploadPhoto(String id, byte[] data) {
        if (!PhotoStore.validId(id) || data == null || data.length < 33
                || data.length > PhotoMediaPolicy.MAX_BYTES) {
            localError(id, "照片文件超出大小限制，未上传");
            return;
        }
        if (upload != null) {
            if (!upload.id.equals(id)) localError(id, "上一张照片仍在上传，请稍后重试");
            return;
        }
        upload = new Upload(id, data);
    }

    private static void localError(String id, String status) {
        PhotoClient.receive(new PhotoPackets.Reply("error", id, 0, 0, new byte[0], "", status));
    }

    public static void cancelCapture(PhotoCameraScreen capture) {
        if (upload != null && upload.id.equals(capture.photoId) && !capture.saved) cancelUpload();
    }

    /**
     * The server is told to cancel only if at least one chunk was sent (offset > 0) and f_91074_
     * is still the object captured when the upload began.
     */
    private static void cancelUpload() {
        Upload cancelled = upload;
        upload = null;
        if (cancelled != null && cancelled.offset > 0
                && Minecraft.m_91087_().f_91074_ == cancelled.player) {
            PhotoClient.send("cancelphoto", cancelled.id, 0, 0, new byte[0]);
        }
    }

    public static void addOriginalButton(PhotoScreen screen, int x, int y, int width, int height) {
        // Splits the row into five equal columns with four 6-pixel gaps and places this button in
        // the fifth; e.g. width 200 gives (200 - 24) / 5 = 35, at x + (35 + 6) * 4 = x + 164. It
        // is enabled only when a photo is selected and that photo is not already being requested.
        int buttonWidth = (width - 24) / 5;
        screen.button(x + (buttonWidth + 6) * 4, y, buttonWidth, height, "原图",
                () -> requestOriginal(screen), !screen.selected.isBlank()
                        && !screen.selected.equals(requested));
    }

    private static void clearLoaded() {
        if (!fullLoaded.isEmpty()) PhotoClient.discardLocal(fullLoaded);
        fullLoaded = "";
    }

    public static void requestOriginal(PhotoScreen screen) {
        if (!PhotoStore.validId(screen.selected) || !requested.isEmpty()) return;
        if (screen.selected.equals(fullLoaded)) return;
        // Refuses until the preview texture exists and at least 600 ms have passed since
        // PhotoClient's request time for this photo; e.g. a click 400 ms after that request is
        // rejected.
        if (!PhotoClient.textures.containsKey(screen.selected)
                || System.currentTimeMillis()
                - PhotoClient.requested.getOrDefault(screen.selected, 0L) < 600L) {
            PhotoClient.status = "请等待预览加载后再点原图";
            screen.status = PhotoClient.status;
            return;
        }
        // 请求新原图之前先释放上一张原图。
        clearLoaded();
        viewer = screen;
        requested = screen.selected;
        incoming = null;
        expectedTotal = 0;
        decoding = false;
        requestedAt = System.currentTimeMillis();
        requestPlayer = Minecraft.m_91087_().f_91074_;
        // Invalidates any decode result still pending from an earlier request.
        requestSerial++;
        PhotoClient.status = "正在按需读取原图…";
        screen.status = PhotoClient.status;
        PhotoClient.send("full", requested, 0, 0, new byte[0]);
    }

    public static void changed(PhotoScreen screen) {
        if (viewer != screen) return;
        // Compares against the in-flight id, or the loaded original when nothing is in flight;
        // selecting any other photo drops the request and releases the original texture.
        if (!screen.selected.equals(requested.isEmpty() ? fullLoaded : requested))
            closeViewer(screen);
    }

    public static void closeViewer(PhotoScreen closing) {
        if (viewer != closing) return;
        // Asks the server to stop sending only while a request is in flight and f_91074_ matches
        // the request's.
        if (!requested.isEmpty() && Minecraft.m_91087_().f_91074_ == requestPlayer) {
            PhotoClient.send("cancelphoto", requested, 0, 0, new byte[0]);
        }
        viewer = null;
        requested = "";
        incoming = null;
        expectedTotal = 0;
        decoding = false;
        requestSerial++;
        clearLoaded();
    }

    public static void logout() {
        // Makes every queued or running decode task stale, so its image is closed rather than
        // installed; clearing the decoder queue drops tasks not yet started.
        generation++;
        upload = null;
        viewer = null;
        requested = "";
        incoming = null;
        expectedTotal = 0;
        decoding = false;
        requestPlayer = null;
        requestSerial++;
        clearLoaded();
        DECODER.getQueue().clear();
    }

    /**
     * Returns true only for fullpart replies, which are consumed here even when ignored as stale;
     * saved and error replies only clear matching local state and return false.
     */
    public static boolean receive(PhotoPackets.Reply message) {
        if (message.kind().equals("saved") || message.kind().equals("error")) {
            if (upload != null && upload.id.equals(message.id())) upload = null;
            if (message.kind().equals("error") && message.id().equals(requested)) {
                PhotoClient.status = message.status();
                if (viewer != null) viewer.status = message.status();
                requested = "";
                incoming = null;
                expectedTotal = 0;
                decoding = false;
                requestSerial++;
            }
            return false;
        }
        if (!message.kind().equals("fullpart")) return false;
        // Chunks are dropped silently while decoding, with no viewer, for another id, or after
        // f_91074_ changed.
        if (decoding || viewer == null || !message.id().equals(requested)
                || Minecraft.m_91087_().f_91074_ != requestPlayer) return true;
        try {
            if (message.total() < 33
                    || message.total() > PhotoMediaPolicy.MAX_BYTES
                    || message.offset() < 0 || message.data().length < 1
                    || message.data().length > PhotoMediaPolicy.CHUNK) {
                throw new IOException("原图分片无效");
            }
            if (message.offset() == 0) {
                if (incoming != null) throw new IOException("原图分片重复");
                incoming = new PhotoMediaTransfer(message.total());
                expectedTotal = message.total();
            }
            // Chunks must arrive in order with no gaps or overrun; e.g. total 50000 arrives as
            // offsets 0, 24000 and 48000 with lengths 24000, 24000 and 2000, and any other offset
            // or a longer last chunk fails the read.
            if (incoming == null || message.total() != expectedTotal
                    || incoming.size() != message.offset()
                    || message.data().length > expectedTotal - incoming.size()) {
                throw new IOException("原图分片顺序错误");
            }
            incoming.append(message.offset(), message.total(), message.data());
            if (incoming.size() != expectedTotal) return true;
            byte[] bytes = incoming.toByteArray();
            incoming = null;
            expectedTotal = 0;
            decoding = true;
            // Snapshot of the state the pending task checks, so a request replaced or cancelled
            // during decode is recognised as stale.
            long captureGeneration = generation;
            long captureRequest = requestSerial;
            String photo = requested;
            PhotoScreen capturedViewer = viewer;
            DECODER.execute(() -> {
                NativeImage image = null;
                try {
                    // Runs before decoding so that anything it throws takes the failure branch
                    // before any NativeImage is created.
                    PhotoMediaPolicy.pngDimensions(bytes);
                    image = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
                    NativeImage ready = image;
                    // Ownership passes to the pending task; clearing the local keeps the catch
                    // below from closing an image that task will use.
                    image = null;
                    pending.add(() -> {
                        // A stale result closes its image so no native memory is leaked.
                        if (captureGeneration != generation || captureRequest != requestSerial
                                || viewer != capturedViewer || !requested.equals(photo)
                                || Minecraft.m_91087_().f_91074_ != requestPlayer) {
                            ready.close();
                            return;
                        }
                        try {
                            PhotoClient.install(photo, ready);
                        } catch (RuntimeException ignored) {
                            ready.close();
                            PhotoClient.status = "原图显示失败，可稍后重试";
                            capturedViewer.status = PhotoClient.status;
                            requested = "";
                            decoding = false;
                            requestSerial++;
                            return;
                        }
                        fullLoaded = photo;
                        requested = "";
                        decoding = false;
                        PhotoClient.status = "原图已加载，可用原有缩放和拖动查看";
                        capturedViewer.status = PhotoClient.status;
                    });
                } catch (IOException | RuntimeException failure) {
                    if (image != null) image.close();
                    pending.add(() -> {
                        if (captureGeneration != generation || captureRequest != requestSerial) return;
                        PhotoClient.status = "原图解码失败，已有照片未改动";
                        if (viewer != null) viewer.status = PhotoClient.status;
                        requested = "";
                        decoding = false;
                        requestSerial++;
                    });
                }
            });
        } catch (IOException | RuntimeException failure) {
            incoming = null;
            expectedTotal = 0;
            decoding = false;
            PhotoClient.status = "原图读取失败，可重新点击原图；已有照片未改动";
            if (viewer != null) viewer.status = PhotoClient.status;
            requested = "";
            decoding = false;
            requestSerial++;
        }
        return true;
    }

    public static void drain() {
        // 每次最多执行 4 个待处理任务，避免一次性阻塞渲染线程。
        for (int i = 0; i < 4; i++) {
            Runnable ready = pending.poll();
            if (ready == null) break;
            ready.run();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        if (upload != null) {
            Upload capture = upload;
            // The upload is abandoned silently when f_91074_ changed or f_91073_ is null.
            if (minecraft.f_91074_ != capture.player || minecraft.f_91073_ == null) {
                upload = null;
                return;
            }
            if (now - capture.started > 15000L) {
                cancelUpload();
                localError(capture.id, "照片上传超时，请刷新相册核对后重试");
                return;
            }
            // Up to 3 chunks of 24000 bytes per tick; e.g. 100000 bytes go as 0–72000 on the first
            // tick and 72000–100000 on the second.
            for (int i = 0; i < 3 && capture.offset < capture.bytes.length; i++) {
                int end = Math.min(capture.bytes.length,
                        capture.offset + PhotoMediaPolicy.CHUNK);
                PhotoClient.send("upload", capture.id, capture.offset, capture.bytes.length,
                        Arrays.copyOfRange(capture.bytes, capture.offset, end));
                capture.offset = end;
            }
        }
        if (!requested.isEmpty()
                && (minecraft.f_91074_ != requestPlayer || now - requestedAt > 20000L)) {
            PhotoScreen expired = viewer;
            if (expired != null) closeViewer(expired);
            PhotoClient.status = "原图读取超时，请重新打开照片重试";
        }
    }

    public static String viewerStatus(PhotoScreen screen) {
        // Priority: stored failure text, then an in-flight request for this screen, then a missing
        // preview, then a loaded original, else the preview size.
        String failure = PhotoClient.failures.getOrDefault(screen.selected, "");
        if (!failure.isEmpty()) return failure;
        PhotoClient.Texture texture = PhotoClient.textures.get(screen.selected);
        if (viewer == screen && screen.selected.equals(requested)) {
            return decoding ? "原图解码中…" : "正在按需读取原图…";
        }
        if (texture == null) {
            return screen.selected.isBlank() ? "尚未选择照片" : "预览图加载中…";
        }
        String size = texture.width() + " × " + texture.height();
        if (viewer == screen && screen.selected.equals(fullLoaded))
            return "原图已加载 · " + size;
        return "预览图 · " + size;
    }

    private static final class Upload {
        final String id;
        final byte[] bytes;
        /**
         * The f_91074_ object at creation; tick drops the upload once this no longer matches.
         */
        final Object player;
        final long started;
        /**
         * Next byte to send; equals bytes.length once every chunk has been sent.
         */
        int offset;

        Upload(String id, byte[] bytes) {
            this.id = id;
            this.bytes = bytes;
            this.player = Minecraft.m_91087_().f_91074_;
            this.started = System.currentTimeMillis();
        }
    }
}
