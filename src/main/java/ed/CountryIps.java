package ed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test addresses for the debug country override: country code to an IP address of that country,
 * sent as X-Forwarded-For so the backend answers as for that country. The debug settings list the
 * entries in this order after "NONE". No addresses are configured in this build, so only "NONE"
 * is offered.
 */
public final class CountryIps {

    public static final Map<String, String> map = Collections.unmodifiableMap(new LinkedHashMap<String, String>());

    private CountryIps() {
    }
}
