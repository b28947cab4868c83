/*
 * Part of the backend replacement (see Backend): the signed-in account's favorite (followed)
 * artists, as the app's FavoritesRequest sends them: the list (GET), an artist added (POST with
 * ArtistId and ArtistName), one removed (DELETE with its id in the path), several removed (PUT
 * with their Ids) or all of them (DELETE).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class Favorites {
    private Favorites() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> of(Backend.Account a) {
        return (Map<String, String>) a.data.computeIfAbsent("favorites", k -> new LinkedHashMap<String, String>());
    }

    static void register(Backend b) {
        String path = "/api/v1/user/favorites";
        b.route("*", path + "(?:/([^/]+))?", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            Map<String, String> favorites = of(call.account);
            synchronized (favorites) {
                switch (call.method) {
                    case "GET": {
                        JsonArray list = new JsonArray();
                        for (Map.Entry<String, String> e : favorites.entrySet()) {
                            JsonObject artist = new JsonObject();
                            artist.addProperty("ArtistId", e.getKey());
                            artist.addProperty("ArtistName", e.getValue());
                            artist.addProperty("order", list.size());
                            list.add(artist);
                        }
                        return Backend.Reply.ok(list);
                    }
                    case "POST": {
                        JsonObject body = call.json();
                        if (!body.has("ArtistId"))
                            return Backend.Reply.error(400, 400, "ArtistId required");
                        favorites.put(body.get("ArtistId").getAsString(),
                                body.has("ArtistName") && !body.get("ArtistName").isJsonNull() ? body.get("ArtistName").getAsString() : "");
                        break;
                    }
                    case "PUT":
                        if (call.json().has("Ids"))
                            for (JsonElement id : call.json().getAsJsonArray("Ids"))
                                favorites.remove(id.getAsString());
                        break;
                    case "DELETE":
                        if (call.group(1) != null)
                            favorites.remove(call.group(1));
                        else
                            favorites.clear();
                        break;
                    default:
                        return null;
                }
            }
            return new Backend.Reply(204, new byte[0], "application/json");
        });
    }
}
