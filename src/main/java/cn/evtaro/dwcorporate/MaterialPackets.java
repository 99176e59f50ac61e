/*
 * The material-task request from MaterialTaskScreen to the server: a request id, the screen's
 * token, the company and one operation with its JSON body. The server answers with a
 * CorporatePackets.View carrying materialView JSON.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * A client Request is decoded, handled on the server thread through process, and turned by reply
 * into a View sent back to the same player; refusals arrive as IllegalArgumentException, whose
 * message becomes the status the client shows.
 */
public final class MaterialPackets {
    private MaterialPackets() {}

    /** The member as text: "" when missing or JSON null, any primitive through getAsString. */
    static String text(JsonObject root, String name) {
        // A member present as JSON null passes has but is not a primitive, so it also gives ""; a
        // JSON number 12 comes back as "12".
        if (root == null || !root.has(name)) return "";
        JsonElement value = root.get(name);
        return value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static void process(ServerPlayer player, Request packet) {
        CorporatePackets.send(player, reply(player, packet));
    }

    /**
     * Runs one operation through MaterialTaskService and answers with the materialView block: a
     * refused operation gives okay false and its message as status; every answer but keepalive
     * carries the view after it, a preview also the delivery preview.
     */
    static CorporatePackets.View reply(ServerPlayer player, Request packet) {
        // company and requestId are echoed so the client can match the answer to its request.
        JsonObject root = new JsonObject();
        root.addProperty("materialView", true);
        root.addProperty("company", packet.company());
        root.addProperty("requestId", packet.requestId());
        String status;
        boolean okay = true;
        try {
            status = run(player, packet, body(packet.json()), root);
        } catch (IllegalArgumentException refused) {
            okay = false;
            status = refused.getMessage();
        }
        if (!packet.operation().equals("keepalive")) {
            try {
                root.add("view", view(player, packet.company()));
            } catch (IllegalArgumentException refused) {
                // A refusal from the operation keeps its own message; a failing view only supplies
                // the status when the operation itself succeeded.
                if (okay) status = refused.getMessage();
                okay = false;
            }
        }
        root.addProperty("okay", okay);
        // The token and mobile flag from the request go back unchanged.
        return new CorporatePackets.View(packet.token(), packet.mobile(), false, status, root.toString());
    }

    private static String run(ServerPlayer player, Request packet, JsonObject body, JsonObject root) {
        String company = packet.company();
        return switch (packet.operation()) {
            case "view", "keepalive" -> "";
            // The publish body is mapped onto a generic task_publish request; group becomes 1 or 0
            // and publicMinutes is carried inside the "D1:" string.
            case "publish" -> MaterialTaskService.publishFromView(player, company, text(body, "requestId"),
                    text(body, "publishPermit"), new CorporateService.Request("task_publish", "", "D1:" + number(body, "publicMinutes"),
                            number(body, "reward"), (int) number(body, "minutes"), (int) number(body, "contribution"),
                            bool(body, "group") ? 1 : 0, 0L, text(body, "description"), ""),
                    requirements(body), bool(body, "external"));
            case "claim" -> MaterialTaskService.claim(player, company, number(body, "task"), text(body, "group"));
            case "preview" -> {
                JsonObject preview = MaterialTaskService.preview(player, company, number(body, "task"));
                root.add("preview", preview);
                // The status depends on whether any preview quantity is above zero, so an
                // inventory without needed items still gets a preview but a different prompt.
                yield preview.getAsJsonArray("quantities").asList().stream().anyMatch(q -> q.getAsInt() > 0)
                        ? "请核对本次交付数量后确认" : "背包中没有本任务仍需的准确物品";
            }
            case "confirm" -> MaterialTaskService.confirm(player, text(body, "token"));
            case "cancel" -> MaterialTaskService.cancel(player, company, number(body, "task"), text(body, "reason"),
                    number(body, "revision"));
            // An unknown operation is refused like any other, so the client still gets okay false
            // together with a view.
            default -> throw new IllegalArgumentException("未知物资委托操作");
        };
    }

    /** The GOVERNMENT desk has no material tasks of its own: an empty view that offers nothing. */
    private static JsonObject view(ServerPlayer player, String company) {
        // Any desk other than GOVERNMENT delegates to MaterialTaskService; the view built here
        // keeps the same keys with empty lists and canPublish false.
        if (!company.equals("GOVERNMENT")) return MaterialTaskService.view(player, company);
        JsonObject view = new JsonObject();
        view.addProperty("company", company);
        view.addProperty("revision", CorporateLedgerApi.snapshot().revision());
        view.addProperty("actor", CorporateMod.actor(player).name());
        view.addProperty("canPublish", false);
        view.add("tasks", new JsonArray());
        view.add("groups", new JsonArray());
        return view;
    }

    private static JsonObject body(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            // Malformed JSON and a body that is not an object both become a refusal rather than an
            // unhandled exception.
            throw new IllegalArgumentException("请求内容无效");
        }
    }

    /** Whole numbers, also sent as strings (task ids); anything else is refused. */
    private static long number(JsonObject body, String name) {
        try {
            // Missing or empty members read as 0; the text is trimmed, so " 42 " parses, while
            // "4.5" or a value beyond the long range is refused.
            return text(body, name).isEmpty() ? 0L : Long.parseLong(text(body, name).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("请核对整数金额、期限及编号");
        }
    }

    private static boolean bool(JsonObject body, String name) {
        // A JSON boolean true arrives as the text "true"; every other value, including "yes",
        // reads as false.
        return text(body, name).equals("true") || text(body, name).equals("1");
    }

    private static List<TaskMaterialDelivery.Requirement> requirements(JsonObject body) {
        try {
            List<TaskMaterialDelivery.Requirement> list = CorporateService.GSON.fromJson(body.get("requirements"),
                    new TypeToken<List<TaskMaterialDelivery.Requirement>>() {}.getType());
            // A missing requirements member reaches Gson as null, which yields null and so an
            // empty list.
            return list == null ? List.of() : list;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("物资需求格式无效");
        }
    }

    public record Request(String requestId, String token, boolean mobile, String company, String operation,
                          String json) {
        public static void encode(Request packet, FriendlyByteBuf buffer) {
            // Field order and length limits must match decode, or the receiving side reads the
            // fields out of step.
            buffer.m_130072_(packet.requestId, 36);
            buffer.m_130072_(packet.token, CorporatePackets.TOKEN);
            buffer.writeBoolean(packet.mobile);
            buffer.m_130072_(packet.company, 16);
            buffer.m_130072_(packet.operation, 16);
            buffer.m_130072_(packet.json, 8192);
        }

        public static Request decode(FriendlyByteBuf buffer) {
            return new Request(buffer.m_130136_(36), buffer.m_130136_(CorporatePackets.TOKEN), buffer.readBoolean(),
                    buffer.m_130136_(16), buffer.m_130136_(16), buffer.m_130136_(8192));
        }

        public static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // Only packets travelling to the server with a known sender are processed, and the
            // work is queued onto the server thread; the packet is marked handled either way.
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && sender != null)
                context.enqueueWork(() -> process(sender, packet));
            context.setPacketHandled(true);
        }
    }
}
