/*
 * Data lookups behind the corporate computer apps, and the deep-cover identities a computer sync
 * token may switch an action to.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

final class CorporateData {
    private CorporateData() {}

    /** Deep covers by the UUID of the player they belong to. */
    static final Map<UUID, UnderCover> deepCovers = new ConcurrentHashMap<>();

    /** An identity the computer may act as while the sync token and phone id match. */
    record UnderCover(ServerPlayer player, Optional<String> mobile, String token) {}

    /** Takes the player's deep cover out of the map; the caller puts it back after the action. */
    static UnderCover deepCover(ServerPlayer player) {
        return deepCovers.remove(player.getUUID());
    }

    static String json(Object value) {
        return CorporateService.GSON.toJson(value);
    }

    /** The corporate view JSON of a player: the view of their employer (else the first company). */
    static JsonObject corporate(ServerPlayer player) {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        String symbol = CorporateService.symbol(state, actor, "");
        JsonObject view = CorporateService.view(state, snapshot, symbol, actor);
        CorporateService.taskView(view, state, symbol, actor, 0);
        return view;
    }

    static final class Structure {
        private Structure() {}

        /** The corporate state keeps no structures, so there is none to find. */
        static JsonObject first(CorporateService.Company company) {
            return null;
        }
    }

    static final class Command {
        private Command() {}

        /** The corporate state keeps no commands, so there is none to find. */
        static JsonObject find(CorporateService.Company company, String id) {
            return null;
        }
    }

    static final class Group {
        private Group() {}

        /** The company's task group of that id (TaskGroupService holds them), or null. */
        static JsonObject find(CorporateService.Company company, String id) {
            TaskGroupService.Group group = TaskGroupService.find(company, id);
            return group == null ? null : CorporateService.GSON.toJsonTree(group).getAsJsonObject();
        }
    }

    static final class Task {
        private Task() {}

        /** The company's task of that numeric id, or null. */
        static JsonObject find(CorporateService.Company company, String id) {
            for (TaskService.Task task : company.tasks)
                if (String.valueOf(task.id).equals(id)) return CorporateService.GSON.toJsonTree(task).getAsJsonObject();
            return null;
        }
    }

    static final class Chat {
        private Chat() {}

        /** The photo of the company's chat image message of that id, else null. */
        static String photo(CorporateService.Company company, String id) {
            for (CorporateChat.Message message : company.chat) {
                java.util.regex.Matcher photo = CorporateChat.PHOTO.matcher(message.text());
                if (String.valueOf(message.id()).equals(id) && photo.matches()) return photo.group(1);
            }
            return null;
        }
    }
}
