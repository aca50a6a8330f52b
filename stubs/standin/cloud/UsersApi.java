/*
 * Part of the cloud stand-in (see CloudServer): the users area. Adding, renaming and deleting the
 * account's users, user names, passwords, the users' access to the systems (device-user
 * associations), keypad-only users, and the panel users of the Helix panels with their PINs and
 * options. Panel users live in the panel model kept by HelixPanel ("helixPanels"[].users); their
 * id is "<deviceId>-<number>", as HelixPanel lists them.
 */
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UsersApi {

    /** User types: a user without account authority, one with it, a keypad-only user. */
    private static final int REMOTE_USER = 64;
    private static final int ACCOUNT_USER = 96;
    private static final int KEYPAD_USER = 320;

    private static final String[] USER_KEYS = { "username", "email", "nameFirst", "nameLast", "uType", "userType",
            "parentId", "dealerId", "lastLogin" };
    private static final String[] NAME_KEYS = { "nameFirst", "nameLast", "email" };
    private static final String[] OPTION_KEYS = { "authBypassZones", "authMaster", "allowLevel1", "allowLevel2",
            "allowLevel3", "allowLevel4", "allowLevel5", "allowLevel6", "allowLevel7", "allowLevel8" };

    private UsersApi() {
    }

    static void register(CloudServer server) {
        server.route("POST", "/api/v1/users", request -> addUser(server, request));
        server.route("PATCH", "/api/v1/users/{id}", request -> rename(server, request));
        server.route("DELETE", "/api/v1/users/{id}", request -> deleteUser(server, request));
        server.route("PUT", "/api/v1/users/{id}/password", request -> setPassword(server, request));
        server.route("GET", "/api/v1/usernames/{username}", request -> {
            synchronized (server.state()) {
                JSONObject user = byUsername(server, request.param("username"));
                if (user == null) {
                    throw new CloudServer.HttpError(404, "Not Found");
                }
                return AccountApi.data(new JSONObject().put("id", request.param("username")).put("type", "usernames"));
            }
        });
        server.route("GET", "/api/v1/devices/{id}/users", request -> {
            synchronized (server.state()) {
                JSONObject device = AccountApi.visibleDevice(server, request);
                JSONArray list = new JSONArray();
                JSONArray associations = server.state().getJSONArray("deviceUsers");
                for (int i = 0; i < associations.length(); i++) {
                    JSONObject association = associations.getJSONObject(i);
                    if (association.optString("deviceId").equals(device.optString("id"))) {
                        list.put(association(association));
                    }
                }
                return server.page(request, list);
            }
        });
        server.route("POST", "/api/v1/devices/{id}/users", request -> grant(server, request));
        server.route("DELETE", "/api/v1/device-users/{id}", request -> revoke(server, request));
        server.route("POST", "/api/v1/devices/{id}/pin-users", request -> addKeypadUser(server, request));
        server.route("PATCH", "/api/v1/helix-users/{id}", request -> setPanelUser(server, request));
        // Valid means the PIN is free for a new or changed panel user, as the app's user screens read
        // it; CloudServer.start() registers this area before HelixPanel, so this route answers.
        server.route("POST", "/api/v1/devices/{id}/pin-validation", request -> {
            JSONObject body = request.json();
            synchronized (server.state()) {
                JSONObject panel = panelOf(server, AccountApi.visibleDevice(server, request));
                boolean valid = pinProblem(panel, body.optString("pin"), null) == null;
                return new JSONObject().put("result", new JSONObject().put("valid", valid));
            }
        });
    }

    //region Users
    /** A new user of the caller's account; only account users may add one. */
    private static Object addUser(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject caller = request.user();
            if (!AccountApi.isAccountUser(caller)) {
                throw new CloudServer.HttpError(403, "Forbidden");
            }
            String username = body.optString("username").trim();
            int type = body.optInt("uType");
            if (username.isEmpty() || body.optString("password").length() < 6 || body.optString("email").trim().isEmpty()
                    || body.optString("nameFirst").trim().isEmpty() || body.optString("nameLast").trim().isEmpty()
                    || (type != REMOTE_USER && type != ACCOUNT_USER && type != KEYPAD_USER)) {
                throw new CloudServer.HttpError(422, "Unprocessable Entity");
            }
            if (byUsername(server, username) != null) {
                throw new CloudServer.HttpError(409, "Username taken");
            }
            JSONObject user = newUser(server, caller, username, type)
                    .put("password", body.optString("password"))
                    .put("email", body.optString("email").trim())
                    .put("nameFirst", body.optString("nameFirst").trim())
                    .put("nameLast", body.optString("nameLast").trim());
            return CloudServer.Response.json(201, AccountApi.data(
                    AccountApi.resource("users", user, AccountApi.pick(user, USER_KEYS))));
        }
    }

    /** Name and e-mail of the caller, or of a user of the account when the owner asks. */
    private static Object rename(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject user = changeable(server, request);
            for (String key : NAME_KEYS) {
                if (body.has(key)) {
                    String value = body.isNull(key) ? "" : body.optString(key).trim();
                    if (value.isEmpty()) {
                        throw new CloudServer.HttpError(422, key + " is empty");
                    }
                    user.put(key, value);
                }
            }
            return AccountApi.data(AccountApi.resource("users", user, AccountApi.pick(user, USER_KEYS)));
        }
    }

    private static Object setPassword(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject user = changeable(server, request);
            String password = body.optString("password");
            if (password.length() < 6) {
                throw new CloudServer.HttpError(422, "password is too short");
            }
            user.put("password", password);
            return null;
        }
    }

    /** Removes a user of the account with its access and panel users; not the owner, not oneself. */
    private static Object deleteUser(CloudServer server, CloudServer.Request request) throws Exception {
        synchronized (server.state()) {
            JSONObject caller = request.user();
            JSONObject user = member(server, caller, request.param("id"));
            if (!AccountApi.isAccountUser(caller) || user == caller || AccountApi.isOwner(user)) {
                throw new CloudServer.HttpError(403, "Forbidden");
            }
            String id = user.getString("id");
            JSONArray associations = server.state().getJSONArray("deviceUsers");
            for (int i = associations.length() - 1; i >= 0; i--) {
                JSONObject association = associations.getJSONObject(i);
                if (association.optString("userId").equals(id)) {
                    removePanelUser(server, association.optString("deviceId"), id);
                    associations.remove(i);
                }
            }
            JSONObject preferences = server.state().optJSONObject("preferences");
            if (preferences != null && preferences.optJSONObject("users") != null) {
                preferences.getJSONObject("users").remove(id);
            }
            JSONArray users = server.state().getJSONArray("users");
            for (int i = users.length() - 1; i >= 0; i--) {
                if (users.getJSONObject(i).optString("id").equals(id)) {
                    users.remove(i);
                }
            }
            return null;
        }
    }

    /** Adds a user to the state under the caller's account; the type string follows the account bit. */
    private static JSONObject newUser(CloudServer server, JSONObject caller, String username, int type)
            throws JSONException {
        JSONObject user = new JSONObject().put("id", server.nextId("users")).put("username", username)
                .put("uType", type).put("userType", (type & 32) == 32 ? "user" : "subUser")
                .put("parentId", caller.optString("parentId")).put("dealerId", caller.optString("dealerId"))
                .put("lastLogin", JSONObject.NULL).put("address", new JSONObject()).put("phones", new JSONObject());
        server.state().getJSONArray("users").put(user);
        return user;
    }

    /** The user of a name, compared without case as the app's lookup lowers it. */
    private static JSONObject byUsername(CloudServer server, String username) {
        JSONArray users = server.state().optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && user.optString("username").equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    /** A user of the caller's account (any type), the caller included; else 404. */
    private static JSONObject member(CloudServer server, JSONObject caller, String id) throws CloudServer.HttpError {
        JSONObject user = server.find("users", id);
        if (user == null || (user != caller && (!AccountApi.isAccountUser(caller)
                || !user.optString("parentId").equals(caller.optString("parentId"))))) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return user;
    }

    /** The path's user when the caller may change it: the caller itself or the account owner. */
    private static JSONObject changeable(CloudServer server, CloudServer.Request request) throws CloudServer.HttpError {
        JSONObject user = member(server, request.user(), request.param("id"));
        if (user != request.user() && !AccountApi.isOwner(request.user())) {
            throw new CloudServer.HttpError(403, "Forbidden");
        }
        return user;
    }
    //endregion

    //region Access to systems
    /** Gives a user of the account access to a system; on a Helix panel the user gets a panel user. */
    private static Object grant(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject caller = request.user();
            JSONObject device = AccountApi.visibleDevice(server, request);
            if (!AccountApi.isAccountUser(caller)) {
                throw new CloudServer.HttpError(403, "Forbidden");
            }
            JSONObject user = member(server, caller, body.optString("userId"));
            JSONArray associations = server.state().getJSONArray("deviceUsers");
            for (int i = 0; i < associations.length(); i++) {
                JSONObject association = associations.getJSONObject(i);
                if (association.optString("deviceId").equals(device.optString("id"))
                        && association.optString("userId").equals(user.optString("id"))) {
                    return AccountApi.data(association(association));
                }
            }
            JSONObject panel = panel(server, device.optString("id"));
            if (panel != null && panelUser(panel, user.optString("id")) == null) {
                addPanelUser(panel, user, "");
            }
            JSONObject association = associate(server, device.optString("id"), user.optString("id"));
            return CloudServer.Response.json(201, AccountApi.data(association(association)));
        }
    }

    private static Object revoke(CloudServer server, CloudServer.Request request) throws Exception {
        synchronized (server.state()) {
            JSONObject caller = request.user();
            JSONArray associations = server.state().getJSONArray("deviceUsers");
            for (int i = 0; i < associations.length(); i++) {
                JSONObject association = associations.getJSONObject(i);
                if (!association.optString("id").equals(request.param("id"))) {
                    continue;
                }
                JSONObject user = server.find("users", association.optString("userId"));
                if (user == null || !AccountApi.isAccountUser(caller)
                        || !user.optString("parentId").equals(caller.optString("parentId"))) {
                    break;
                }
                if (AccountApi.isOwner(user)) {
                    throw new CloudServer.HttpError(403, "Forbidden");
                }
                associations.remove(i);
                removePanelUser(server, association.optString("deviceId"), user.optString("id"));
                return null;
            }
            throw new CloudServer.HttpError(404, "Not Found");
        }
    }

    /** A keypad-only user (type 320) of one Helix panel, made with its PIN: {"result":{user}}. */
    private static Object addKeypadUser(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            JSONObject caller = request.user();
            JSONObject device = AccountApi.visibleDevice(server, request);
            JSONObject panel = panelOf(server, device);
            if (!AccountApi.isAccountUser(caller)) {
                throw new CloudServer.HttpError(403, "Forbidden");
            }
            String first = body.optString("nameFirst").trim();
            String last = body.optString("nameLast").trim();
            String pin = body.optString("pin");
            String problem = first.isEmpty() || last.isEmpty() ? "name is empty" : pinProblem(panel, pin, null);
            if (problem == null && freeNumber(panel) < 0) {
                problem = "no room for users";
            }
            if (problem != null) {
                throw new CloudServer.HttpError(422, problem);
            }
            JSONObject user = newUser(server, caller, "keypad-" + server.nextId("users"), KEYPAD_USER)
                    .put("email", JSONObject.NULL).put("nameFirst", first).put("nameLast", last);
            addPanelUser(panel, user, pin);
            associate(server, device.optString("id"), user.optString("id"));
            JSONObject result = AccountApi.pick(user, USER_KEYS).put("id", user.getString("id"));
            return CloudServer.Response.json(201, new JSONObject().put("result", result));
        }
    }

    private static JSONObject associate(CloudServer server, String deviceId, String userId) throws JSONException {
        JSONObject association = new JSONObject().put("id", server.nextId("deviceUsers"))
                .put("deviceId", deviceId).put("userId", userId);
        server.state().getJSONArray("deviceUsers").put(association);
        return association;
    }

    private static JSONObject association(JSONObject association) throws JSONException {
        JSONObject attributes = new JSONObject().put("deviceId", association.optString("deviceId"))
                .put("userId", association.optString("userId"));
        return new JSONObject().put("id", association.optString("id")).put("type", "device-users")
                .put("attributes", attributes);
    }
    //endregion

    //region Panel users
    /** PIN and options of one panel user: "pin" alone, or fobNumber, authBypassZones, authMaster, allowLevel1..8. */
    private static Object setPanelUser(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject body = request.json();
        synchronized (server.state()) {
            if (!AccountApi.isAccountUser(request.user())) {
                throw new CloudServer.HttpError(403, "Forbidden");
            }
            String id = request.param("id");
            int dash = id.lastIndexOf('-');
            JSONObject panel = dash < 0 ? null : panel(server, id.substring(0, dash));
            JSONObject user = null;
            JSONArray users = panel == null ? null : panel.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                if (id.substring(dash + 1).equals(String.valueOf(users.getJSONObject(i).optInt("number", -1)))) {
                    user = users.getJSONObject(i);
                }
            }
            if (user == null) {
                throw new CloudServer.HttpError(404, "Not Found");
            }
            String pin = body.optString("pin");
            if (!pin.isEmpty() && !pin.equals(user.optString("pin"))) {
                String problem = pinProblem(panel, pin, user);
                if (problem != null) {
                    throw new CloudServer.HttpError(422, problem);
                }
                user.put("pin", pin);
            }
            if (body.has("fobNumber")) {
                user.put("fobNumber", body.optInt("fobNumber"));
            }
            for (String key : OPTION_KEYS) {
                if (body.has(key)) {
                    user.put(key, body.optBoolean(key));
                }
            }
            JSONObject attributes = new JSONObject(user.toString()).put("deviceId", panel.optString("deviceId"));
            return AccountApi.data(new JSONObject().put("id", id).put("type", "helix-users").put("attributes", attributes));
        }
    }

    /**
     * Why a PIN can't be used on the panel, or null when it can: 4 digits up to the panel's longest
     * code, and no other user's PIN may begin it or be begun by it (the keypad takes the shorter
     * code as soon as it is typed).
     */
    private static String pinProblem(JSONObject panel, String pin, JSONObject except) {
        JSONObject definition = panel.optJSONObject("definition");
        int longest = Math.max(4, definition == null ? 4 : definition.optInt("maxAccessCodeLength", 4));
        if (pin == null || !pin.matches("[0-9]{4," + longest + "}")) {
            return "pin must have 4 to " + longest + " digits";
        }
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            String other = user == null || user == except ? "" : user.optString("pin");
            if (!other.isEmpty() && (pin.startsWith(other) || other.startsWith(pin))) {
                return "pin is in use";
            }
        }
        return null;
    }

    /** The lowest user number the panel has free, or -1 when it holds its maximum of users. */
    private static int freeNumber(JSONObject panel) {
        JSONObject definition = panel.optJSONObject("definition");
        int max = definition == null ? 0 : definition.optInt("maxUsers");
        for (int number = 0; number < max; number++) {
            boolean taken = false;
            JSONArray users = panel.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                taken |= users.optJSONObject(i).optInt("number", -1) == number;
            }
            if (!taken) {
                return number;
            }
        }
        return -1;
    }

    /** A panel user for an account user, allowed to disarm and arm but not master. */
    private static void addPanelUser(JSONObject panel, JSONObject user, String pin) throws Exception {
        int number = freeNumber(panel);
        if (number < 0) {
            throw new CloudServer.HttpError(422, "no room for users");
        }
        if (!panel.has("users")) {
            panel.put("users", new JSONArray());
        }
        String name = (user.optString("nameFirst") + " " + user.optString("nameLast")).trim();
        JSONObject panelUser = new JSONObject().put("number", number).put("userId", user.optString("id"))
                .put("userName", user.optString("username")).put("displayName", name).put("pin", pin)
                .put("fobNumber", 0).put("authBypassZones", false).put("authMaster", false)
                .put("authEditUserCredentials", false);
        for (int level = 1; level <= 8; level++) {
            panelUser.put("allowLevel" + level, level <= 4);
        }
        panel.getJSONArray("users").put(panelUser);
    }

    private static JSONObject panelUser(JSONObject panel, String userId) {
        JSONArray users = panel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optJSONObject(i).optString("userId").equals(userId)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private static void removePanelUser(CloudServer server, String deviceId, String userId) {
        JSONObject panel = panel(server, deviceId);
        JSONArray users = panel == null ? null : panel.optJSONArray("users");
        for (int i = users == null ? -1 : users.length() - 1; i >= 0; i--) {
            if (users.optJSONObject(i).optString("userId").equals(userId)) {
                users.remove(i);
            }
        }
    }

    /** The panel model of a Helix system, or null for other systems. */
    private static JSONObject panel(CloudServer server, String deviceId) {
        JSONArray panels = server.state().optJSONArray("helixPanels");
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject panel = panels.optJSONObject(i);
            if (panel != null && panel.optString("deviceId").equals(deviceId)) {
                return panel;
            }
        }
        return null;
    }

    private static JSONObject panelOf(CloudServer server, JSONObject device) throws CloudServer.HttpError {
        JSONObject panel = panel(server, device.optString("id"));
        if (panel == null) {
            throw new CloudServer.HttpError(404, "Not Found");
        }
        return panel;
    }
    //endregion
}
