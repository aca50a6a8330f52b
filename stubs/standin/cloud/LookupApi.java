/*
 * Part of the cloud stand-in (see CloudServer): look-ups that need no account data, the maker of a
 * network device by the first three bytes of its MAC address (NetworkScanner.makeAPICall).
 */
package standin.cloud;

import java.util.Locale;

import org.json.JSONObject;

final class LookupApi {

    private LookupApi() {
    }

    static void register(CloudServer server) {
        server.route("GET", "/api/v1/mac-vendors/{oui}", request -> {
            String oui = request.param("oui").replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
            JSONObject vendor = oui.length() < 6 ? null : server.find("macVendors", oui.substring(0, 6));
            if (vendor == null) {
                throw new CloudServer.HttpError(404, "Not Found");
            }
            synchronized (server.state()) {
                return AccountApi.data(AccountApi.resource("mac-vendors", vendor,
                        new JSONObject().put("name", vendor.optString("name"))));
            }
        });
    }
}
