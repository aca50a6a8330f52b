/*
 * Part of the cloud stand-in (see CloudServer): the account area. Sign-in and tokens, the signed-in
 * user, password recovery, the account's users with address and phones, preferences, the dealer's
 * branding, the account's devices and camera plan, and push tokens.
 */
package standin.cloud;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the account routes on the given CloudServer and answers them from the server's shared
 * JSON state, locking that state object while it reads or changes it. The token and
 * password-recovery routes are public, and the others work from the signed-in caller, whose
 * account is its parentId. Callers see the users that share their parentId. They see the devices a
 * deviceUsers entry grants them, and an owner also sees the devices whose accountId is its own id.
 * Replies take the {"data":{"id","type","attributes"}} shape, with the attributes picked out of
 * the stored objects by key.
 */
final class AccountApi {

    private static final String[] USER_KEYS = { "username", "email", "nameFirst", "nameLast", "uType", "userType",
            "parentId", "dealerId", "lastLogin" };
    private static final String[] ADDRESS_KEYS = { "stNumber", "address1", "address2", "city", "state", "zipCode" };
    private static final String[] PHONE_KEYS = { "cellText", "phonePriContact", "phoneSecContact" };
    private static final String[] DEVICE_KEYS = { "friendlyName", "programId", "autoCfg", "versionId", "onlineStatus",
            "mac", "timezone", "featuresSelected", "armingLevel", "sn" };

    private AccountApi() {
    }

