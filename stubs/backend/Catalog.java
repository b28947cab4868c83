/*
 * Part of the backend replacement (see Backend): the catalogue. Page blocks, content (by id, type,
 * genre, category or search text, with the fields the app asks for), genres, categories, artists
 * with their filmography, the recommender and the image endpoint, all from the "catalog" section
 * of the data file; images are the plain PNG files in images/ beside it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalog {
    private static final Pattern IMAGE_ID = Pattern.compile("/(?:contentId|headshot|art)/(\\w+)");

    private Catalog() {
    }

    static void register(Backend b) {
        JsonObject catalog = b.section("catalog");
        b.route("GET", "/catalog/blocks", call -> {
            JsonObject pages = catalog.getAsJsonObject("pages");
            JsonArray blocks = new JsonArray();
            for (String key : pages.keySet())
                if (call.query.get("page") == null || key.equalsIgnoreCase(call.query.get("page")))
                    blocks.add(page(key, pages.getAsJsonArray(key)));
            if (call.query.get("page") != null && blocks.isEmpty())
                return Backend.Reply.error(404, 404, "no page " + call.query.get("page"));
            JsonObject reply = new JsonObject();
            reply.add("blocks", blocks);
            return Backend.Reply.ok(reply);
        });
        b.route("GET", "/catalog/content", call -> {
            List<JsonObject> found = select(catalog, call.query);
            String top = call.query.get("top");
            if (top != null && found.size() > Integer.parseInt(top))
                found = found.subList(0, Integer.parseInt(top));
            Set<String> includes = call.query.containsKey("includes")
                    ? new HashSet<>(Arrays.asList(call.query.get("includes").split(","))) : null;
            JsonArray contents = new JsonArray();
            for (JsonObject title : found)
                contents.add(fields(title, includes));
            JsonObject array = new JsonObject();
            array.add("playContents", contents);
            JsonObject reply = new JsonObject();
            reply.add("playContentArray", array);
            // titles stay fresh for a while (the app keeps an answer's cache time with its items)
            return Backend.Reply.ok(reply).header("Cache-Control", "max-age=600");
        });
        b.route("GET", "/catalog/genres", call -> {
            JsonArray genres = new JsonArray();
            for (JsonElement name : catalog.getAsJsonArray("genres")) {
                JsonObject genre = new JsonObject();
                genre.add("description", name);
                genres.add(genre);
            }
            JsonObject array = new JsonObject();
            array.add("genres", genres);
            JsonObject reply = new JsonObject();
            reply.add("genreArray", array);
            return Backend.Reply.ok(reply);
        });
        b.route("GET", "/catalog/categories", call -> {
            JsonObject array = new JsonObject();
            array.add("playCategories", catalog.getAsJsonArray("categories"));
            JsonObject reply = new JsonObject();
            reply.add("playCategoryArray", array);
            return Backend.Reply.ok(reply);
        });
        b.route("GET", "/catalog/artists", call -> {
            JsonObject artist = null;
            for (JsonElement e : catalog.getAsJsonArray("artists"))
                if (e.getAsJsonObject().get("id").getAsString().equals(call.query.get("artistId")))
                    artist = e.getAsJsonObject().deepCopy();
            if (artist == null)
                return Backend.Reply.error(404, 404, "no artist " + call.query.get("artistId"));
            // the filmography: each title that credits the artist, with the artist's roles in it
            JsonArray contents = new JsonArray();
            for (JsonElement e : catalog.getAsJsonArray("titles")) {
                JsonObject title = e.getAsJsonObject();
                if (title.has("credits"))
                    for (JsonElement c : title.getAsJsonArray("credits"))
                        if (c.getAsJsonObject().get("id").getAsString().equals(artist.get("id").getAsString())) {
                            JsonObject content = new JsonObject();
                            content.add("contentId", title.get("contentId"));
                            content.add("contentType", title.get("contentType"));
                            content.add("title", title.get("title"));
                            content.add("releaseYear", title.get("releaseYear"));
                            content.add("keyedRoles", c.getAsJsonObject().get("keyedRoles"));
                            contents.add(content);
                        }
            }
            artist.add("contents", contents);
            JsonArray list = new JsonArray();
            list.add(artist);
            JsonObject artists = new JsonObject();
            artists.add("artist", list);
            JsonObject reply = new JsonObject();
            reply.add("artists", artists);
            return Backend.Reply.ok(reply);
        });
        // the recommender (on the API, image or recommender host, as the app picks it): the most
        // popular titles, leaving out the one a "more like" query is about
        b.route("GET", "(/images|/recommender)?/v\\d+/[^/]+/(recommendations|spoolup|carousel)(/.*)?", call -> {
            JsonArray items = new JsonArray();
            String about = call.query.getOrDefault("contentIdsCSV", "");
            for (JsonObject title : select(catalog, java.util.Map.of())) {
                if (title.get("contentId").getAsString().equals(about))
                    continue;
                JsonObject item = new JsonObject();
                item.addProperty("contentId", title.get("contentId").getAsString());
                item.add("title", title.get("title"));
                item.addProperty("order", items.size() + 1);
                items.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("name", "Recommended");
            reply.add("items", items);
            return Backend.Reply.ok(reply).header("Cache-Control", "max-age=600");
        });
        b.route("GET", "/images/.*", call -> {
            Matcher m = IMAGE_ID.matcher(call.path);
            InputStream in = m.find() ? Catalog.class.getResourceAsStream("images/" + m.group(1) + ".png") : null;
            if (in == null)
                in = Catalog.class.getResourceAsStream("images/none.png");
            try (InputStream png = in) {
                return new Backend.Reply(200, png.readAllBytes(), "image/png");
            }
        });
    }

    /** The page block of a page key with its rows. */
    private static JsonObject page(String key, JsonArray rows) {
        JsonObject page = new JsonObject();
        page.addProperty("blockType", "PAGE");
        page.addProperty("pageKey", key);
        page.add("blocks", rows);
        return page;
    }

    /**
     * The titles (and, for ids, seasons, episodes and extras anywhere in a tree) that a content
     * query names: contentIds, contentTypes, genreDescription, categoryKeys, searchString; ordered
     * by popularity, or by title for orderby=title.
     */
    private static List<JsonObject> select(JsonObject catalog, java.util.Map<String, String> query) {
        JsonArray titles = catalog.getAsJsonArray("titles");
        List<JsonObject> out = new ArrayList<>();
        if (query.containsKey("contentIds")) {
            for (String id : query.get("contentIds").split(",")) {
                JsonObject found = find(titles, id);
                if (found != null)
                    out.add(found);
            }
            return out;
        }
        Set<String> types = query.containsKey("contentTypes")
                ? new HashSet<>(Arrays.asList(query.get("contentTypes").toLowerCase(Locale.ROOT).split(","))) : null;
        String search = query.get("searchString");
        // seasons and episodes only where the query names their types
        List<JsonObject> pool = new ArrayList<>();
        if (types != null)
            all(titles, pool);
        else
            for (JsonElement e : titles)
                pool.add(e.getAsJsonObject());
        for (JsonObject title : pool) {
            if (types != null && !types.contains(title.get("contentType").getAsString().toLowerCase(Locale.ROOT)))
                continue;
            if (search != null && !title.get("title").getAsString().toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT)))
                continue;
            if (query.containsKey("genreDescription") && !has(title, "genres", "description", query.get("genreDescription")))
                continue;
            if (query.containsKey("categoryKeys") && !inCategory(catalog, title, query.get("categoryKeys")))
                continue;
            out.add(title);
        }
        Comparator<JsonObject> order = "title".equalsIgnoreCase(query.get("orderby"))
                ? Comparator.comparing(t -> t.get("title").getAsString())
                : Comparator.comparing((JsonObject t) -> t.has("popularity") ? t.get("popularity").getAsInt() : 0).reversed();
        out.sort(order);
        return out;
    }

    /** The titles with their seasons and episodes, in catalogue order. */
    private static List<JsonObject> all(JsonArray items, List<JsonObject> out) {
        for (JsonElement e : items) {
            out.add(e.getAsJsonObject());
            if (e.getAsJsonObject().has("childContent"))
                all(e.getAsJsonObject().getAsJsonArray("childContent"), out);
        }
        return out;
    }

    /** The product ids that the catalogue's titles carry, each once. */
    static Set<String> products(Backend b) {
        Set<String> out = new java.util.LinkedHashSet<>();
        for (JsonObject title : all(b.section("catalog").getAsJsonArray("titles"), new ArrayList<>()))
            if (title.has("product"))
                out.add(title.get("product").getAsString());
        return out;
    }

    static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("contentId").getAsString().equals(id))
                return item;
            for (String list : new String[] {"childContent", "previews", "bonusMaterials"})
                if (item.has(list)) {
                    JsonObject found = find(item.getAsJsonArray(list), id);
                    if (found != null)
                        return found;
                }
        }
        return null;
    }

    private static boolean has(JsonObject title, String list, String field, String value) {
        if (title.has(list))
            for (JsonElement e : title.getAsJsonArray(list))
                if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value))
                    return true;
        return false;
    }

    private static boolean inCategory(JsonObject catalog, JsonObject title, String keys) {
        // the category keys are looked up by their ids in the data's category list
        for (String key : keys.split(","))
            for (JsonElement c : catalog.getAsJsonArray("categories"))
                if (c.getAsJsonObject().get("key").getAsString().equalsIgnoreCase(key)
                        && has(title, "categories", "id", c.getAsJsonObject().get("id").getAsString()))
                    return true;
        return false;
    }

    /**
     * The title with only the asked-for fields (id, type and popularity always: a list answer
     * leaves a title the app holds in full as it is, so its full answer carries the popularity
     * that the app's lists sort on).
     */
    private static JsonObject fields(JsonObject title, Set<String> includes) {
        if (includes == null)
            return title;
        JsonObject out = new JsonObject();
        for (String key : title.keySet())
            if (key.equals("contentId") || key.equals("contentType") || key.equals("popularity") || includes.contains(key))
                out.add(key, title.get(key));
        return out;
    }
}
