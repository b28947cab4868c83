/*
 * Part of the backend replacement (see Backend): what the app asks for while it starts. Device
 * setup issues a device id with the server's time; configuration and partner properties come
 * from the data file; the inbox and affiliates are its lists.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class Startup {
    private Startup() {
    }

    static void register(Backend b) {
        b.route("*", "/api/v1/device/setup", call -> {
            JsonObject device = new JsonObject();
            device.addProperty("generatedDeviceId", UUID.randomUUID().toString());
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            device.addProperty("serverUTCDateTime", utc.format(new Date()));
            return Backend.Reply.ok(device);
        });
        b.route("GET", "/api/v1/(session/)?configuration", call -> {
            if (call.group(1) != null && call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            return Backend.Reply.ok(b.section("configuration"));
        });
        b.route("GET", "/catalog/properties", call -> {
            JsonObject wrapper = new JsonObject();
            JsonObject array = new JsonObject();
            array.add("partnerProperties", b.data.getAsJsonArray("partnerProperties"));
            wrapper.add("partnerPropertyArray", array);
            return Backend.Reply.ok(wrapper);
        });
        b.route("GET", "/api/v1/messages", call -> Backend.Reply.ok(new JsonArray()));
        b.route("GET", "/api/v1/affiliates", call -> Backend.Reply.ok(b.data.getAsJsonArray("affiliates")));
    }
}
