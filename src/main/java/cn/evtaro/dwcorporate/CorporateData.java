/*
 * Data lookups behind the corporate computer apps, and the deep-cover identities a computer sync
 * token may switch an action to.
 */
package cn.evtaro.dwcorporate;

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

    /** The corporate view JSON of a player. */
    static JsonObject corporate(ServerPlayer player) {
        throw new UnsupportedOperationException("J3");
    }

    static final class Structure {
        private Structure() {}

        static JsonObject first(CorporateService.Company company) {
            throw new UnsupportedOperationException("J3");
        }
    }

    static final class Command {
        private Command() {}

        static JsonObject find(CorporateService.Company company, String id) {
            throw new UnsupportedOperationException("J3");
        }
    }

    static final class Group {
        private Group() {}

        /** The task group of that id as stored, or an empty object. */
        static JsonObject find(CorporateService.Company company, String id) {
            TaskGroupService.Group group = TaskGroupService.find(company, id);
            return group == null ? new JsonObject() : CorporateService.GSON.toJsonTree(group).getAsJsonObject();
        }
    }

    static final class Task {
        private Task() {}

        /** The task of that id as stored (without the user identities), or an empty object. */
        static JsonObject find(CorporateService.Company company, String id) {
            for (TaskService.Task task : company.tasks)
                if (String.valueOf(task.id).equals(id)) {
                    JsonObject out = CorporateService.GSON.toJsonTree(task).getAsJsonObject();
                    out.remove("userAssignmentIdentity");
                    out.remove("userReviewIdentity");
                    return out;
                }
            return new JsonObject();
        }
    }

    static final class Chat {
        private Chat() {}

        static String photo(CorporateService.Company company, String id) {
            throw new UnsupportedOperationException("J19");
        }
    }
}
