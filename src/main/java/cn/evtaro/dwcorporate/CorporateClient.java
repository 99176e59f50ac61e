/*
 * Wires the corporate features into the phone and computer on the client and routes each server
 * View packet to the screen it belongs to. installPhoneApp registers computer pages, event
 * listeners, badge sources, camera and photo hooks, and the phone app entries. receive first
 * checks the packet's JSON view flags, then looks for an open screen whose mobile flag and token
 * match the packet. The static fields are shared between the two. The chat entry records its
 * parent screen and the request time, and receive checks both before a chat_open reply may open a
 * new chat screen.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.PhoneAppExtensions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.common.MinecraftForge;

final class CorporateClient {

    /**
     * Used as the company argument by the task, material, chat and mail entries.
     */
    static String lastCompany = "AGRO";
    /**
     * Set when the chat entry is launched and cleared once the chat screen opens. A reply only
     * opens chat while this is still the current screen.
     */
    static Screen chatParent;
    /**
     * Request time in milliseconds for the pending chat_open; reset to 0 after use, so later
     * replies fail the 15000 ms window in receive.
     */
    static long chatRequested;

    static void installPhoneApp() {
        CorporateComputerPages.register();
        ComputerPhotoPage.register();
        ComputerMaterialPage.register();
        // story selects the page key: true pushes under "news", false under "settings".
        ComputerScreen.civic = (screen, story) -> screen.push(story ? "news" : "settings",
                new CivicComputerPage(screen, story));
        PhoneAppExtensions.register("dwcorporate:civic", "个人履历", "称号 / 自愿公开的世界纪事",
                -11174782, 0x16, CivicScreen::open);
        MinecraftForge.EVENT_BUS.register(new PhotoClient());
        MinecraftForge.EVENT_BUS.register(new CorporateNoticeClient());
        PhoneAppExtensions.registerBadgeSource("corporate", CorporateNoticeClient::badge);
        PhoneAppExtensions.registerBadgeColorSource("corporate-color", CorporateNoticeClient::badgeColor);
        // Must be assigned before the camera entry below, which reads PhoneAppExtensions.camera at
        // registration time; the same holds for corporateDirectory and the company entry.
        PhoneAppExtensions.camera = screen ->
                Minecraft.m_91087_().m_91152_(new PhotoScreen(screen, null));
        PhoneAppExtensions.liveCamera = screen -> PhotoCameraScreen.open(screen, "", null);
        PhoneAppExtensions.chatCamera = PhotoCameraScreen::open;
        PhoneAppExtensions.photoPicker = (screen, choose) ->
                Minecraft.m_91087_().m_91152_(PhotoScreen.picker(screen, choose));
        PhoneAppExtensions.chatPhotoPicker = (screen, choose) ->
                Minecraft.m_91087_().m_91152_(PhotoScreen.chatPicker(screen, choose));
        PhoneAppExtensions.photoViewer = (screen, choose) ->
                Minecraft.m_91087_().m_91152_(PhotoScreen.sharedViewer(screen, choose));
        PhoneAppExtensions.chatPhotoViewer = (screen, choose) ->
                Minecraft.m_91087_().m_91152_(PhotoScreen.chatViewer(screen, choose));
        PhoneAppExtensions.photoPreview = PhotoClient::preview;
        PhoneAppExtensions.corporateDirectory = screen -> {
            // refresh is called after the directory is handed to m_91152_, so the directory is
            // already the value receive checks in f_91080_ when a reply arrives.
            CorporateScreen directory = new CorporateScreen(true, "phone", screen);
            Minecraft.m_91087_().m_91152_(directory);
            directory.refresh();
        };
        PhoneAppExtensions.register("dwcorporate:company", "企业名录", "集团 / 职位 / 成员",
                -13083022, 0x0A, PhoneAppExtensions.corporateDirectory);
        PhoneAppExtensions.register("dwcorporate:tasks", "任务中心", "接单 / 提交报告",
                -10982330, 0x14, screen -> {
                    // Starts with an empty JsonObject; content arrives through update when receive
                    // matches the reply by mobile flag and token.
                    TaskScreen tasks = new TaskScreen(screen, true, "phone", lastCompany, new JsonObject());
                    Minecraft.m_91087_().m_91152_(tasks);
                    tasks.refresh();
                });
        PhoneAppExtensions.register("dwcorporate:materials", "物资委托", "物品交付 / 真实结算",
                -11506344, 0x15, screen -> MaterialTaskScreen.open(screen, "phone", true, lastCompany));
        PhoneAppExtensions.register("dwcorporate:camera", "相机相册", "拍照 / 任务举证",
                -9415835, 0x1E, PhoneAppExtensions.camera);
        PhoneAppExtensions.register("dwcorporate:chat", "集团通讯", "频道 / 私聊",
                -12751774, 0x28, screen -> {
                    // Chat does not open a screen here. It sends chat_open to the server, and
                    // receive opens CorporateChatScreen when the reply arrives.
                    chatParent = screen;
                    chatRequested = System.currentTimeMillis();
                    CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action("phone", true,
                            lastCompany, -1L, new CorporateService.Request("chat_open", "", "",
                            0L, 0, 0, 0)));
                });
        PhoneAppExtensions.register("dwcorporate:mail", "集团邮箱", "通知 / 辞职",
                -9281469, 0x32, screen -> {
                    CorporateMailboxScreen mail = new CorporateMailboxScreen(screen, true, "phone", lastCompany);
                    Minecraft.m_91087_().m_91152_(mail);
                    mail.refresh(true);
                });
        StickerPickerScreen.install();
    }
    static void receive(CorporatePackets.View packet) {
        // The cash journal gets the first look; if it consumes the packet, nothing else sees it.
        if (CorporateCashJournalClient.receive(packet)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Assumes the payload is a JSON object; any other JSON makes getAsJsonObject throw.
        JsonObject json = JsonParser.parseString(packet.json()).getAsJsonObject();
        // Flagged views go only to the active screen of that kind, and are dropped when none is
        // open.
        if (json.has("materialView")) {
            MaterialTaskScreen material = MaterialTaskScreen.active(minecraft.f_91080_);
            if (material != null) material.update(packet, json);
        } else if (json.has("rescueView")) {
            RescueScreen rescue = RescueScreen.active(minecraft.f_91080_);
            if (rescue != null) rescue.receive(json);
        } else if (json.has("civicView")) {
            CivicScreen civic = CivicScreen.active(minecraft.f_91080_);
            if (civic != null) civic.receive(json);
        } else if (json.has("noticeView")) {
            CorporateNoticeClient.update(json);
        }
        else if (minecraft.f_91080_ instanceof TextReportScreen report && report.receive(packet)) {
            return;
        } else if (json.has("mailView") && json.get("mailView").getAsBoolean()) {
            // Mail replies only reach a screen whose mobile flag and token both equal the
            // packet's, so a reply for another context is ignored.
            if (minecraft.f_91080_ instanceof ResignationScreen resignation
                    && resignation.mobile == packet.mobile()
                    && resignation.token.equals(packet.token())) {
                resignation.update(packet);
            } else if (minecraft.f_91080_ instanceof CorporateMailboxScreen mail
                    && mail.mobile == packet.mobile()
                    && mail.token.equals(packet.token())) {
                mail.update(packet);
            } else if (minecraft.f_91080_ instanceof TextReportScreen report
                    && report.parent instanceof CorporateMailboxScreen mail
                    && mail.mobile == packet.mobile()
                    && mail.token.equals(packet.token())) {
                mail.update(packet);
                boolean exists = !mail.locked() && mail.data.getAsJsonArray("mail").asList().stream()
                        .anyMatch(item -> CorporateMailboxScreen.num(item.getAsJsonObject(), "id")
                                == mail.selected);
                if (!exists) minecraft.m_91152_(mail);
            }
        } else if (json.has("chatView") && json.get("chatView").getAsBoolean()) {
            // An open chat screen takes every mobile chat packet whose token matches.
            if (minecraft.f_91080_ instanceof CorporateChatScreen chat
                    && packet.mobile() && chat.token.equals(packet.token())) chat.update(packet);
            else if (packet.open() && packet.mobile() && packet.token().equals("phone")
                    && System.currentTimeMillis() - chatRequested < 15000L
                    && minecraft.f_91080_ == chatParent && json.has("chatLocked")
                    && !json.get("chatLocked").getAsBoolean()) {
                CorporateChatScreen chat = new CorporateChatScreen(chatParent, packet.token(), json);
                chatRequested = 0L;
                chatParent = null;
                minecraft.m_91152_(chat);
            }
        } else if (minecraft.f_91080_ instanceof TaskGroupScreen group
                && group.mobile == packet.mobile() && group.token.equals(packet.token()))
            group.update(packet);
        else if (minecraft.f_91080_ instanceof CorporateJobsScreen jobs
                && jobs.mobile == packet.mobile() && jobs.token.equals(packet.token()))
            jobs.update(packet);
        else if (minecraft.f_91080_ instanceof TaskScreen tasks
                && tasks.mobile == packet.mobile() && tasks.token.equals(packet.token()))
            tasks.update(packet);
        else if (minecraft.f_91080_ instanceof CorporateScreen screen
                && screen.mobile == packet.mobile() && screen.token.equals(packet.token()))
            screen.update(packet);
        else if (packet.open() && !packet.mobile()
                && (minecraft.f_91080_ == null || PhoneAppExtensions.completesTransition(minecraft.f_91080_))) {
            PhoneAppExtensions.finishTransition();
            CorporateScreen screen = new CorporateScreen(false, packet.token(), null);
            screen.update(packet);
            minecraft.m_91152_(screen);
        }
    }

}
