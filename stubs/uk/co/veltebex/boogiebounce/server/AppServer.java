/* Stand-in for the app's backend server, which can't be had: a small working replacement. */
package uk.co.veltebex.boogiebounce.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Answers every request the app sends, from its own store of users, subscriptions, routines and
 * views, which starts empty. The path alone picks the endpoint, whatever the host. Bearer tokens
 * that generate-token issued tell the user where a request names none; no request is refused for
 * its token.
 */
public class AppServer {

    /** An answer: HTTP status and JSON body. */
    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private static final String PRODUCT_PREFIX = "uk.co.boogiebouncextreme.boogiebounce.subs.";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<Integer, JSONObject> subscriptions = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> routines = new LinkedHashMap<>();
    private final Map<String, JSONObject> routineFlags = new HashMap<>();
    private final List<JSONObject> views = new ArrayList<>();
    private final Map<Integer, String> firebaseTokens = new HashMap<>();
    private int nextId = 1;

    public synchronized Reply handle(String method, String url, String body, Map<String, String> headers) {
        try {
            JSONObject in = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = headers == null ? null : headers.get("Authorization");
            Integer tokenUser = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
            String path = URI.create(url).getPath();
            switch (method + " " + path) {
                case "POST /api/user/loginCheckUser": return loginCheckUser(in);
                case "POST /api/user/generate-token": return generateToken(in);
                case "POST /api/user/getUserDetails": return getUserDetails(in);
                case "PATCH /api/users": return updateUser(in);
                case "POST /api/user/SignUpByEmail": return signUpByEmail(in);
                case "POST /api/signUpBySocial": return signUpBySocial(in, tokenUser);
                case "POST /api/checkUserSubscriptions": return checkUserSubscriptions(in);
                case "POST /api/checkUserGoogleSubscriptions": return checkUserGoogleSubscriptions(in);
                case "POST /api/google_subscription_verify": return verifyGoogleSubscription(in);
                case "POST /api/getUserSubscriptions": return getUserSubscriptions(in);
                case "POST /api/updateUserSubscription": return updateUserSubscription(in);
                case "POST /api/getRoutines": return getRoutines(in);
                case "POST /api/watched": return watched(in, tokenUser);
                case "POST /api/user/getHistory": return getHistory(in);
                case "POST /newnotifications/update_firebase": return updateFirebase(in);
                default: return new Reply(404, message("No such endpoint: " + method + " " + path));
            }
        } catch (JSONException e) {
            return new Reply(400, message("Malformed request: " + e.getMessage()));
        }
    }

    // The replacement's own calls, for tests and the start command to fill the store.

    /** Adds a routine; its video URLs are made from the video name. Returns its id. */
    public synchronized int addRoutine(int categoryId, String categoryName, String title, String duration, String video) throws JSONException {
        int id = nextId++;
        String base = "https://media.boogiebounce.example/videos/";
        routines.put(id, new JSONObject().put("routine_id", id).put("category_id", categoryId).put("name", categoryName)
                .put("title", title).put("description", title + " routine").put("duration", duration).put("calories", 150)
                .put("thumbnail_url", base + video + ".jpg")
                .put("url_enc_mobile_3g", base + "mobile_3g/" + video + ".mp4").put("url_enc_mobile_wifi", base + "mobile_wifi/" + video + ".mp4")
                .put("url_enc_tablet_3g", base + "tablet_3g/" + video + ".mp4").put("url_enc_tablet_wifi", base + "tablet_wifi/" + video + ".mp4"));
        return id;
    }

    /** Records that a user watched a routine for some seconds at a "yyyy-MM-dd HH:mm:ss" time. */
    public synchronized void addView(int userId, int routineId, int seconds, String createdAt) throws JSONException {
        views.add(new JSONObject().put("id", nextId++).put("user_id", userId).put("routine_id", routineId)
                .put("duration", seconds).put("created_at", createdAt));
    }

    /** The stored user record, or null. */
    public synchronized JSONObject user(int userId) {
        return users.get(userId);
    }

    /** The id of the user with this e-mail address, or 0. */
    public synchronized int userIdByEmail(String email) {
        JSONObject user = findUser("email", email);
        return user == null ? 0 : user.optInt("id");
    }

