/*
 * Corporate chat on the phone: company channel, private messages, defense channel, stickers and
 * images.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneAppExtensions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.regex.Matcher;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Holds the last view JSON in data. Every action goes out through CorporateMod.CHANNEL with token,
 * company and the view's revision, and each incoming view replaces data and rebuilds the widgets.
 * Modes: channel (recipient empty), private (recipient set), defense, and picking, which lists
 * colleagues in place of messages.
 */
final class CorporateChatScreen extends PanelScreen {
    final String token;
    /** The company the chat_open request was sent for. */
    String company = CorporateClient.lastCompany;
    JsonObject data;
    /** "" = the company channel, else the private partner. */
    String recipient = "";
    /**
     * Milliseconds of the last refresh or update.
     */
    long refreshed;
    /** defense shows the defence channel; picking lists the colleagues for a private chat. */
    boolean defense, picking;
    String draft = "";
    InlineStickerComposer composer;

    CorporateChatScreen(Screen parent, String token, JsonObject json) {
        super("集团通讯", 240, 420, parent);
        this.token = token; this.data = json;
        // A chatCompany in the view overrides the last company the client used.
        if (!str(json, "chatCompany").isBlank()) company = str(json, "chatCompany");
    }

    static String str(JsonObject object, String key) {
        // Gives "" for a null object, a missing key or a non-primitive value, so callers never see
        // null.
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    /** A view without chatLocked counts as locked. */
    boolean locked() { return !this.data.has("chatLocked") || "true".equals(str(this.data, "chatLocked")); }

    void send(String action, String text, String photo) {
        // The revision is -1 when the view has none. recipient is "" in channel and defense mode,
        // because those tabs clear it.
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token, true, company, data.has("revision") ? data.get("revision").getAsLong() : -1L,
                new CorporateService.Request(action, recipient, "", 0, 0, 0, 0, 0, text, photo)));
    }
    void refresh() { refreshed = System.currentTimeMillis(); send("chat_sync", "", ""); }
    void update(CorporatePackets.View view) {
        JsonObject next = JsonParser.parseString(view.json()).getAsJsonObject();
        // Captured before data is replaced, so the message lists before and after can be compared.
        String before = data.has("chatMessages") ? data.get("chatMessages").toString() : "";
        data = next; refreshed = System.currentTimeMillis();
        if (!str(next, "chatCompany").isBlank()) company = str(next, "chatCompany");
        // A send that went through shows up as a new message of our own: the draft is done.
        if (!draft.isBlank() && !before.equals(next.get("chatMessages").toString()) && messages().stream()
                .anyMatch(m -> str(m, "sender").equals(str(next, "actor")) && str(m, "text").equals(draft.strip()))) draft = "";
        status = view.status();
        // Widgets are rebuilt only once f_96541_ is set.
        if (f_96541_ != null) m_232761_();
    }

    List<JsonObject> messages() { return CorporateDefenseChannels.messages(data, false, defense ? "" : recipient, defense); }
    String conversation() { return defense ? "领地防御" : recipient.isEmpty() ? "集团频道" : "私聊 · " + recipient; }

    @Override void build() {
        phoneNav();
        // Each tab resets the other modes, so only one of channel, defense and picking is active
        // at a time.
        tab(18, 62, 64, 20, "频道", !defense && !picking && recipient.isEmpty(), () -> { defense = picking = false; recipient = ""; m_232761_(); });
        tab(88, 62, 64, 20, "防御", defense, () -> { defense = true; picking = false; recipient = ""; m_232761_(); });
        tab(158, 62, 64, 20, "私聊", picking || !recipient.isEmpty(), () -> { defense = false; picking = true; m_232761_(); });
        if (picking) {
            int y = 90;
            for (JsonElement element : data.has("chatMembers") ? data.getAsJsonArray("chatMembers") : new com.google.gson.JsonArray()) {
                JsonObject member = element.getAsJsonObject();
                // The viewer is left out. Entries step 38 from y 90 and stop past 320, so at most
                // seven colleagues are listed (y 90 to 318).
                if (str(member, "name").equals(str(data, "actor")) || y > 320) continue;
                entry(18, y, 204, 34, str(member, "name"), str(member, "roleLabel"), false, () -> { recipient = str(member, "name"); picking = false; m_232761_(); });
                y += 38;
            }
            return;
        }
        // Every build marks this conversation's notice read, under the key chat:<company>:defense,
        // chat:<company>:channel or chat:<company>:<partner>.
        CorporateNoticeClient.read("chat:" + company + ":" + (defense ? "defense" : recipient.isEmpty() ? "channel" : recipient));
        int y = 90;
        for (JsonObject message : visible()) {
            Matcher photo = CorporateChat.PHOTO.matcher(str(message, "text"));
            if (photo.matches()) button(170, y + 12, 52, 16, "查看", () -> PhoneAppExtensions.chatPhotoViewer.accept(this, photo.group(1)));
            // This walk uses the same heights as draw, so each view button lines up with its photo
            // row.
            y += height(message);
        }
        // The defense channel is read-only: it has no composer and no send keys.
        if (defense) return;
        // The composer is recreated on each build. draft refills it, and the responder keeps draft
        // up to date as the player types.
        composer = new InlineStickerComposer(f_96547_, 18, 270, 204, 44, Component.m_237113_("输入消息，可插入表情"), Component.m_237113_("消息"),
                () -> scale, () -> ox, () -> oy);
        composer.m_239313_(InlineStickerText.MAX_TEXT);
        composer.m_240159_(draft);
        composer.m_239273_(text -> draft = text);
        m_142416_(composer);
        button(18, 318, 48, 20, "表情", () -> f_96541_.m_91152_(new ChannelStickerPicker(this, id -> composer.insertSticker(id))));
        button(70, 318, 48, 20, "相册", () -> PhoneAppExtensions.chatPhotoPicker.accept(this, id -> send("chat_image", "", id)));
        button(122, 318, 48, 20, "贴图", () -> PhoneAppExtensions.chatStickerPicker.accept(this, id -> send("chat_image", "", id)));
        // draft is not cleared here; update clears it once the sent text comes back as the
        // viewer's own message.
        button(174, 318, 48, 20, "发送", () -> send("chat_send", draft, ""));
    }

    /** The newest messages that fit above the composer, oldest first. */
    List<JsonObject> visible() {
        List<JsonObject> all = messages();
        // The space ends above the composer at y 270 (90 + 176). Defense has no composer and gets
        // 270. Example: messages 36 high fit four in 176 (144 used), because a fifth would need
        // 180.
        int room = defense ? 270 : 176, from = all.size();
        while (from > 0 && room - height(all.get(from - 1)) >= 0) room -= height(all.get(--from));
        return all.subList(from, all.size());
    }
    int height(JsonObject message) {
        // A 14-pixel sender line, then the body (34 for a photo, otherwise the text laid out at
        // width 200), then a 4-pixel gap.
        return 14 + (CorporateChat.PHOTO.matcher(str(message, "text")).matches() ? 34 : InlineStickerRenderer.layout(str(message, "text"), f_96547_, 200).height()) + 4;
    }

    @Override void draw(GuiGraphics g) {
        phoneHeader(g, "集团通讯", conversation());
        // With fewer than two members listed, there is no one to pick.
        if (picking) { if (!data.has("chatMembers") || data.getAsJsonArray("chatMembers").size() < 2) text(g, "暂无可私聊的在职同事", 23, 96, 194, MUTED); phoneStatus(g); return; }
        int y = 90;
        List<JsonObject> shown = visible();
        if (shown.isEmpty()) text(g, defense ? "暂无领地防御通报" : "暂无消息，发送第一条吧", 23, 96, 194, MUTED);
        for (JsonObject message : shown) {
            String sender = str(message, "sender").equals("system") ? "系统" : str(message, "sender");
            // Private messages show the recipient after an arrow.
            text(g, sender + " · " + str(message, "roleLabel") + (str(message, "recipient").isEmpty() ? "" : " → " + str(message, "recipient")), 20, y, 200, GOLD);
            Matcher photo = CorporateChat.PHOTO.matcher(str(message, "text"));
            if (photo.matches()) InlineStickerRenderer.photo(g, photo.group(1), 20, y + 14, 60, 34);
            else InlineStickerRenderer.draw(g, f_96547_, InlineStickerRenderer.layout(str(message, "text"), f_96547_, 200), 20, y + 14, INK);
            y += height(message);
        }
        phoneStatus(g);
    }
}