    static void register(CloudServer server) {
        server.publicRoute("POST", "/oauth/token", request -> token(server, request));
        server.publicRoute("POST", "/api/v1/users/password-recovery", request -> recovery(server, request));
        server.route("GET", "/api/v1/users/self", request -> {
            synchronized (server.state()) {
                return data(resource("users", request.user(), pick(request.user(), USER_KEYS)));
            }
        });
        server.route("GET", "/api/v1/users", request -> {
            synchronized (server.state()) {
                JSONArray users = new JSONArray();
                for (JSONObject user : accountUsers(server, request.user())) {
                    users.put(resource("users", user, pick(user, USER_KEYS)));
                }
                return server.page(request, users);
            }
        });
        server.route("GET", "/api/v1/users/{id}/address", request -> part(server, request, "address", ADDRESS_KEYS, false));
        server.route("PATCH", "/api/v1/users/{id}/address", request -> part(server, request, "address", ADDRESS_KEYS, true));
        server.route("GET", "/api/v1/users/{id}/phones", request -> part(server, request, "phones", PHONE_KEYS, false));
        server.route("PATCH", "/api/v1/users/{id}/phones", request -> part(server, request, "phones", PHONE_KEYS, true));
        server.route("GET", "/api/v1/users/{id}/preferences", request -> {
            synchronized (server.state()) {
                return preferences(server, sameAccountUser(server, request));
            }
        });
        server.route("PATCH", "/api/v1/users/{id}/preferences/{key}", request -> setPreference(server, request));
        server.route("GET", "/api/v1/dealers/{id}/branding", request -> {
            synchronized (server.state()) {
                JSONObject dealer = server.find("dealers", request.param("id"));
                if (dealer == null || !dealer.optString("id").equals(request.user().optString("dealerId"))) {
                    throw new CloudServer.HttpError(404, "Not Found");
                }
                return data(resource("branding", dealer, new JSONObject(dealer.getJSONObject("branding").toString())));
            }
        });
        server.route("GET", "/api/v1/devices", request -> {
            synchronized (server.state()) {
                String type = request.query("type");
                JSONArray devices = new JSONArray();
                for (JSONObject device : visibleDevices(server, request.user())) {
                    if (type == null || type.equals(device.optString("kind"))) {
                        devices.put(resource("devices", device, pick(device, DEVICE_KEYS)));
                    }
                }
                return server.page(request, devices);
            }
        });
        server.route("PATCH", "/api/v1/devices/{id}", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                JSONObject device = visibleDevice(server, request);
                if (!isAccountUser(request.user())) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                if (body.has("friendlyName")) {
                    String name = body.optString("friendlyName").trim();
                    if (name.isEmpty()) {
                        throw new CloudServer.HttpError(422, "friendlyName is empty");
                    }
                    device.put("friendlyName", name);
                }
                if (body.has("timezone")) {
                    device.put("timezone", body.optString("timezone"));
                }
                return data(resource("devices", device, pick(device, DEVICE_KEYS)));
            }
        });
        server.route("GET", "/api/v1/camera-plans", request -> {
            synchronized (server.state()) {
                JSONObject user = request.user();
                JSONObject account = server.find("accounts", user.optString("parentId"));
                JSONArray plans = new JSONArray();
                if (account != null && account.optJSONObject("cameraPlan") != null) {
                    JSONObject attributes = new JSONObject(account.getJSONObject("cameraPlan").toString());
                    int cameras = 0;
                    for (JSONObject device : visibleDevices(server, user)) {
                        cameras += "camera".equals(device.optString("kind")) ? 1 : 0;
                    }
                    attributes.put("cameraCount", cameras);
                    plans.put(resource("camera-plans", account, attributes));
                }
                return new JSONObject().put("data", plans);
            }
        });
        server.route("POST", "/api/v1/push-tokens", request -> {
            JSONObject body = request.json();
            String token = body.optString("token");
            if (token.isEmpty()) {
                throw new CloudServer.HttpError(422, "token is empty");
            }
            synchronized (server.state()) {
                JSONArray tokens = server.state().getJSONArray("pushTokens");
                JSONObject entry = findBy(tokens, "token", token);
                if (entry == null) {
                    entry = new JSONObject().put("id", server.nextId("pushTokens")).put("token", token);
                    tokens.put(entry);
                }
                entry.put("userId", request.userId());
                for (String key : new String[] { "platform", "interactive", "sandbox", "debug" }) {
                    entry.put(key, body.opt(key));
                }
                JSONObject attributes = new JSONObject(entry.toString());
                attributes.remove("id");
                return CloudServer.Response.json(201, data(resource("push-tokens", entry, attributes)));
            }
        });
    }

    //region Session
    private static Object token(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        String grant = body.optString("grant_type");
        if ("password".equals(grant)) {
            String username = body.optString("username");
            String password = body.optString("password");
            JSONObject user;
            synchronized (server.state()) {
                user = findBy(server.state().getJSONArray("users"), "username", username);
                if (user == null || username.isEmpty() || !password.equals(user.optString("password"))) {
                    return oauthError("invalid_grant", "Invalid username or password");
                }
                user.put("lastLogin", now());
            }
            return server.issueToken(user.getString("id"));
        }
        if ("refresh_token".equals(grant)) {
            JSONObject token = server.refreshToken(body.optString("refresh_token", null));
            return token == null ? oauthError("invalid_grant", "Invalid refresh token") : token;
        }
        return oauthError("unsupported_grant_type", "Unsupported grant type");
    }

    private static CloudServer.Response oauthError(String error, String description) throws JSONException {
        return CloudServer.Response.json(400, new JSONObject().put("error", error).put("error_description", description));
    }

    /** Valid when the user name is known and the e-mail, when given, is that user's; a valid request is recorded. */
    private static Object recovery(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        String username = body.isNull("username") ? "" : body.optString("username");
        String email = body.isNull("email") ? "" : body.optString("email").trim();
        synchronized (server.state()) {
            JSONObject user = findBy(server.state().getJSONArray("users"), "username", username);
            boolean valid = user != null && (email.isEmpty() || email.equalsIgnoreCase(user.optString("email")));
            if (valid) {
                JSONArray requests = server.state().optJSONArray("passwordRecoveries");
                if (requests == null) {
                    requests = new JSONArray();
                    server.state().put("passwordRecoveries", requests);
                }
                requests.put(new JSONObject().put("userId", user.getString("id")).put("date", now()));
            }
            return new JSONObject().put("result", new JSONObject().put("valid", valid));
        }
    }
    //endregion

    //region Users and preferences
    static boolean isAccountUser(JSONObject user) {
        return (user.optInt("uType") & 32) == 32 || "user".equalsIgnoreCase(user.optString("userType"));
    }

    static boolean isOwner(JSONObject user) {
        return isAccountUser(user) && user.optString("id").equals(user.optString("parentId"));
    }

    /** The users of the caller's account (the caller alone when it is not an account user). */
    static JSONObject[] accountUsers(CloudServer server, JSONObject self) {
        JSONArray users = server.state().optJSONArray("users");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == self || (isAccountUser(self)
                    && user.optString("parentId").equals(self.optString("parentId")))) {
                list.add(user);
            }
        }
        return list.toArray(new JSONObject[0]);
    }

    /** The user of the path's {id}, when it is the caller or in the caller's account; else 404. */
    static JSONObject sameAccountUser(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        String id = request.param("id");
        for (JSONObject user : accountUsers(server, request.user())) {
            if (user.optString("id").equals(id)) {
                return user;
            }
        }
        throw new CloudServer.HttpError(404, "Not Found");
    }

    /** GET or PATCH of a user's address or phones; only the caller or the account owner may change them. */
    private static Object part(CloudServer server, CloudServer.Request request, String name, String[] keys, boolean patch)
            throws Exception {
        JSONObject body = patch ? request.json() : null;
        synchronized (server.state()) {
            JSONObject user = sameAccountUser(server, request);
            JSONObject part = user.optJSONObject(name);
            if (part == null) {
                part = new JSONObject();
                user.put(name, part);
            }
            if (patch) {
                if (user != request.user() && !isOwner(request.user())) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                for (String key : keys) {
                    if (body.has(key)) {
                        part.put(key, body.get(key));
                    }
                }
            }
            return data(new JSONObject().put("id", user.optString("id")).put("type", name).put("attributes", pick(part, keys)));
        }
    }

    /**
     * {"data":{"attributes":{"data":{key:{"value","inherited"}}}}}: the user's own value, else the
     * account-wide one the owner set for all users (inherited but for the owner), else the default
     * (inherited).
     */
    static JSONObject preferences(CloudServer server, JSONObject user) throws JSONException {
        JSONObject prefs = server.state().getJSONObject("preferences");
        JSONObject defaults = prefs.getJSONObject("defaults");
        JSONObject account = prefs.getJSONObject("account").optJSONObject(user.optString("parentId"));
        JSONObject own = prefs.getJSONObject("users").optJSONObject(user.optString("id"));
        JSONObject out = new JSONObject();
        for (Iterator<String> it = defaults.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = defaults.get(key);
            boolean inherited = true;
            if (own != null && own.has(key)) {
                value = own.get(key);
                inherited = false;
            } else if (account != null && account.has(key)) {
                value = account.get(key);
                inherited = !isOwner(user);
            }
            out.put(key, new JSONObject().put("value", value).put("inherited", inherited));
        }
        JSONObject attributes = new JSONObject().put("userId", user.optString("id")).put("data", out);
        return data(new JSONObject().put("id", user.optString("id")).put("type", "preferences").put("attributes", attributes));
    }

    /**
     * Sets a preference for the user, or with allUsers (the owner only) for the whole account,
     * which clears the other users' own values of that key. A user may not override a value the
     * owner set for all users.
     */
    private static Object setPreference(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        String key = request.param("key");
        synchronized (server.state()) {
            JSONObject user = sameAccountUser(server, request);
            JSONObject caller = request.user();
            JSONObject prefs = server.state().getJSONObject("preferences");
            JSONObject defaults = prefs.getJSONObject("defaults");
            if (!defaults.has(key)) {
                throw new CloudServer.HttpError(404, "Not Found");
            }
            Object value = typed(defaults.get(key), body.opt("value"));
            if (value == null) {
                throw new CloudServer.HttpError(422, "Invalid value");
            }
            String accountId = user.optString("parentId");
            JSONObject account = prefs.getJSONObject("account").optJSONObject(accountId);
            if (body.optBoolean("allUsers")) {
                if (!isOwner(caller)) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                if (account == null) {
                    account = new JSONObject();
                    prefs.getJSONObject("account").put(accountId, account);
                }
                account.put(key, value);
                for (JSONObject member : accountUsers(server, caller)) {
                    JSONObject own = prefs.getJSONObject("users").optJSONObject(member.optString("id"));
                    if (own != null) {
                        own.remove(key);
                    }
                }
            } else {
                if (user != caller && !isOwner(caller)) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                if (account != null && account.has(key) && !isOwner(caller)) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                JSONObject own = prefs.getJSONObject("users").optJSONObject(user.optString("id"));
                if (own == null) {
                    own = new JSONObject();
                    prefs.getJSONObject("users").put(user.optString("id"), own);
                }
                own.put(key, value);
            }
            return preferences(server, user);
        }
    }

    /** The value in the type of the default (the app sends text), or null when it does not parse. */
    private static Object typed(Object sample, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (sample instanceof Boolean) {
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        if (sample instanceof Number) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return text;
    }
    //endregion

    //region Devices
    /** The account's devices for an account user, else the devices the user is given access to. */
    static java.util.List<JSONObject> visibleDevices(CloudServer server, JSONObject user) {
        JSONArray devices = server.state().optJSONArray("devices");
        JSONArray associations = server.state().optJSONArray("deviceUsers");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            boolean visible = isOwner(user) && device.optString("accountId").equals(user.optString("id"));
            for (int j = 0; !visible && associations != null && j < associations.length(); j++) {
                JSONObject association = associations.optJSONObject(j);
                visible = association.optString("deviceId").equals(device.optString("id"))
                        && association.optString("userId").equals(user.optString("id"));
            }
            if (visible) {
                list.add(device);
            }
        }
        return list;
    }

    /** The device of the path's {id} when the caller may see it; else 404. */
    static JSONObject visibleDevice(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        String id = request.param("id");
        for (JSONObject device : visibleDevices(server, request.user())) {
            if (device.optString("id").equals(id)) {
                return device;
            }
        }
        throw new CloudServer.HttpError(404, "Not Found");
    }
    //endregion

    /** The current time as the service writes it, ISO 8601 in UTC. */
    static String now() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    //region JSON shapes
    static JSONObject findBy(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }

    /** {"id","type","attributes"}. */
    static JSONObject resource(String type, JSONObject source, JSONObject attributes) throws JSONException {
        return new JSONObject().put("id", source.optString("id")).put("type", type).put("attributes", attributes);
    }

    /** {"data": x}. */
    static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    /** A copy of the given keys, JSON null for the missing ones. */
    static JSONObject pick(JSONObject source, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            Object value = source.opt(key);
            out.put(key, value == null ? JSONObject.NULL : value instanceof JSONObject
                    ? new JSONObject(value.toString()) : value);
        }
        return out;
    }
    //endregion
}
