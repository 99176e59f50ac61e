/*
 * Handles photos on the client: it asks the server for photos, rebuilds chunked replies, decodes
 * them on one background thread and keeps at most 12 as textures that can be drawn fitted, zoomed
 * or panned. Local images come from a file picker or a pasted path. A worker thread reads them and
 * shrinks them to a PNG of at most 512×288 and 400,000 bytes, and the result is held as a draft
 * until uploaded. Background work never writes shared state directly; it queues closures in
 * pendingUi, which the render tick runs. The counters importGeneration and sessionGeneration let
 * those closures see that a newer import or a logout has replaced them.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFWNativeWin32;

final class PhotoClient {
    /**
     * textures uses access order, so every get() marks a photo as recent, and install evicts the
     * least recently drawn entry. requested holds the time of the last request or failure per id
     * and is used to throttle fetch. downloads holds partial chunk buffers keyed by photo id.
     */
    static JsonArray album = new JsonArray(); static String status = ""; static final LinkedHashMap<String, Texture> textures = new LinkedHashMap<>(16, .75f, true); static final Map<String, ByteArrayOutputStream> downloads = new HashMap<>(); static final Map<String, Long> requested = new HashMap<>(); static final Map<String, String> failures = new HashMap<>();
    /**
     * Worker threads add closures here, and render() runs them at most four per END tick, so
     * texture and map changes stay on one thread.
     */
    private static final ConcurrentLinkedQueue<Runnable> pendingUi = new ConcurrentLinkedQueue<>();
    /**
     * Each import bumps importGeneration; a worker result whose captured value no longer matches
     * is discarded. Logout bumps sessionGeneration, which voids every decode, capture and computer
     * import started earlier.
     */
    private static volatile boolean importing; private static Object computerImporter; private static volatile long importGeneration, sessionGeneration; private static volatile boolean capturing; private static long decodeSerial;
    /**
     * Maps an id to the serial of its newest decode, so older results for the same id are dropped
     * and fetch skips ids that are still decoding.
     */
    private static final Map<String, Long> decoding = new HashMap<>();
    /**
     * One daemon thread plus a queue of four. A sixth concurrent decode is refused by AbortPolicy,
     * and decodeRemote turns that refusal into a throttled failure.
     */
    private static final ThreadPoolExecutor decoder = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), runnable -> { Thread t = new Thread(runnable, "deadworld-photo-decode"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * The locally imported or captured PNG that waits for upload, and the id of its preview
     * texture. An empty array means there is no draft.
     */
    static String draftId = ""; static byte[] draft = new byte[0];

    static void list() { send("list", "", 0, 0, new byte[0]); }
    static void send(String kind, String id, int offset, int total, byte[] data) {
        CorporateMod.CHANNEL.sendToServer(new PhotoPackets.Request(kind, id, offset, total, data));
    }
    /**
     * Skips the request while the id is invalid, already loaded, still decoding, or was asked for
     * under 10 seconds ago. A repeat after 10 seconds records a timeout notice. Entries older than
     * 30 seconds are pruned, so the map cannot grow without bound. Any partial buffer is dropped,
     * so the reply must start again at offset 0.
     */
    static void fetch(String id) { long now=System.currentTimeMillis(); if (!PhotoStore.validId(id) || textures.containsKey(id) || decoding.containsKey(id) || now-requested.getOrDefault(id,0L)<10000) return; if(requested.containsKey(id)) failures.putIfAbsent(id, "读取超时，正在重试…"); requested.entrySet().removeIf(e->now-e.getValue()>30000); downloads.remove(id); requested.put(id, now); send("get", id, 0, 0, new byte[0]); }
    /**
     * Removing the request time lets fetch pass its 10-second throttle at once. An id that is
     * still decoding is left alone, so a live result is not cut off.
     */
    static void retry(String id) { if (!PhotoStore.validId(id) || decoding.containsKey(id)) return; discardLocal(id); requested.remove(id); failures.remove(id); fetch(id); }
    static void preview(GuiGraphics graphics, String id, int x, int y, int width, int height) { preview(graphics, id, x, y, width, height, 1f, 0f, 0f); }
    static void preview(GuiGraphics graphics, String id, int x, int y, int width, int height, float zoom, float offsetX, float offsetY) {
        // Fits the texture inside the box and multiplies by zoom. The pan offset is clamped to
        // half the overflow. Example: a 512×288 texture in a 256×144 box at zoom 2 gets scale 1
        // and overflowX 128, so dx = x − 128 + offsetX with offsetX limited to ±128, which keeps
        // the box covered.
        fetch(id); Texture texture = textures.get(id); if (texture == null) return; float scale = Math.min(width / (float) texture.width(), height / (float) texture.height()) * zoom; float overflowX = Math.max(0, (texture.width() * scale - width) / 2), overflowY = Math.max(0, (texture.height() * scale - height) / 2); float dx = x + (width - texture.width() * scale) / 2 + Math.max(-overflowX, Math.min(overflowX, offsetX)), dy = y + (height - texture.height() * scale) / 2 + Math.max(-overflowY, Math.min(overflowY, offsetY)); var pose = graphics.m_280168_(); pose.m_85836_(); pose.m_85837_(dx, dy, 0); pose.m_85841_(scale, scale, 1); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        graphics.m_280163_(texture.id(), 0, 0, 0f, 0f, texture.width(), texture.height(), texture.width(), texture.height()); RenderSystem.disableBlend(); pose.m_85849_();
    }
    /**
     * Sends nothing until a draft exists; the status shows progress until the reply arrives.
     */
    static void upload() { if (draft.length == 0) { status="先拍摄照片"; return; } status="正在保存私人照片…"; uploadPhoto(draftId, draft); }

    /**
     * CameraPhoneView.beforeHud always runs. The rest of the HUD is cancelled only while f_91080_
     * holds a PhotoCameraScreen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public void cameraHud(RenderGuiEvent.Pre event) { CameraPhoneView.beforeHud(event); if (Minecraft.m_91087_().f_91080_ instanceof PhotoCameraScreen) event.setCanceled(true); }

    /**
     * Frees the texture registration as well as the map entry. Blank ids are ignored because the
     * draft id is blank when there is no draft.
     */
    static void discardLocal(String id) { if (id.isBlank()) return; Texture old = textures.remove(id); if (old != null) Minecraft.m_91087_().m_91097_().m_118513_(old.id()); }
    static void importLocal(PhotoScreen screen) { importLocal(screen, null); }
    static void importPath(PhotoScreen screen, String text) {
        if (screen.readOnly) { status = "附件查看器不能导入本地文件"; return; }
        // Strips one pair of surrounding quotes, as pasted from a file manager, so "\"C:\\a.png\""
        // becomes C:\a.png. A lone quote character is kept.
        String value = Objects.toString(text, "").strip(); if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        try { Path path = Path.of(value); if (value.isBlank() || !path.isAbsolute()) status = "请粘贴单张图片的完整本地路径"; else importLocal(screen, path); }
        catch (InvalidPathException ex) { status = "路径格式无效，请重新复制文件的完整路径"; }
    }
    private static void importLocal(PhotoScreen screen, Path target) {
        if (screen.readOnly) { status = "附件查看器不能导入本地文件"; return; }
        if (importing) { status = "正在选择图片，请稍候"; return; }
        // Only one import runs at a time. The native window handle is looked up only on Windows
        // and is passed to the picker, and any lookup failure leaves it at 0.
        importing = true; status = target == null ? "正在打开本地图片选择器…" : "正在读取指定图片，尚未上传…"; long generation = ++importGeneration; long window = 0L; try { if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) window = GLFWNativeWin32.glfwGetWin32Window(Minecraft.m_91087_().m_91268_().m_85439_()); } catch (RuntimeException ignored) {}
        long captureWindow = window; Thread thread = new Thread(() -> {
            boolean picker = target == null;
            try {
                // picker is cleared once choose returns, so only failures inside the picker itself
                // offer the path-entry fallback. A stale generation skips the expensive read.
                Path path = target == null ? PhotoFilePicker.choose(captureWindow, ()->generation==importGeneration) : target; picker = false; if (path == null) { pendingUi.add(() -> { if (generation != importGeneration) return; status = "已取消选择图片"; importing = false; }); return; } if (generation != importGeneration) return; byte[] image = prepareLocal(path); NativeImage preview = decode(image);
                // The decoded preview is owned by this closure until install takes it, so every
                // early exit closes it.
                pendingUi.add(() -> { if (generation != importGeneration) { preview.close(); return; } try {
                    if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91080_ != screen) { preview.close(); status = "原选图页面已关闭，图片未导入或上传"; return; }
                    // The new draft texture is installed before the old one is discarded, so a
                    // failed install keeps the previous draft intact.
                    String id = UUID.randomUUID().toString(); install(id, preview); if (!draftId.isBlank()) discardLocal(draftId); draft = image; draftId = id;
                    screen.localPathMode = false; screen.selectDraft(); status = "已转换为 ≤512×288 预览，保存后才上传"; if (Minecraft.m_91087_().f_91080_ == screen) screen.refreshPhoto();
                } catch (RuntimeException ex) { status = "图片预览失败，请换一张图片"; } finally { importing = false; }
                });
            } catch (Exception ex) {
                // Maps common exceptions to readable reasons; anything else shows its message or,
                // without one, its class name.
                boolean fallback = picker; String reason = ex instanceof AccessDeniedException ? "没有读取所选文件的权限" : ex instanceof NoSuchFileException ? "指定文件不存在，请确认完整路径" : ex instanceof HeadlessException ? "当前桌面环境不支持文件选择器" : Objects.toString(ex.getMessage(), ex.getClass().getSimpleName());
                // A failure inside the picker switches the screen into path-entry mode, but only
                // if that screen is still open.
                pendingUi.add(() -> { if (generation != importGeneration) return; status = "本地图片导入失败：" + reason + (fallback ? "；可改用文件路径导入" : ""); importing = false; if (fallback && Minecraft.m_91087_().f_91080_ == screen) { screen.localPathMode = true; screen.refreshPhoto(); } });
            }
        }, "deadworld-photo-import"); thread.setDaemon(true); try { thread.start(); } catch (RuntimeException ex) { importing = false; status = "无法启动图片读取任务，请稍后重试"; }
    }

    static void importComputer(ComputerScreen screen, ComputerScreen.Page page, Path target, BiConsumer<Capture,String> result) {
        if (importing) { result.accept(null, "正在选择另一张图片，请稍候"); return; }
        // computerImporter records the page so only that page can cancel this import. The captured
        // world value makes a logout void the result.
        importing = true; computerImporter = page; long generation = ++importGeneration, world = sessionGeneration; long window = 0L;
        try { if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) window = GLFWNativeWin32.glfwGetWin32Window(Minecraft.m_91087_().m_91268_().m_85439_()); } catch (RuntimeException ignored) {}
        long captureWindow = window; Thread thread = new Thread(() -> {
            try { Path path = target == null ? PhotoFilePicker.choose(captureWindow, ()->generation==importGeneration) : target; if (generation != importGeneration) return;
                if (path == null) { pendingUi.add(() -> { if (generation != importGeneration) return; importing=false; computerImporter=null; if (screen.isPage(page)) result.accept(null, "已取消选择，未上传图片"); }); return; }
                // The result is discarded and the preview closed if a newer import, a logout or a
                // page change happened in the meantime.
                byte[] image = prepareLocal(path); NativeImage preview = decode(image); pendingUi.add(() -> { if (generation != importGeneration || world != sessionGeneration || !screen.isPage(page)) { preview.close(); return; } try {
                    String previewId = UUID.randomUUID().toString(); install(previewId, preview); result.accept(new Capture(previewId, image), "本地预览已就绪，点击保存才会上传；原图未修改");
                } catch (RuntimeException ex) { result.accept(null, "图片预览未能建立，请重试；没有上传图片"); } finally { importing=false; computerImporter=null; } });
            } catch (Exception ex) { pendingUi.add(() -> { if(generation==importGeneration) { importing=false; computerImporter=null; if(screen.isPage(page)) result.accept(null, "导入失败：" + Objects.toString(ex.getMessage(), "无法读取图片") + "；可改用完整路径导入"); } }); }
        }, "deadworld-computer-image-import"); thread.setDaemon(true);
        // If the thread cannot start, the flags are reset here, because no closure will ever run
        // to reset them.
        try { thread.start(); } catch (RuntimeException ex) { importing=false; computerImporter=null; result.accept(null, "无法启动图片读取任务"); }
    }
    /**
     * Acts only for the page that started the import. Bumping the generation makes any result
     * still in flight discard itself.
     */
    static void cancelComputerImport(Object page) { if (computerImporter == page) { computerImporter=null; importGeneration++; importing=false; PhotoFilePicker.cancel(); } }
    /**
     * Applies the same 400,000-byte cap as chunked downloads before queuing a decode.
     */
    static void computerImage(String id, byte[] image) { if (!PhotoStore.validId(id) || image.length > PhotoMediaPolicy.LEGACY_BYTES) return; decodeRemote(id, image); }
    /**
     * Rejects non-regular files and sizes outside 33 bytes to 64 MiB. It accepts only PNG or JPEG
     * between 16 and 16384 pixels per side and up to 100 million pixels. Subsampling keeps the
     * decoded image near 2048 per side: 10000×6000 gives step max(5, 3) = 5, so it decodes to
     * 2000×1200.
     */
    private static byte[] prepareLocal(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class); if (!attributes.isRegularFile()) throw new IOException("所选项目不是可读取的普通文件"); long length = attributes.size(); if (length < 33 || length > 64L * 1024 * 1024) throw new IOException("支持最大 64 MiB 的本地 PNG/JPEG，图片会自动缩小后分享；原图不会修改");
        // the wrapping stream refuses to deliver more than 64 MiB even if the file grows while being read
        BufferedImage source; try (FilterInputStream raw = new FilterInputStream(Files.newInputStream(path)) { long remaining = 64L * 1024 * 1024; @Override public int read() throws IOException { if (remaining <= 0) throw new IOException("图片读取超过 64 MiB 安全上限"); int value = super.read(); if (value >= 0) remaining--; return value; } @Override public int read(byte[] buffer, int offset, int count) throws IOException { if (count == 0) return 0; if (remaining <= 0) throw new IOException("图片读取超过 64 MiB 安全上限"); int read = in.read(buffer, offset, (int) Math.min(count, remaining)); if (read > 0) remaining -= read; return read; } }; ImageInputStream image = new MemoryCacheImageInputStream(raw)) { if (image == null) throw new IOException("无法打开图片"); Iterator<ImageReader> readers = ImageIO.getImageReaders(image); if (!readers.hasNext()) throw new IOException("不支持此图片格式"); ImageReader reader = readers.next(); try { String format = reader.getFormatName(); if (!format.equalsIgnoreCase("png") && !format.equalsIgnoreCase("jpeg")) throw new IOException("只支持 PNG/JPEG"); reader.setInput(image, true, true); int width = reader.getWidth(0), height = reader.getHeight(0); if (width < 16 || height < 16 || width > 16384 || height > 16384 || (long) width * height > 100_000_000) throw new IOException("图片尺寸超过安全上限（每边 16384 像素、总计 1 亿像素），请缩小后重选"); ImageReadParam param = reader.getDefaultReadParam(); int subsample = Math.max(1, Math.max((width + 2047) / 2048, (height + 2047) / 2048)); param.setSourceSubsampling(subsample, subsample, 0, 0); source = reader.read(0, param); } finally { reader.dispose(); } } if (source == null) throw new IOException("图片解码失败");
        // Fits within 512×288 and never enlarges. Example: 2000×1200 gives ratio min(0.256, 0.24)
        // = 0.24, so 480×288. The first shrink pass then makes it 408×244. The RGB canvas drops
        // any alpha channel.
        double ratio = Math.min(1, Math.min(512D / source.getWidth(), 288D / source.getHeight())); int width = Math.max(1, (int) Math.floor(source.getWidth() * ratio)), height = Math.max(1, (int) Math.floor(source.getHeight() * ratio)); if (width < 16 || height < 16) throw new IOException("图片比例过于狭长");
        // shrink by 15% per pass until the PNG fits the share limit
        while (width >= 16 && height >= 16) { BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); Graphics2D g = scaled.createGraphics(); try { g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); g.drawImage(source, 0, 0, width, height, null); } finally { g.dispose(); } ByteArrayOutputStream output = new ByteArrayOutputStream(); if (!ImageIO.write(scaled, "PNG", output)) throw new IOException("无法编码 PNG 图片"); if (output.size() <= 400_000) return PhotoStore.sanitize(output.toByteArray()); width = (int) Math.floor(width*.85); height=(int)Math.floor(height*.85); }
        // Reached once a side falls below 16 before the PNG fits 400,000 bytes.
        throw new IOException("图片无法压缩到分享限制以内");
    }
    static void startCapture(PhotoScreen screen) { startCapture(screen, false); }
    /**
     * Needs both f_91073_ and f_91074_ to be non-null. The lens is selected only if the camera
     * screen actually opened.
     */
    static void startCapture(PhotoScreen screen, boolean noSignature) { Minecraft minecraft=Minecraft.m_91087_(); if(minecraft.f_91073_==null||minecraft.f_91074_==null){status="进入游戏世界后才能拍照";return;} PhotoCameraScreen.open(screen, "", null); if(noSignature&&minecraft.f_91080_ instanceof PhotoCameraScreen camera) camera.selectLens(true); }
    private static void cache(String id, byte[] image) throws IOException { install(id, decode(image)); }
    /**
     * The caller owns the returned NativeImage and must close it or pass it to install.
     */
    private static NativeImage decode(byte[] image) throws IOException { try (ByteArrayInputStream input = new ByteArrayInputStream(image)) { return NativeImage.m_85058_(input); } }
    // results of superseded decodes for the same id are dropped by comparing serials
    private static void decodeRemote(String id, byte[] data) { long generation=sessionGeneration, serial=++decodeSerial; decoding.put(id, serial); try { decoder.execute(() -> {
        // The decode and sanitize run off-thread, and the result is applied on the UI queue.
        // Success clears the request and failure records. A failure stamps requested with the
        // current time, so fetch waits 10 seconds before asking again.
        try { if(generation!=sessionGeneration) return; byte[] safe=PhotoStore.sanitize(data); NativeImage image=decode(safe); pendingUi.add(() -> { if(generation!=sessionGeneration || !Objects.equals(decoding.get(id), serial)) { image.close(); return; } decoding.remove(id); requested.remove(id); failures.remove(id); try { install(id, image); } catch (RuntimeException ex) { requested.put(id, System.currentTimeMillis()); failure(id, "图片加载失败：无法建立预览，请重试"); } }); }
        catch (Exception ex) { pendingUi.add(() -> { if(generation!=sessionGeneration || !Objects.equals(decoding.get(id), serial)) return; decoding.remove(id); requested.put(id, System.currentTimeMillis()); failure(id, "图片加载失败：" + Objects.toString(ex.getMessage(), "图片解码失败")); }); }
    }); } catch (RejectedExecutionException ex) { decoding.remove(id); requested.put(id, System.currentTimeMillis()); failure(id, "图片处理繁忙，请稍后重试"); } }

    /**
     * Caps the map by clearing it entirely when a new id would make it 129 entries; an id already
     * present is simply overwritten.
     */
    private static void failure(String id, String message) { if (failures.size()>=128 && !failures.containsKey(id)) failures.clear(); failures.put(id,message); }
    /**
     * Same centred fit as preview, without zoom or pan.
     */
    static void astra$inline$previewChat(GuiGraphics g,String id,int x,int y,int w,int h){fetch(id);Texture t=textures.get(id);if(t==null)return;float s=Math.min(w/(float)t.width(),h/(float)t.height());PoseStack p=g.m_280168_();p.m_85836_();p.m_85837_(x+(w-t.width()*s)/2,y+(h-t.height()*s)/2,0);p.m_85841_(s,s,1);RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();g.m_280163_(t.id(),0,0,0f,0f,t.width(),t.height(),t.width(),t.height());RenderSystem.disableBlend();p.m_85849_();}
    /**
     * Returns the LegacyStickerPhotos result only once a texture for that uuid is loaded;
     * otherwise returns an empty string.
     */
    static String astra$inline$legacyPhotoId(String uuid){return textures.containsKey(uuid)?LegacyStickerPhotos.known(uuid):"";}
    static void uploadPhoto(String id, byte[] image) { PhotoMediaClient.uploadPhoto(id, image); }

    /**
     * The frame is grabbed on the calling thread, then encoded and previewed on a worker thread.
     * capturing allows only one at a time and is reset in finally before the UI closure runs. If
     * the thread fails to start, the frame is closed and the exception is rethrown.
     */
    static void captureFrame(PhotoCameraScreen screen) throws IOException { Minecraft minecraft=Minecraft.m_91087_(); if(minecraft.f_91073_==null||minecraft.f_91074_==null) throw new IOException("已离开世界"); if(capturing) throw new IOException("上一张照片仍在处理，请稍后重试"); NativeImage frame = CameraPhoneView.capture(minecraft.m_91385_()); capturing=true; long generation=sessionGeneration; Thread thread=new Thread(() -> { try (frame) { if(generation!=sessionGeneration||screen.closed) return; byte[] png=PhotoStore.sanitize(frame.m_85121_()); NativeImage preview=PhotoMediaClient.previewImage(png); pendingUi.add(() -> { if(generation!=sessionGeneration||screen.closed||Minecraft.m_91087_().f_91080_!=screen) { preview.close(); return; } try { String id=UUID.randomUUID().toString(); install(id,preview); screen.captureReady(new Capture(id,png)); } catch (RuntimeException ex) { screen.captureFailed("预览生成失败，请重试"); } }); } catch (Exception ex) { pendingUi.add(() -> { if(generation==sessionGeneration&&!screen.closed) screen.captureFailed(Objects.toString(ex.getMessage(),"图片处理失败")); }); } finally { capturing=false; } }, "deadworld-photo-capture"); thread.setDaemon(true); try { thread.start(); } catch (RuntimeException ex) { frame.close(); capturing=false; throw ex; } }

    @SubscribeEvent
    public void render(TickEvent.RenderTickEvent event) {
        // Runs on both tick phases; queued UI work runs only at END, at most four closures per
        // frame, which spreads texture uploads across frames.
        PhotoMediaClient.drain();
        if (event.phase==TickEvent.Phase.END) for (int i=0;i<4;i++) { Runnable task=pendingUi.poll(); if (task==null) break; task.run(); }
        if (event.phase==TickEvent.Phase.END&&Minecraft.m_91087_().f_91080_ instanceof PhotoCameraScreen camera) camera.renderedFrame();
    }
    @SubscribeEvent public void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PhotoMediaClient.logout();
        LegacyStickerPhotos.clear();
        // Bumping both generations makes every in-flight worker result discard itself. Clearing
        // the decoder queue drops waiting tasks; a running decode still finishes but is ignored.
        // All textures are released before the map is emptied.
        importGeneration++; sessionGeneration++; importing=false; computerImporter=null; PhotoFilePicker.cancel(); decoding.clear(); decoder.getQueue().clear(); Minecraft minecraft=Minecraft.m_91087_(); if(minecraft.f_91080_ instanceof PhotoCameraScreen camera) camera.restore(); draft = new byte[0]; draftId = ""; album = new JsonArray(); status = ""; downloads.clear(); requested.clear(); failures.clear(); for (Texture texture : textures.values()) minecraft.m_91097_().m_118513_(texture.id()); textures.clear();
    }
    static void install(String id, NativeImage image) {
        // LegacyStickerPhotos.installed is called before the texture is built, so it runs even if
        // the install then fails.
        LegacyStickerPhotos.installed(id,image);
        Minecraft minecraft=Minecraft.m_91087_(); Texture old=textures.remove(id); if(old!=null) minecraft.m_91097_().m_118513_(old.id()); DynamicTexture texture=null;
        // Ownership passes to DynamicTexture once it is built. On failure it closes whichever
        // object holds the image and rethrows.
        try { texture = new DynamicTexture(image); textures.put(id, new Texture(minecraft.m_91097_().m_118490_("corporate_photo", texture), image.m_84982_(), image.m_85084_())); } catch (RuntimeException ex) { if (texture != null) texture.close(); else image.close(); throw ex; }
        // With access order, the first key is the least recently drawn, so a 13th photo evicts the
        // one not drawn for longest.
        while(textures.size()>12){String first=textures.keySet().iterator().next();Texture evicted=textures.remove(first);minecraft.m_91097_().m_118513_(evicted.id());}
    }
    /**
     * PhotoMediaClient sees each reply first. Chunks must continue exactly at the bytes already
     * received and may not overrun total. Example: total 100000 in 32768-byte parts arrives at
     * offsets 0, 32768, 65536 and 98304, the last being 1696 bytes, which triggers the decode.
     * Unrequested or still-decoding parts return before the screens and the sticker picker are
     * notified.
     */
    static void receive(PhotoPackets.Reply r) { if(PhotoMediaClient.receive(r)) return; try { if(!r.status().isBlank()) status=r.status(); if (r.kind().equals("list") || r.kind().equals("saved")) { album = JsonParser.parseString(r.json()).getAsJsonArray(); if(r.kind().equals("saved")&&r.id().equals(draftId)){draft=new byte[0];draftId="";} } else if (r.kind().equals("part")) { if(!PhotoStore.validId(r.id())||r.total()<33||r.total()>PhotoMediaPolicy.LEGACY_BYTES||r.offset()<0) throw new IOException("照片响应无效"); if(!requested.containsKey(r.id())||decoding.containsKey(r.id())) return; if(r.offset()==0){if(downloads.size()>=4)downloads.clear();downloads.put(r.id(),new ByteArrayOutputStream());} ByteArrayOutputStream output=downloads.get(r.id()); if(output==null||output.size()!=r.offset()||output.size()+r.data().length>r.total()) throw new IOException("照片分片响应无效"); output.write(r.data()); if(output.size()==r.total()){downloads.remove(r.id()); decodeRemote(r.id(), output.toByteArray());} }
        else if(r.kind().equals("error")){boolean activeUpload=Minecraft.m_91087_().f_91080_ instanceof PhotoCameraScreen screen&&(screen.photoId.equals(r.id())&&screen.photo.length>0&&!screen.saved); downloads.remove(r.id()); if(!activeUpload&&!r.id().equals(draftId)){decoding.remove(r.id()); discardLocal(r.id()); requested.put(r.id(),System.currentTimeMillis()); failure(r.id(), r.status().isBlank()?"无法读取照片，请稍后重试":r.status());}}
        // On any exception the request is stamped as failed and the status is set. Returning here
        // skips StickerPickerScreen.receive.
        if(Minecraft.m_91087_().f_91080_ instanceof PhotoScreen s) s.albumUpdated(r); else if(Minecraft.m_91087_().f_91080_ instanceof PhotoCameraScreen camera) camera.response(r); } catch (Exception ex) { downloads.remove(r.id()); requested.put(r.id(), System.currentTimeMillis()); failure(r.id(), status = "无法读取照片：" + ex.getMessage()); return; } StickerPickerScreen.receive(r); }
    /**
     * The registered texture location plus the source pixel size, which the preview methods use
     * for scaling.
     */
    record Texture(ResourceLocation id, int width, int height) {}
    /**
     * A preview texture id paired with the PNG bytes that an upload would send.
     */
    record Capture(String id, byte[] bytes) {}
}
