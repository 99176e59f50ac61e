/*
 * Provides a company view method that writes into a caller-supplied JSON object, and an action
 * method that returns a string result.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

public final class CorporateFinance {
    private CorporateFinance() {
    }

    public static void view(JsonObject out, CorporateService.Company company, CorporateService.Actor actor) {
    }

    static String act(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        return null;
    }
}
