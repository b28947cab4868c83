/*
 * Part of the backend replacement (see Backend): the subscription store. The plans each billing
 * store sells (catalog.json "plans", by the store key the app asks for).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

final class Store {
    private Store() {
    }

    static void register(Backend b) {
        b.route("GET", "/api/v1/ott/provider(?:/([^/]+)(?:/.*)?)?", call -> {
            JsonArray plans = new JsonArray();
            for (JsonElement plan : b.data.getAsJsonArray("plans"))
                if (call.group(1) == null || call.group(1).equalsIgnoreCase(plan.getAsJsonObject().get("provider").getAsString()))
                    plans.add(plan);
            return Backend.Reply.ok(plans);
        });
    }
}
