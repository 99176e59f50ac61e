/*
 * Holds one shared Gson instance for view JSON; the class cannot be instantiated.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.Gson;

final class CorporateViewJson {
    static final Gson GSON = new Gson();
    private CorporateViewJson() {}
}
