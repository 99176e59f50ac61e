/*
 * The server's photo album store, also used on the client for its pure checks: validId accepts
 * only canonical UUID ids and sanitize re-encodes a PNG through PhotoMediaPolicy. On the server,
 * handle answers the photo protocol (list, upload, get, full, cancelphoto). Photos live in the
 * world's folder (dwcorporate-photos: original, thumbnail and an index naming each owner by ledger
 * key), so they survive a restart; the index is read again whenever a new server asks.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

public final class PhotoStore {
    /** Photos a player may keep ("N / 100 张"). */
    static final int LIMIT = 100;
    private static final Gson GSON = new Gson();
    /** A saved photo: owner is the ledger key, width and height the original's, bytes both files. */
    private record Photo(String id, String owner, int width, int height, long bytes, long created) {}
    /** The one upload a player has in progress; a new upload replaces it. */
    private record Upload(String id, PhotoMediaTransfer transfer) {}
    private static MinecraftServer loaded;
    private static Path folder;
    private static final Map<String, Photo> PHOTOS = new LinkedHashMap<>();
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    private PhotoStore() {}

    /** True only for a canonical 36-character UUID string. */
    static boolean validId(String id) {
        if (id == null || id.length() != 36) return false;
        try {
            return UUID.fromString(id).toString().equals(id);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static byte[] sanitize(byte[] bytes) throws IOException {
        return PhotoMediaPolicy.sanitize(bytes);
    }

    /** A saved photo with this id belongs to this ledger key (TaskService checks submissions). */
    static synchronized boolean owns(String ownerKey, String photoId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || ownerKey == null || !validId(photoId)) return false;
        Photo photo = load(server).get(photoId);
        return photo != null && photo.owner().equals(ownerKey);
    }

    static synchronized void handle(ServerPlayer player, PhotoPackets.Request request) {
        load(player.f_8924_);
        String key = CorporateLedgerApi.playerKey(player.m_36316_().getName());
        if (key == null) { reply(player, error(request.id(), "账户无效，不能使用相册")); return; }
        switch (request.kind()) {
            case "list" -> reply(player, new PhotoPackets.Reply("list", "", 0, 0, new byte[0], album(key), ""));
            case "upload" -> upload(player, key, request);
            case "get", "full" -> send(player, key, request.kind(), request.id());
            case "cancelphoto" -> {
                Upload upload = UPLOADS.get(player.m_20148_());
                if (upload != null && upload.id().equals(request.id())) drop(player.m_20148_());
            }
            default -> reply(player, error(request.id(), "未知照片请求"));
        }
    }

    private static void upload(ServerPlayer player, String key, PhotoPackets.Request request) {
        UUID uploader = player.m_20148_();
        String id = request.id();
        try {
            if (!validId(id)) throw new IOException("照片编号无效");
            Photo saved = PHOTOS.get(id);
            if (saved != null) {
                if (!saved.owner().equals(key)) throw new IOException("照片编号已被占用，未保存");
                // A retry of a saved photo is answered at its first chunk and stored nothing again.
                if (request.offset() == 0) reply(player, saved(id, key, "照片已在私人相册，未重复保存"));
                return;
            }
            Upload upload = UPLOADS.get(uploader);
            if (request.offset() == 0) {
                if (count(key) >= LIMIT) throw new IOException("私人相册已满（" + LIMIT + " 张），未保存");
                if (upload != null) upload.transfer().cancel();
                try {
                    upload = new Upload(id, new PhotoMediaTransfer(request.total()));
                } catch (IOException invalid) {
                    throw new IOException("照片大小无效，未保存");
                }
                UPLOADS.put(uploader, upload);
            } else if (upload == null || !upload.id().equals(id)) {
                throw new IOException("照片上传分片无效，请重试");
            }
            try {
                upload.transfer().append(request.offset(), request.total(), request.data());
            } catch (IOException invalid) {
                throw new IOException("照片上传分片无效，请重试");
            }
            if (upload.transfer().size() < request.total()) return;
            UPLOADS.remove(uploader);
            PhotoMediaPolicy.Prepared prepared = PhotoMediaPolicy.prepare(upload.transfer().toByteArray());
            long bytes = prepared.original().length + prepared.thumbnail().length;
            if (PHOTOS.values().stream().mapToLong(Photo::bytes).sum() + bytes > PhotoMediaPolicy.ALBUM_BYTES)
                throw new IOException("服务器相册空间已满，未保存");
            store(new Photo(id, key, prepared.width(), prepared.height(), bytes, System.currentTimeMillis()), prepared);
            reply(player, saved(id, key, "已保存到私人相册"));
        } catch (IOException failure) {
            Upload upload = UPLOADS.get(uploader);
            if (upload != null && upload.id().equals(id)) drop(uploader);
            reply(player, error(id, failure.getMessage()));
        }
    }

    private static void drop(UUID uploader) {
        Upload upload = UPLOADS.remove(uploader);
        if (upload != null) upload.transfer().cancel();
    }

    /** get sends the thumbnail as "part" chunks, full the original as "fullpart" chunks. */
    private static void send(ServerPlayer player, String key, String kind, String id) {
        Photo photo = validId(id) ? PHOTOS.get(id) : null;
        // A stranger learns nothing more than a missing photo would tell.
        if (photo == null || !readable(player, key, photo)) { reply(player, error(id, "照片不存在或无权查看")); return; }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file(id, kind.equals("get")));
        } catch (IOException failure) {
            reply(player, error(id, "照片读取失败，请稍后重试"));
            return;
        }
        String part = kind.equals("get") ? "part" : "fullpart";
        for (int offset = 0; offset < bytes.length; offset += PhotoMediaPolicy.CHUNK) {
            reply(player, new PhotoPackets.Reply(part, id, offset, bytes.length,
                    Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + PhotoMediaPolicy.CHUNK)), "", ""));
        }
    }

    /**
     * Readers: the owner, the reviewer of a task whose submission carries the photo, a chat partner
     * shown it, and whoever the rescue contracts let read it.
     */
    private static boolean readable(ServerPlayer player, String key, Photo photo) {
        return photo.owner().equals(key) || shared(player, photo.id(), photo.owner()) || RescueService.canReadPhoto(player, photo.id());
    }

    /** A task reviewer, or a reader of the owner's chat message [[photo:id]] (CorporateChat.send) as the chat view shows it. */
    private static boolean shared(ServerPlayer player, String id, String owner) {
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.State state = CorporateService.read(CorporateLedgerApi.snapshot());
        for (CorporateService.Company company : state.companies.values()) {
            for (TaskService.Task task : company.tasks) {
                if ((id.equals(task.photo) || task.groupReports.values().stream().anyMatch(report -> id.equals(report.photo)))
                        && TaskUserReview.mayReview(company, actor, task)) return true;
            }
        }
        String text = "[[photo:" + id + "]]";
        return CorporateService.employer(state, actor.name()).map(state.companies::get).map(company -> company.chat.stream()
                .anyMatch(message -> message.text().equals(text) && message.sender().equals(owner) && (message.recipient().isEmpty() || message.recipient().equals(actor.name()))))
                .orElse(false);
    }

    private static long count(String key) {
        return PHOTOS.values().stream().filter(photo -> photo.owner().equals(key)).count();
    }

    /** The owner's album, newest first: [{id, width, height}]. */
    private static String album(String key) {
        List<Photo> photos = new ArrayList<>(PHOTOS.values());
        JsonArray album = new JsonArray();
        for (int i = photos.size() - 1; i >= 0; i--) {
            Photo photo = photos.get(i);
            if (!photo.owner().equals(key)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", photo.id());
            entry.addProperty("width", photo.width());
            entry.addProperty("height", photo.height());
            album.add(entry);
        }
        return album.toString();
    }

    private static PhotoPackets.Reply saved(String id, String key, String status) {
        return new PhotoPackets.Reply("saved", id, 0, 0, new byte[0], album(key), status);
    }

    private static PhotoPackets.Reply error(String id, String status) {
        return new PhotoPackets.Reply("error", validId(id) ? id : "", 0, 0, new byte[0], "", status);
    }

    /** The computer's photo page sees each reply first. */
    private static void reply(ServerPlayer player, PhotoPackets.Reply reply) {
        if (!ComputerPhotos.capture(player, reply)) CorporateMod.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), reply);
    }

    private static Path file(String id, boolean thumbnail) {
        return folder.resolve(id + (thumbnail ? ".thumb.png" : ".png"));
    }

    /** Reads the index once per server; an entry whose files fail the stored-size checks is left out. */
    private static Map<String, Photo> load(MinecraftServer server) {
        if (server == loaded) return PHOTOS;
        loaded = server;
        folder = server.m_129843_(LevelResource.f_78182_).resolve("dwcorporate-photos");
        PHOTOS.clear();
        UPLOADS.clear();
        Path index = folder.resolve("photos.json");
        if (!Files.isRegularFile(index)) return PHOTOS;
        try {
            Photo[] photos = GSON.fromJson(Files.readString(index), Photo[].class);
            for (Photo photo : photos == null ? new Photo[0] : photos) if (valid(photo)) PHOTOS.put(photo.id(), photo);
        } catch (IOException | RuntimeException failure) {
            LoggerFactory.getLogger("dwcorporate").warn("photo index unreadable: {}", failure.toString());
        }
        return PHOTOS;
    }

    private static boolean valid(Photo photo) {
        try {
            if (photo == null || !validId(photo.id()) || photo.owner() == null || photo.owner().isBlank()) return false;
            byte[] thumbnail = Files.readAllBytes(file(photo.id(), true));
            int[] size = PhotoMediaPolicy.pngDimensions(thumbnail);
            return PhotoMediaPolicy.validStored(photo.width(), photo.height(), (int) Math.min(Integer.MAX_VALUE, Files.size(file(photo.id(), false))))
                    && PhotoMediaPolicy.legacyDimensions(size[0], size[1], thumbnail.length);
        } catch (IOException failure) {
            return false;
        }
    }

    /** Files first, then the index; the photo counts as saved only once the index names it. */
    private static void store(Photo photo, PhotoMediaPolicy.Prepared prepared) throws IOException {
        try {
            Files.createDirectories(folder);
            write(file(photo.id(), false), prepared.original());
            write(file(photo.id(), true), prepared.thumbnail());
            List<Photo> photos = new ArrayList<>(PHOTOS.values());
            photos.add(photo);
            write(folder.resolve("photos.json"), GSON.toJson(photos).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            throw new IOException("照片保存失败，请稍后重试");
        }
        PHOTOS.put(photo.id(), photo);
    }

    private static void write(Path path, byte[] bytes) throws IOException {
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
