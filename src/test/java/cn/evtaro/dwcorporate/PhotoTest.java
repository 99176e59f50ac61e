/*
 * Exercises the phone camera, the computer's path import, the private album and the chat sticker
 * pack, both by clicking through screen dumps from the console and by sending photo packets
 * directly. Every test starts a fresh game in its own temporary directory, and uploads are split
 * into PhotoMediaPolicy.CHUNK pieces that the server checks for a consistent offset and total
 * before storing a photo under its id for one owner. Reads go through PhotoClient.fetch, and the
 * tests then inspect the client's textures and failures maps, its album array and its status text.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The camera and album and the sticker pack, through the photo packets and the console. */
class PhotoTest {
    /**
     * JUnit makes a new instance and a new directory for each test; only the restart test starts a
     * second game on the same directory.
     */
    @TempDir Path dir;
    Main game;

    @BeforeEach void start() { game = Main.start(dir); }

    @AfterEach void stop() { game.stop(); }

    void click(String label) {
        String screen = game.run("screen");
        // Matches a screen line of the form #number, widget type, then a quoted label containing
        // the text, and clicks that widget by its number; the label is quoted so characters in it
        // are matched literally.
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    /** Waits (up to 5 s) until the screen shows the text. */
    String await(String text) {
        String screen = "";
        // Checks the screen at most 50 times, waiting 100 ms between checks, and returns the last
        // dump, which the assertion includes in its failure message.
        for (int i = 0; i < 50 && !(screen = game.run("screen")).contains(text); i++) game.run("wait 100");
        assertTrue(screen.contains(text), screen);
        return screen;
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Random pixels seeded with the width give a PNG that barely compresses and is identical
        // on every run, so a 200 by 150 image spans more than two chunks.
        Random random = new Random(width);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    boolean listed(String id) {
        return PhotoClient.album.asList().stream().anyMatch(e -> e.getAsJsonObject().get("id").getAsString().equals(id));
    }

    @Test void anUploadInPartsIsSavedOnceAndListedAndSurvivesARestart() throws IOException {
        game.run("login bob");
        byte[] photo = png(200, 150);
        // More than two chunks guarantees at least three upload packets, so the reassembly path is
        // really exercised.
        assertTrue(photo.length > 2 * PhotoMediaPolicy.CHUNK);
        String id = UUID.randomUUID().toString();
        PhotoClient.uploadPhoto(id, photo);
        game.run("tick 5");
        assertTrue(listed(id) && PhotoClient.album.size() == 1, PhotoClient.album.toString());
        // The same id is uploaded again, and the album must still hold one entry, with a status
        // saying it was not saved twice.
        PhotoClient.uploadPhoto(id, photo);
        game.run("tick 5");
        assertEquals(1, PhotoClient.album.size());
        assertEquals("照片已在私人相册，未重复保存", PhotoClient.status);
        game.stop();
        // Restarting on the same directory shows that ownership was written to disk, since only
        // bob and not alice owns the id.
        game = Main.start(dir);
        assertTrue(PhotoStore.owns("bob", id) && !PhotoStore.owns("alice", id));
    }

    @Test void getSendsTheThumbnailToTheOwnerAndRefusesAStranger() throws IOException {
        game.run("login alice");
        game.run("login bob");
        String id = UUID.randomUUID().toString();
        PhotoClient.uploadPhoto(id, png(600, 400));
        game.run("tick 15");
        assertTrue(listed(id));
        PhotoClient.fetch(id);
        // Polls for up to 5 s until the texture for the id arrives.
        for (int i = 0; i < 50 && !PhotoClient.textures.containsKey(id); i++) game.run("wait 100");
        // A 600-pixel-wide original must come back narrower, so the server sent a thumbnail.
        assertTrue(PhotoClient.textures.get(id).width() < 600, "a thumbnail, not the original");
        game.run("login alice");
        PhotoClient.fetch(id);
        // The assertion below relies on the switch to alice leaving no texture for the id, so any
        // texture present would have come from her own fetch.
        game.run("tick");
        assertFalse(PhotoClient.textures.containsKey(id));
        assertEquals("照片不存在或无权查看", PhotoClient.failures.get(id));
    }

    @Test void aCapturedFrameIsSavedToTheAlbum() {
        game.run("login bob");
        game.run("phone");
        click("相机相册");
        await("0 / 100 张");
        click("拍照");
        // Two clicks on the capture button are needed before the local preview appears.
        click("拍照");
        await("本地预览 · 未上传");
        click("存入相册");
        await("已保留到私人相册");
        game.run("back");
        await("1 / 100 张");
        // The saved frame is stored 540 pixels high.
        assertEquals(540, PhotoClient.album.get(0).getAsJsonObject().get("height").getAsInt());
    }

    @Test void aFileImportedByPathOnTheComputerIsSavedAndNoOtherImportStartsWhileItUploads() throws IOException {
        Path file = Files.write(dir.resolve("import.png"), png(200, 150));
        game.run("login bob");
        game.run("computer");
        click("私人相册");
        click("按路径导入");
        Matcher box = Pattern.compile("(?m)^#(\\d+) EditBox").matcher(game.run("screen"));
        assertTrue(box.find());
        game.run("click " + box.group(1));
        game.run("type " + file);
        click("读取此文件并预览");
        await("本地预览已就绪");
        click("按路径导入");
        click("保存到私人相册");
        // The second click lands while the first upload is still running, and the single album
        // entry awaited below shows it started nothing new.
        click("保存到私人相册");
        // While the upload runs, the read-and-preview button is listed as inactive, so no other
        // import can begin.
        assertTrue(game.run("screen").contains("\"读取此文件并预览\" inactive"), game.run("screen"));
        await("01 · 200×150");
    }

    /** The board hires the players into AGRO (as in ChatTest). */
    void hire(String... names) {
        game.run("login boss");
        game.run("op boss");
        game.run("tick 20");
        for (String name : names) {
            game.run("login " + name);
            var actor = CorporateMod.actor(game.server().m_6846_().byName("boss"));
            // This hire uses the shorter Request form with seven fields and a STAFF wage of 100,
            // then reads the revision from a chat_sync reply before hiring.
            CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1, new CorporateService.Request("role_wage", "", "STAFF", 100, 0, 0, 0)));
            long revision = JsonParser.parseString(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1,
                    new CorporateService.Request("chat_sync", "", "", 0, 0, 0, 0))).json()).getAsJsonObject().get("revision").getAsLong();
            CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision, new CorporateService.Request("hire", name, "STAFF", 0, 0, 0, 0)));
        }
    }

    @Test void aCatalogStickerSentInTheChatIsAPhotoItsChannelCanRead() {
        hire("alice", "bob");
        game.run("login carol");
        game.run("login bob");
        game.run("phone");
        click("集团通讯");
        click("贴图");
        assertTrue(game.run("screen").contains("第 1 / 2 页"));
        // Sending the sticker stores it as a photo in the sender's album, as the count of 1 below
        // shows.
        click("kekw");
        await("查看");
        assertEquals(1, PhotoClient.album.size());
        String id = PhotoClient.album.get(0).getAsJsonObject().get("id").getAsString();
        for (String reader : new String[] {"alice", "carol"}) {
            game.run("login " + reader);
            PhotoClient.fetch(id);
            for (int i = 0; i < 20 && !PhotoClient.textures.containsKey(id) && !PhotoClient.failures.containsKey(id); i++) game.run("wait 100");
            // Alice was hired into AGRO and can read the sticker, while carol was only logged in
            // and cannot, so only alice gets a texture.
            assertEquals(reader.equals("alice"), PhotoClient.textures.containsKey(id), reader);
        }
    }

    @Test void aPhotoIdTypedIntoTheChannelByAnotherMemberIsNotShared() throws IOException {
        hire("alice", "bob", "carol");
        game.run("login bob");
        String id = UUID.randomUUID().toString();
        PhotoClient.uploadPhoto(id, png(64, 48));
        game.run("tick 5");
        // Bob first shares the photo with alice as a chat image, then alice pastes its id into a
        // chat message; each request must return a status starting with the same first character.
        for (String[] send : new String[][] {{"bob", "chat_image", "alice", "", id}, {"alice", "chat_send", "", "[[photo:" + id + "]]", ""}}) {
            var actor = CorporateMod.actor(game.server().m_6846_().byName(send[0]));
            long revision = JsonParser.parseString(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1,
                    new CorporateService.Request("chat_sync", "", "", 0, 0, 0, 0))).json()).getAsJsonObject().get("revision").getAsLong();
            assertTrue(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision,
                    new CorporateService.Request(send[1], send[2], "", 0, 0, 0, 0, 0, send[3], send[4]))).status().startsWith("已"));
        }
        for (String reader : new String[] {"alice", "carol"}) {
            game.run("login " + reader);
            PhotoClient.fetch(id);
            for (int i = 0; i < 20 && !PhotoClient.textures.containsKey(id) && !PhotoClient.failures.containsKey(id); i++) game.run("wait 100");
            // Alice, to whom bob sent it, can read it, but the id pasted into the channel gives
            // carol no access.
            assertEquals(reader.equals("alice"), PhotoClient.textures.containsKey(id), reader);
        }
        assertEquals("照片不存在或无权查看", PhotoClient.failures.get(id));
    }

    @Test void aWrongTotalOrOffsetIsRefused() throws IOException {
        game.run("login bob");
        byte[] photo = png(200, 150);
        byte[] first = Arrays.copyOf(photo, PhotoMediaPolicy.CHUNK);
        String offset = UUID.randomUUID().toString(), total = UUID.randomUUID().toString(), tiny = UUID.randomUUID().toString();
        // For the offset id, the first piece at 0 is followed by one at CHUNK + 1, which leaves a
        // gap.
        PhotoClient.send("upload", offset, 0, photo.length, first);
        PhotoClient.send("upload", offset, PhotoMediaPolicy.CHUNK + 1, photo.length, first);
        PhotoClient.send("upload", total, 0, photo.length, first);
        // For the total id, the second piece states a total one byte larger than the first piece
        // did.
        PhotoClient.send("upload", total, PhotoMediaPolicy.CHUNK, photo.length + 1, first);
        // A complete upload of only 20 bytes fails on size rather than on how it was split.
        PhotoClient.send("upload", tiny, 0, 20, Arrays.copyOf(photo, 20));
        game.run("tick");
        assertEquals("照片上传分片无效，请重试", PhotoClient.failures.get(offset));
        assertEquals("照片上传分片无效，请重试", PhotoClient.failures.get(total));
        assertEquals("照片大小无效，未保存", PhotoClient.failures.get(tiny));
        assertEquals(0, PhotoClient.album.size());
    }

    @Test void theAlbumHoldsAHundredPhotosAndAnotherOwnersIdIsRefused() throws IOException {
        game.run("login alice");
        game.run("login bob");
        byte[] photo = png(16, 16);
        // The loop runs LIMIT + 1 times, so exactly one upload goes past the limit.
        for (int i = 0; i <= PhotoStore.LIMIT; i++) PhotoClient.send("upload", UUID.randomUUID().toString(), 0, photo.length, photo);
        game.run("tick");
        assertEquals(PhotoStore.LIMIT, PhotoClient.album.size());
        assertEquals("私人相册已满（100 张），未保存", PhotoClient.status);
        String bobs = PhotoClient.album.get(0).getAsJsonObject().get("id").getAsString();
        game.run("login alice");
        // Alice tries to upload under bob's id; it is refused and ownership is unchanged.
        PhotoClient.send("upload", bobs, 0, photo.length, photo);
        game.run("tick");
        assertEquals("照片编号已被占用，未保存", PhotoClient.failures.get(bobs));
        assertTrue(PhotoStore.owns("bob", bobs) && !PhotoStore.owns("alice", bobs));
    }
}
