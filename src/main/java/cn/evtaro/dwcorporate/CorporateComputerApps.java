/*
 * Server side of the corporate computer apps: install receives the lookups the apps answer from.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * Holds the server-side lookups that the corporate computer apps read. lookups stays null until
 * install has run.
 */
final class CorporateComputerApps {
    private CorporateComputerApps() {}

    record Lookups(Function<Object, String> json,
                   Function<CorporateService.Company, JsonObject> structureFirst,
                   BiFunction<CorporateService.Company, String, JsonObject> commandFind,
                   BiFunction<CorporateService.Company, String, JsonObject> groupFind,
                   BiFunction<CorporateService.Company, String, JsonObject> taskFind,
                   BiFunction<CorporateService.Company, String, String> chatPhoto,
                   Function<ServerPlayer, JsonObject> corporate) {}

    /**
     * Static and reassignable: a later install replaces all seven lookups together.
     */
    static Lookups lookups;

    static void install(Function<Object, String> json,
                        Function<CorporateService.Company, JsonObject> structureFirst,
                        BiFunction<CorporateService.Company, String, JsonObject> commandFind,
                        BiFunction<CorporateService.Company, String, JsonObject> groupFind,
                        BiFunction<CorporateService.Company, String, JsonObject> taskFind,
                        BiFunction<CorporateService.Company, String, String> chatPhoto,
                        Function<ServerPlayer, JsonObject> corporate) {
        lookups = new Lookups(json, structureFirst, commandFind, groupFind, taskFind, chatPhoto, corporate);
    }
}