    /** The user's subscription records. */
    public synchronized List<JSONObject> subscriptionsOf(int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sub : subscriptions.values()) {
            if (sub.optInt("user_id") == userId) {
                list.add(sub);
            }
        }
        return list;
    }

    /** The user's favourite and offline flags for a routine. */
    public synchronized JSONObject routineFlags(int userId, int routineId) throws JSONException {
        JSONObject flags = routineFlags.get(userId + "/" + routineId);
        return flags != null ? flags : new JSONObject().put("favourite", 0).put("offline", 0);
    }

    public synchronized String firebaseToken(int userId) {
        return firebaseTokens.get(userId);
    }

    // Endpoints

    private Reply loginCheckUser(JSONObject in) throws JSONException {
        String method = in.optString("method");
        JSONObject user;
        int created = 0;
        if (method.equals("email")) {
            user = findUser("email", in.optString("username"));
            if (user == null) {
                return status(1, "No account was found for this email address");
            }
            if (!user.optString("password").equals(in.optString("password"))) {
                return status(1, "The password is incorrect");
            }
        } else if (method.equals("facebook") || method.equals("twitter")) {
            String idKey = method + "ID";
            user = findUser(idKey, in.optString(idKey));
            if (user == null) {
                user = findUser("email", in.optString("email"));
            }
            if (user == null) {
                user = newUser(in.optString("email"), null, 0);
                created = 1;
            }
            user.put(idKey, in.optString(idKey));
        } else {
            return status(1, "Unknown sign-in method");
        }
        return new Reply(200, new JSONObject().put("status", 0).put("user_id", String.valueOf(user.getInt("id")))
                .put("accToken", UUID.randomUUID().toString()).put("first_name", user.optString("first_name"))
                .put("surname", user.optString("surname")).put("user_created", created)
                .put("profile_picture", user.optString("profile_picture")));
    }

    private Reply generateToken(JSONObject in) throws JSONException {
        JSONObject user = users.get(in.optInt("user_id"));
        if (user == null || !user.optString("email").equals(in.optString("email"))) {
            return new Reply(401, new JSONObject().put("error", message("Unknown user")));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, user.getInt("id"));
        return success(new JSONObject().put("access_token", token));
    }

    private Reply getUserDetails(JSONObject in) throws JSONException {
        JSONObject user = users.get(in.optInt("user_id"));
        if (user == null) {
            return new Reply(404, new JSONObject().put("error", message("Unknown user")));
        }
        int count = 0, seconds = 0;
        for (JSONObject view : views) {
            if (view.getInt("user_id") == user.getInt("id")) {
                count++;
                seconds += view.getInt("duration");
            }
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"first_name", "surname", "dob", "height", "weight", "postcode", "sex", "has_agreed_to_terms", "has_agreed_to_marketing"}) {
            data.put(key, user.opt(key));
        }
        double startWeight = user.optDouble("start_weight", Double.NaN);
        double weight = user.optDouble("weight", Double.NaN);
        data.put("total_views", count).put("avg_view_time", count == 0 ? 0 : seconds / count)
                .put("weight_difference", Double.isNaN(startWeight) || Double.isNaN(weight) ? 0 : (int) Math.round(startWeight - weight));
        return success(data);
    }

    private Reply updateUser(JSONObject in) throws JSONException {
        JSONObject user = users.get(in.optInt("user_id"));
        if (user == null) {
            return new Reply(404, new JSONObject().put("error", message("Unknown user")));
        }
        for (String key : new String[]{"first_name", "surname", "height", "weight", "postcode", "sex", "has_agreed_to_terms", "has_agreed_to_marketing"}) {
            if (in.has(key)) {
                user.put(key, in.get(key).toString());
            }
        }
        user.put("sex", in.optInt("sex")).put("has_agreed_to_marketing", in.optInt("has_agreed_to_marketing"));
        if (in.has("dob")) {
            user.put("dob", in.getString("dob") + " 00:00:00");
        }
        if (!user.has("start_weight") && in.has("weight")) {
            user.put("start_weight", in.get("weight").toString());
        }
        return success(new JSONObject().put("id", user.getInt("id")).put("first_name", user.opt("first_name")).put("surname", user.opt("surname")));
    }

    private Reply signUpByEmail(JSONObject in) throws JSONException {
        String email = in.optString("email");
        if (email.isEmpty() || in.optString("password").isEmpty()) {
            return status(1, "An email address and a password are required");
        }
        if (findUser("email", email) != null) {
            return status(1, "The email has already been taken");
        }
        JSONObject user = newUser(email, in.getString("password"), in.optInt("has_agreed_to_marketing"));
        user.put("has_agreed_to_terms", in.optInt("agreed_terms") == 1 ? "true" : "false");
        return new Reply(200, new JSONObject().put("status", 0).put("user_id", user.getInt("id")));
    }

    private Reply signUpBySocial(JSONObject in, Integer tokenUser) throws JSONException {
        JSONObject user = tokenUser == null ? null : users.get(tokenUser);
        if (user == null) {
            return new Reply(401, new JSONObject().put("error", message("Unauthenticated")));
        }
        user.put("has_agreed_to_terms", in.optInt("has_agreed_to_terms") == 1 ? "true" : "false")
                .put("has_agreed_to_marketing", in.optInt("has_agreed_to_marketing"));
        return success(new JSONObject().put("message", "Sign-up complete"));
    }

    private Reply checkUserSubscriptions(JSONObject in) throws JSONException {
        JSONObject latest = null;
        for (JSONObject sub : subscriptionsOf(in.optInt("user_id"))) {
            if (latest == null || endOf(sub).after(endOf(latest))) {
                latest = sub;
            }
        }
        if (latest == null) {
            return status(2, "You have no subscription yet");
        }
        if (endOf(latest).after(new Date())) {
            return new Reply(200, new JSONObject().put("status", 0).put("end_date", latest.getString("ends_at"))
                    .put("subscription_id", latest.getInt("id")));
        }
        return new Reply(200, new JSONObject().put("status", 1).put("message", "Your subscription has expired")
                .put("subscription_id", latest.getInt("id")).put("android_purchase_token", latest.optString("original"))
                .put("android_transaction_id", latest.optString("transaction")).put("subscription_name", latest.optString("name")));
    }

    private Reply checkUserGoogleSubscriptions(JSONObject in) throws JSONException {
        if (!users.containsKey(in.optInt("user_id"))) {
            return new Reply(200, new JSONObject().put("error", message("Unknown user")));
        }
        int active = 0;
        for (JSONObject sub : subscriptionsOf(in.optInt("user_id"))) {
            if (sub.optString("platform").equals("android") && endOf(sub).after(new Date())) {
                active++;
            }
        }
        return new Reply(200, active == 0 ? new JSONObject() : new JSONObject().put("success", message(active + " Google subscription(s) active")));
    }

    private Reply verifyGoogleSubscription(JSONObject in) throws JSONException {
        for (JSONObject sub : subscriptionsOf(in.optInt("user_id"))) {
            if (sub.optString("original").equals(in.optString("purchase_token")) && sub.optString("name").equals(in.optString("product_id"))
                    && endOf(sub).after(new Date())) {
                return success(new JSONObject().put("message", "Purchase verified"));
            }
        }
        return new Reply(200, new JSONObject().put("error", "true").put("message", "The purchase could not be verified"));
    }

    private Reply getUserSubscriptions(JSONObject in) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject sub : subscriptionsOf(in.optInt("user_id"))) {
            list.put(sub);
        }
        return new Reply(200, new JSONObject().put("subscriptions", list));
    }

    private Reply updateUserSubscription(JSONObject in) throws JSONException {
        int userId = in.optInt("user_id");
        if (!users.containsKey(userId)) {
            return new Reply(404, message("Unknown user"));
        }
        String endsAt = in.optString("ends_at");
        try {
            parse(endsAt);
        } catch (ParseException e) {
            return new Reply(422, message("ends_at must be " + DATE_TIME));
        }
        JSONObject sub = subscriptions.get(in.optInt("subscription_id"));
        boolean created = sub == null || sub.getInt("user_id") != userId;
        if (created) {
            int id = nextId++;
            sub = new JSONObject().put("id", id).put("user_id", userId);
            subscriptions.put(id, sub);
        }
        String product = in.optString("subscription_name");
        sub.put("name", product).put("friendlyName", friendlyName(product)).put("platform", in.optString("platform"))
                .put("transaction", in.optString("transaction")).put("original", in.optString("original"))
                .put("ends_at", endsAt).put("trial_ends_at", product.contains("trial") ? endsAt : "null");
        return new Reply(200, message(created ? "Subscription created" : "Subscription renewed"));
    }

    private Reply getRoutines(JSONObject in) throws JSONException {
        int userId = in.optInt("user_id");
        int category = in.optInt("category");
        JSONArray list = new JSONArray();
        for (JSONObject routine : routines.values()) {
            if (category != 0 && routine.getInt("category_id") != category) {
                continue;
            }
            JSONObject row = new JSONObject(routine.toString());
            JSONObject flags = routineFlags(userId, routine.getInt("routine_id"));
            row.put("favourite", flags.getInt("favourite")).put("offline", flags.getInt("offline"))
                    .put("subscribed", covers(userId, routine.getInt("category_id")) ? 1 : 0);
            list.put(row);
        }
        return new Reply(200, list.length() == 0 ? message("No routines found") : new JSONObject().put("routines", list));
    }

    private Reply watched(JSONObject in, Integer tokenUser) throws JSONException {
        if (tokenUser == null) {
            return new Reply(401, message("Unauthenticated"));
        }
        if (!routines.containsKey(in.optInt("routine_id"))) {
            return new Reply(404, message("Unknown routine"));
        }
        JSONObject flags = routineFlags(tokenUser, in.getInt("routine_id"));
        for (String key : new String[]{"favourite", "offline"}) {
            if (in.has(key)) {
                flags.put(key, in.getInt(key));
            }
        }
        routineFlags.put(tokenUser + "/" + in.getInt("routine_id"), flags);
        return new Reply(200, message("Updated"));
    }

    private Reply getHistory(JSONObject in) throws JSONException {
        int userId = in.optInt("user_id");
        JSONArray list = new JSONArray();
        for (JSONObject view : views) {
            if (view.getInt("user_id") != userId) {
                continue;
            }
            JSONObject routine = routines.get(view.getInt("routine_id"));
            JSONObject row = new JSONObject(view.toString());
            row.put("routine", routine == null ? JSONObject.NULL : new JSONObject().put("title", routine.get("title"))
                    .put("calories", routine.get("calories")).put("video", new JSONObject()
                            .put("url_enc_mobile_3g", routine.get("url_enc_mobile_3g")).put("thumbnail_url", routine.get("thumbnail_url"))));
            row.put("offline", routineFlags(userId, view.getInt("routine_id")).getInt("offline"));
            list.put(row);
        }
        return success(list);
    }

    private Reply updateFirebase(JSONObject in) throws JSONException {
        firebaseTokens.put(in.optInt("user_id"), in.optString("firebase_token"));
        return success(new JSONObject().put("message", "Token stored"));
    }

    // Helpers

    private JSONObject newUser(String email, String password, int marketing) throws JSONException {
        int id = nextId++;
        JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", password)
                .put("first_name", "").put("surname", "").put("profile_picture", "").put("dob", "null")
                .put("height", "").put("weight", "").put("postcode", "").put("sex", JSONObject.NULL)
                .put("has_agreed_to_terms", "false").put("has_agreed_to_marketing", marketing);
        users.put(id, user);
        return user;
    }

    private JSONObject findUser(String key, String value) {
        for (JSONObject user : users.values()) {
            if (!value.isEmpty() && value.equalsIgnoreCase(user.optString(key))) {
                return user;
            }
        }
        return null;
    }

    /** Which categories a product opens, as the app routes an unsubscribed tap. */
    private boolean covers(int userId, int categoryId) throws JSONException {
        for (JSONObject sub : subscriptionsOf(userId)) {
            if (!endOf(sub).after(new Date())) {
                continue;
            }
            String product = sub.getString("name").replace(PRODUCT_PREFIX, "");
            boolean opens = product.startsWith("allaccess") ? categoryId == 4 || categoryId == 5 || categoryId == 8
                    : product.equals("strengthandtone") ? categoryId == 6 || categoryId == 7
                    : product.equals("bands") ? categoryId == 9
                    : product.equals("kidz") && categoryId == 10;
            if (opens) {
                return true;
            }
        }
        return false;
    }

    private static String friendlyName(String product) {
        String name = product.replace(PRODUCT_PREFIX, "");
        return name.startsWith("allaccess") ? "All Access" : name.equals("strengthandtone") ? "Strength & Tone"
                : name.equals("bands") ? "Bands" : name.equals("kidz") ? "Kidz" : name;
    }

    private static Date endOf(JSONObject sub) {
        try {
            return parse(sub.optString("ends_at"));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static Date parse(String dateTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.UK);
        format.setLenient(false);
        return format.parse(dateTime);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply status(int status, String text) throws JSONException {
        return new Reply(200, message(text).put("status", status));
    }

    private static Reply success(Object data) throws JSONException {
        return new Reply(200, new JSONObject().put("success", new JSONObject().put("data", data)));
    }
}
