// Stand-in for the economy mod's server side of the computer: app handlers by app key, fallback handlers by action name, replies to the player's computer screen.
package cn.evtaro.deadworldeconomy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class ComputerServer {
    public interface Handler { void handle(ServerPlayer player, String action, JsonObject body); }

    private static final Map<String, Handler> APPS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> ACTIONS = new ConcurrentHashMap<>();

    /** Handles every action of this app. */
    public static void app(String key, Handler handler) { APPS.put(key, handler); }

    /** Handles these action names for any app that has no handler of its own. */
    public static void actions(Set<String> names, Handler handler) { for (String name : names) ACTIONS.put(name, handler); }

    /** Sends a reply to the player's computer screen: the app's JSON (blank keeps the screen's data) and a status line. */
    public static void reply(ServerPlayer player, String app, String json, String status) {
        EconomyStandIn.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new EconomyStandIn.ComputerReply(cut(app, 64), json == null ? "" : json, cut(status, 512)));
    }

    private static String cut(String s, int max) {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    /** The player's phone id: its UUID text. */
    public static Optional<String> mobile(ServerPlayer player) { return Optional.of(player.m_20148_().toString()); }

    static void handle(ServerPlayer player, String app, String action, String json) {
        JsonObject body;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            reply(player, app, "", "请求内容无效");
            return;
        }
        Handler handler = APPS.get(app);
        if (handler == null && (handler = ACTIONS.get(action)) != null && !body.has("app")) body.addProperty("app", app);
        if (handler == null) { reply(player, app, "", "此应用暂无服务端：" + app); return; }
        try {
            handler.handle(player, action, body);
        } catch (RuntimeException e) {
            reply(player, app, "", String.valueOf(e.getMessage()));
            if (!(e instanceof IllegalArgumentException)) throw e;
        }
    }
}
