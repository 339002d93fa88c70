/*
 * Stand-in for the store's web API (the backend behind ApiClient.baseUrl), which can't be had here.
 * A small in-memory server on 127.0.0.1 that answers every ApiService call at the paths ApiService
 * names, from the catalogue in store-data.json, in the JSON shapes of the app's items/ models.
 * One-time sign-up codes are written to System.out and readable through lastCode(mobile).
 * Run alone: java storeapi.StoreServer [port]   (default 8080; data file from -Dstoreapi.data or
 * stubs/server/store-data.json, else /store-data.json on the classpath).
 */
package storeapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every request goes through one synchronized handle method. Injected faults are checked first,
 * "/img/" paths get generated PNGs, and other paths under the API prefix are parsed into a Req and
 * routed by dispatch to one handler each. Handlers find the caller by the bearer access token in
 * user(r), which throws Unauthorized and so gives HTTP 401, and answer through the ok, fail and
 * copyOk envelope helpers. finish then drops keys starting with "_" and makes "/img/" links
 * absolute before sending. Each request's Lang header sets the shared language that tr uses for
 * text. Users, tokens, orders and points live only in memory: the users map is keyed by mobile
 * number, signUp, checkCode and refresh keep the token maps in step, and points are per-user
 * entries whose "_left" counts drive balance, spend and expiry.
 */
public class StoreServer implements HttpHandler {

    static final String API = "/WebAPI/api/";
    static final int PAGE_SIZE = 4;
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A missing, unknown or expired access token: answered with HTTP 401. */
    static class Unauthorized extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    static class User {
        int id, visits;
        String mobile, userCode, code, tempToken, accessToken, sessionToken, playerId, deviceId, referredBy;
        String language = "2";
        long codeSentAt;
        boolean completed, blocked;
        double lastLat, lastLng;
        final JsonObject profile = new JsonObject();
        final List<JsonObject> addresses = new ArrayList<>(), points = new ArrayList<>(),
                rewards = new ArrayList<>(), notifications = new ArrayList<>();
        final Set<String> usedPromos = new HashSet<>();
        final Map<String, String> checkIns = new HashMap<>();
    }

    /** One request: query parameters, headers and JSON body. */
    static class Req {
        final Map<String, String> query = new HashMap<>();
        String auth;
        JsonObject body = new JsonObject();
        int status = 200;

        String q(String name) { return query.containsKey(name) ? query.get(name).trim() : ""; }

        String b(String name) { return str(body, name) == null ? "" : str(body, name).trim(); }
    }

    private final JsonObject data;
    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> accessTokens = new HashMap<>(), sessionTokens = new HashMap<>(),
            tempTokens = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>(), errorReports = new ArrayList<>(),
            contactMessages = new ArrayList<>(), ratings = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 100;
    private LocalDateTime fixedNow;
    private boolean busy;
    private final Map<String, Integer> faults = new HashMap<>();
    private String lang = "2";

    private StoreServer(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts on 127.0.0.1 at the given port, or at a free one for 0. */
    public static StoreServer start(int port) throws IOException { return new StoreServer(loadData(), port); }

    public static void main(String[] args) throws IOException {
        System.out.println("[store] serving " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    /** The value for ApiClient.baseUrl, ending in "/". */
    public String baseUrl() { return origin() + API; }

    public void stop() { http.stop(0); }

    /** The one-time code last sent to this mobile number ("+962..."); null once used. */
    public synchronized String lastCode(String mobile) { return users.containsKey(mobile) ? users.get(mobile).code : null; }

    /** The user's current access token (without "bearer ") and session token. */
    public synchronized String accessToken(String mobile) { return users.get(mobile).accessToken; }

    public synchronized String sessionToken(String mobile) { return users.get(mobile).sessionToken; }

    /** The push player id the app last sent for the user (sign-up NotificationToken or UpdatePlayerId). */
    public synchronized String playerId(String mobile) { return users.get(mobile).playerId; }

    /** Expires the user's access token: calls made with it get HTTP 401 until it is refreshed. */
    public synchronized void expireAccessToken(String mobile) { accessTokens.remove(users.get(mobile).accessToken); }

    /** The language id the user last gave the server: "1" Arabic, "2" English. */
    public synchronized String language(String mobile) { return users.get(mobile).language; }

    /** A blocked user gets error 7 from the unread-notification count. */
    public synchronized void setBlocked(String mobile, boolean blocked) { users.get(mobile).blocked = blocked; }

    /** Grants points, as a gift from the store. */
    public synchronized void addPoints(String mobile, int points) {
        earn(users.get(mobile), points, "Gift from the store", 5);
    }

    /** Moves an order to a status (1 pending .. 5 cancelled, 6 closed); closing it awards its points. */
    public synchronized void setOrderStatus(int orderId, int status) {
        JsonObject o = null;
        for (JsonObject each : orders) if (each.get("Id").getAsInt() == orderId) o = each;
        if (o == null) throw new IllegalArgumentException("No order " + orderId);
        o.addProperty("Status", status);
        User u = null;
        for (User each : users.values()) if (each.id == o.get("_user").getAsInt()) u = each;
        notify(u, "Order " + str(o, "SalesOrderNumber"), "Your order status is now " + status + ".", orderId, 1);
        if (status == 6 && !o.has("_points")) {
            JsonObject add = scheme().getAsJsonObject("AddConvertionData");
            double paid = dbl(o, "SubTotalAmount") - dbl(o, "DiscountAmount") - dbl(o, "RedemptionAmount");
            int pts = (int) Math.floor(paid * int_(add, "NumberOfPoints") / int_(add, "EquivalentCashAmountPerUnit"));
            o.addProperty("_points", pts);
            earn(u, pts, "Order " + str(o, "SalesOrderNumber"), 1);
        }
    }

    /** While busy, new orders get error 46. */
    public synchronized void setBusy(boolean busy) { this.busy = busy; }

    /**
     * Calls whose path ends in "/" + route fail until healed with null: with this HTTP status and no body,
     * or for 0 with the connection closed unanswered (an IOException for the app).
     */
    public synchronized void fail(String route, Integer status) {
        if (status == null) faults.remove(route); else faults.put(route, status);
    }

    /** Fixes the server's clock (local time); null returns to the real clock. */
    public synchronized void setNow(LocalDateTime now) { fixedNow = now; }

    public synchronized List<JsonObject> errorReports() { return new ArrayList<>(errorReports); }
    public synchronized List<JsonObject> contactMessages() { return new ArrayList<>(contactMessages); }

    /** Stored ratings; "Kind" is "Branch" or "Order". */
    public synchronized List<JsonObject> ratings() { return new ArrayList<>(ratings); }

    /** The live catalogue and settings read from store-data.json, for tests that change them. */
    public JsonObject data() { return data; }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            for (Map.Entry<String, Integer> fault : faults.entrySet()) {
                if (!path.endsWith("/" + fault.getKey())) continue;
                if (fault.getValue() == 0) ex.close();
                else send(ex, fault.getValue(), "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path));
                return;
            }
            Req r = new Req();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            lang = "1".equals(ex.getRequestHeaders().getFirst("Lang")) ? "1" : "2";
            byte[] in = readAll(ex.getRequestBody());
            JsonElement body = in.length == 0 ? null : JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            if (body != null && body.isJsonObject()) r.body = body.getAsJsonObject();
            JsonObject out;
            try {
                out = path.startsWith(API) ? dispatch(path.substring(API.length()), r) : null;
            } catch (Unauthorized e) {
                r.status = 401;
                out = obj("Message", "Authorization has been denied for this request.");
            }
            if (out == null) {
                r.status = 404;
                out = fail(404, "No such endpoint: " + path);
            }
            send(ex, r.status, "application/json; charset=utf-8", finish(out).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", fail(500, "" + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject dispatch(String route, Req r) {
        switch (route) {
            case "Setting/GetAppVersion": return appVersion(r);
            case "Setting/AddErrorReport": return errorReport(r);
            case "Setting/GetSlider": return slider();
            case "Setting/GetAppText": return appText(r);
            case "Setting/GetContactUs": user(r); return copyOk(data.getAsJsonObject("ContactUs"));
            case "Setting/SendContactMessage": return contactMessage(r);
            case "Account/SignUp": return signUp(r);
            case "Account/CheckValidationCode": return checkCode(r);
            case "Account/ResendValidationCode": return resend(r);
            case "Account/RefreshToken": return refresh(r);
            case "Account/CompleteProfile": return saveProfile(r);
            case "Account/UpdateProfile": return saveProfile(r);
            case "Account/GetProfile": return profile(r);
            case "Account/UpdatePlayerId": user(r).playerId = r.q("playerId"); return ok();
            case "Account/ChangeLanguage": return changeLanguage(r);
            case "Account/GetUserCode": return okData(user(r).userCode);
            case "Account/AddReferralCode": return referral(r);
            case "Notification/GetUnreadNotificationsCount": return unreadCount(r);
            case "Notification/GetNotifications": return notifications(r);
            case "Country/GetCountries": return places("Countries", "CountriesList", null, null);
            case "Country/GetCities": return places("Cities", "CitiesList", "CountryId", r.q("countryId"));
            case "Country/GetAreas": return places("Areas", "AreasList", "CityId", r.q("cityId"));
            case "Brand/GetBrandDetails": return brand(r);
            case "Branch/GetBranchesByBrandId": return branches(r);
            case "Branch/GetBranchDetails": return branchDetails(r);
            case "Branch/GetBranchesByLocation": return branchesByLocation(r);
            case "Branch/CheckIn": return checkIn(r);
            case "Branch/RateBranch": return rateBranch(r);
            case "Category/GetCategories": return categories(r, r.q("parentCategoryId"), null, null);
            case "Category/GetBrandCategories": return categories(r, "0", r.q("brandId"), r.q("customerType"));
            case "Product/GetProductsByCategory": return products(r, r.q("categoryId"), null);
            case "Product/GetMostPopularProducts": return products(r, null, r.q("brandId"));
            case "Product/GetProductDetails": return productDetails(r);
            case "Loyalty/GetUserLoyalty": return loyalty(r);
            case "Loyalty/GetPointsHistory": return pointsHistory(r);
            case "Loyalty/GetPointSchema": user(r); return ok("PointsSchemaModel", scheme().get("PointsSchemaModel"));
            case "Reward/GetRedemptionRewards": return redemptionRewards(r);
            case "Reward/Redeem": return redeem(r);
            case "Reward/GetUserRewards": return userRewards(r);
            case "Address/GetUserAddresses": return ok("Addresses", array(user(r).addresses));
            case "Address/AddAddress": return addAddress(r);
            case "Order/GetOrderSetup": return copyOk(data.getAsJsonObject("OrderSetup"), "UserBalance", cashBalance(user(r)));
            case "Order/ValidatePromoCode": return validatePromo(r);
            case "Order/AddOrder": return addOrder(r);
            case "Order/GetUserOrders": return userOrders(r);
            case "Order/GetOrderDetails": return orderDetails(r);
            case "Order/Reorder": return reorder(r);
            case "Order/RateOrder": return rateOrder(r);
            default: return null;
        }
    }

    private JsonObject appVersion(Req r) {
        JsonObject v = data.getAsJsonObject("AppVersions").getAsJsonObject(r.q("appId"));
        // ApplicationVersion declares a single Errors object, not a list.
        return v != null ? copyOk(v) : obj("IsSucceeded", false, "Errors", error(12, "Unknown application"));
    }

    private JsonObject errorReport(Req r) {
        errorReports.add(copy(r.body, "ReceivedAt", TS.format(now())));
        System.out.println("[store] error report: " + r.b("ClassName"));
        return ok();
    }

    private JsonObject slider() {
        JsonArray list = new JsonArray();
        for (JsonObject s : list(data, "Slider")) {
            JsonObject p = find("Products", str(s, "ProductItemId"));
            list.add(obj("Id", s.get("Id"), "ImageUrl", s.get("ImageUrl"), "HasProduct", p != null,
                    "ProductItemId", p == null ? null : p.get("Id"), "ProductName", tr(p, "Name")));
        }
        return ok("Data", list);
    }

    private JsonObject appText(Req r) {
        user(r);
        JsonObject text = data.getAsJsonObject("AppTexts").getAsJsonObject(r.q("type"));
        return text == null ? fail(12, "Unknown text type") : okData(tr(text, "Text"));
    }

    private JsonObject contactMessage(Req r) {
        User u = user(r);
        if (!r.b("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.b("Message").isEmpty()) {
            return fail(3, "Please enter a valid email and a message");
        }
        contactMessages.add(obj("MobileNumber", u.mobile, "Email", r.b("Email"), "Message", r.b("Message"),
                "CreationDate", TS.format(now())));
        return okData("" + contactMessages.size());
    }

    private JsonObject signUp(Req r) {
        String mobile = r.b("MobileNumber");
        if (!mobile.matches("\\+\\d{8,15}")) return fail(1, "Please enter a valid mobile number");
        User u = users.get(mobile);
        if (u == null) {
            u = new User();
            u.id = nextId++;
            u.mobile = mobile;
            u.userCode = newUserCode();
            users.put(mobile, u);
        }
        if (tooSoon(u)) return fail(8, "A code was sent a moment ago; please wait before asking again");
        u.deviceId = r.b("DeviceId");
        u.playerId = r.b("NotificationToken");
        if (r.b("Language").matches("[12]")) u.language = r.b("Language");
        tempTokens.remove(u.tempToken);
        u.tempToken = token();
        tempTokens.put(u.tempToken, u);
        sendCode(u);
        return okData(u.tempToken);
    }

    private JsonObject checkCode(Req r) {
        User u = tempTokens.get(r.q("tempToken"));
        if (u == null) return fail(4, "Your session has ended; please sign up again");
        long validMs = data.get("CodeValidMinutes").getAsLong() * 60000L;
        if (u.code == null || !u.code.equals(r.q("code")) || nowMillis() - u.codeSentAt > validMs) {
            return fail(5, "The code is wrong or has expired");
        }
        u.code = null;
        tempTokens.remove(u.tempToken);
        u.tempToken = null;
        if (u.sessionToken == null) notify(u, "Welcome", "Welcome! Earn points with every order and visit.", 0, 0);
        accessTokens.remove(u.accessToken);
        sessionTokens.remove(u.sessionToken);
        u.accessToken = token();
        u.sessionToken = token();
        accessTokens.put(u.accessToken, u);
        sessionTokens.put(u.sessionToken, u);
        return ok("AccessToken", u.accessToken, "SessionToken", u.sessionToken, "IsCompleted", u.completed,
                "HasReferral", u.referredBy != null, "IsCustomer", isCustomer(u), "UserCode", u.userCode);
    }

    private JsonObject resend(Req r) {
        User u = tempTokens.get(r.q("tempToken"));
        if (u == null) return fail(4, "Your session has ended; please sign up again");
        if (tooSoon(u)) return fail(8, "A code was sent a moment ago; please wait before asking again");
        sendCode(u);
        return ok();
    }

    private JsonObject refresh(Req r) {
        User u = sessionTokens.get(r.q("sessionToken"));
        if (u == null) throw new Unauthorized();
        // Access tokens issued before stay valid until they expire, as calls refreshed together each retry with their own.
        u.accessToken = token();
        accessTokens.put(u.accessToken, u);
        return okData(u.accessToken);
    }

    private JsonObject saveProfile(Req r) {
        User u = user(r);
        if (r.b("FirstName").isEmpty() || r.b("LastName").isEmpty()) return fail(3, "Please complete the required fields");
        if (!r.b("CountryId").isEmpty() && find("Countries", r.b("CountryId")) == null) return fail(3, "Unknown country");
        String birth = null;
        try {
            if (!r.b("BirthDate").isEmpty()) {
                birth = TS.format(LocalDate.parse(r.b("BirthDate"), DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay());
            }
        } catch (Exception e) {
            return fail(3, "Please enter a valid birth date");
        }
        for (String key : new String[]{"FirstName", "LastName", "CountryId", "Email"}) {
            if (!r.b(key).isEmpty()) u.profile.addProperty(key, r.b(key));
        }
        for (String key : new String[]{"Gender", "MaritalStatusId"}) {
            if (r.b(key).matches("[12]")) u.profile.addProperty(key, Integer.parseInt(r.b(key)));
        }
        if (birth != null) u.profile.addProperty("BirthDate", birth);
        if (r.body.has("IsCustomer")) u.profile.addProperty("IsCustomer", r.body.get("IsCustomer").getAsBoolean());
        u.completed = true;
        return ok();
    }

    private JsonObject profile(Req r) {
        User u = user(r);
        JsonObject p = u.profile, country = find("Countries", str(p, "CountryId"));
        // ProfileItems declares a single Errors object; it is left out on success.
        return ok("MobileNumber", u.mobile, "UserCode", u.userCode, "FirstName", p.get("FirstName"),
                "LastName", p.get("LastName"), "Email", p.get("Email"), "BirthDate", p.get("BirthDate"),
                "GenderType", p.get("Gender"), "MeritalStatusType", p.get("MaritalStatusId"), "IsCustomer", isCustomer(u),
                "CountryId", country == null ? null : country.get("Id"), "CountryName", tr(country, "Name"));
    }

    private JsonObject changeLanguage(Req r) {
        User u = user(r);
        if (!r.q("languageId").matches("[12]")) return fail(6, "Unknown language");
        u.language = r.q("languageId");
        return ok();
    }

    private JsonObject referral(Req r) {
        User u = user(r), from = null;
        if (u.referredBy != null) return fail(11, "A referral code was already added");
        for (User other : users.values()) {
            if (other != u && other.userCode.equalsIgnoreCase(r.q("code"))) from = other;
        }
        if (from == null) return fail(10, "This referral code is not valid");
        u.referredBy = from.userCode;
        int pts = int_(scheme(), "ReferralPoints");
        earn(u, pts, "Referral by " + from.userCode, 3);
        earn(from, pts, "Referral of " + u.mobile, 3);
        notify(from, "Referral", "A friend joined with your code: " + pts + " points for you.", 0, 3);
        return okData("" + pts);
    }

    private JsonObject unreadCount(Req r) {
        User u = user(r);
        if (u.blocked) return fail(7, "This account is blocked");
        int unread = 0;
        for (JsonObject n : u.notifications) unread += n.get("IsReaded").getAsBoolean() ? 0 : 1;
        return ok("Data", unread, "HasDialogReward", false, "OrderPossibilityResult", possibility(now().toLocalDate()));
    }

    private JsonObject notifications(Req r) {
        User u = user(r);
        JsonArray list = new JsonArray();
        int unread = 0;
        for (int i = u.notifications.size() - 1; i >= 0; i--) {
            JsonObject n = u.notifications.get(i);
            unread += n.get("IsReaded").getAsBoolean() ? 0 : 1;
            list.add(n.deepCopy());
            n.addProperty("IsReaded", true);
        }
        return ok("NotificationList", list, "NumberofUnreadNotification", unread);
    }

    private JsonObject places(String key, String listKey, String parentKey, String parentId) {
        JsonArray list = new JsonArray();
        for (JsonObject p : list(data, key)) {
            if (parentKey == null || str(p, parentKey).equals(parentId)) {
                JsonObject o = obj("Id", p.get("Id"), "Name", tr(p, "Name"));
                if (p.has("CallingCode")) o.add("CallingCode", p.get("CallingCode"));
                list.add(o);
            }
        }
        return ok(listKey, list);
    }

    private JsonObject brand(Req r) {
        user(r);
        JsonObject b = find("Brands", r.q("brandId"));
        if (b == null) return fail(12, "Unknown brand");
        LocalTime t = now().toLocalTime();
        return copyOk(b, "Name", tr(b, "Name"), "Description", tr(b, "Description"),
                "IsOpen", !t.isBefore(LocalTime.parse(str(b, "OpenTime"))) && t.isBefore(LocalTime.parse(str(b, "CloseTime"))));
    }

    private JsonObject branches(Req r) {
        user(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : list(data, "Branches")) {
            if (str(b, "BrandId").equals(r.q("brandId"))) list.add(brief(b));
        }
        return paged(ok(), "BranchModel", list, r.q("pageNumber"));
    }

    private JsonObject branchDetails(Req r) {
        user(r);
        JsonObject b = find("Branches", r.q("branchId"));
        if (b == null) return new JsonObject();
        JsonArray images = new JsonArray();
        for (JsonElement url : b.getAsJsonArray("Images")) images.add(obj("ImageUrl", url));
        // BranchModel has no envelope.
        return obj("Name", tr(b, "Name"), "Description", tr(b, "Description"), "Mobile", b.get("Mobile"),
                "OpeningHours", tr(b, "OpeningHours"), "Address", tr(b, "Address"), "Latitude", b.get("Latitude"),
                "Longitude", b.get("Longitude"), "BranchImageModel", images);
    }

    private JsonObject branchesByLocation(Req r) {
        User u = user(r);
        u.lastLat = dbl(r.q("latitude"));
        u.lastLng = dbl(r.q("longitude"));
        JsonArray all = new JsonArray(), within = new JsonArray();
        JsonObject nearest = null;
        for (JsonObject b : list(data, "Branches")) {
            all.add(brief(b));
            if (distance(u, b) <= dbl(data, "CheckInRangeMeters")) within.add(brief(b));
            if (nearest == null || distance(u, b) < distance(u, nearest)) nearest = b;
        }
        // Without a location every branch is offered; else those in range, else the nearest one.
        JsonObject branches = u.lastLat == 0 && u.lastLng == 0 ? obj("AllBranches", all)
                : within.size() > 0 ? obj("WithinTheRangeBranches", within) : obj("OutSideTheRangeBranch", brief(nearest));
        return ok("Branches", branches);
    }

    private JsonObject checkIn(Req r) {
        User u = user(r);
        JsonObject b = find("Branches", r.q("branchId"));
        if (b == null) return fail(15, "Unknown branch");
        if ((u.lastLat != 0 || u.lastLng != 0) && distance(u, b) > dbl(data, "CheckInRangeMeters")) {
            return fail(13, "You are too far from this branch to check in");
        }
        String today = now().toLocalDate().toString();
        if (today.equals(u.checkIns.get(str(b, "Id")))) return fail(14, "You already checked in at this branch today");
        u.checkIns.put(str(b, "Id"), today);
        u.visits++;
        int pts = int_(scheme(), "VisitPoints");
        earn(u, pts, "Visit to " + tr(b, "Name"), 2);
        notify(u, "Thanks for visiting", "You earned " + pts + " points at " + tr(b, "Name") + ".", int_(b, "Id"), 2);
        return ok();
    }

    private JsonObject rateBranch(Req r) {
        User u = user(r);
        double rate = dbl(r.b("RateValue"));
        if (find("Branches", r.b("BranchId")) == null || rate < 0 || rate > 5) return fail(16, "This rating can't be saved");
        ratings.add(obj("Kind", "Branch", "Id", r.b("BranchId"), "MobileNumber", u.mobile, "RateValue", rate,
                "FeedBack", r.b("FeedBack")));
        return ok();
    }

    private JsonObject brief(JsonObject branch) { return obj("Id", branch.get("Id"), "Name", tr(branch, "Name")); }

    /** Metres between the user's last location and a branch. */
    private static double distance(User u, JsonObject b) {
        double lat1 = Math.toRadians(u.lastLat), lat2 = Math.toRadians(dbl(b, "Latitude"));
        double dLng = Math.toRadians(dbl(b, "Longitude") - u.lastLng);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject categories(Req r, String parentId, String brandId, String customerType) {
        user(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : list(data, "Categories")) {
            if (!str(c, "ParentId").equals(parentId) || brandId != null && !brandId.equals(str(c, "BrandId"))
                    || customerType != null && !c.getAsJsonArray("CustomerTypes").contains(new JsonPrimitive(num(customerType)))) {
                continue;
            }
            boolean hasSub = false;
            for (JsonObject sub : list(data, "Categories")) hasSub |= str(sub, "ParentId").equals(str(c, "Id"));
            list.add(obj("Id", c.get("Id"), "Name", tr(c, "Name"), "BackgroundImageUrl", c.get("BackgroundImageUrl"),
                    "IsMostPopular", bool(c, "IsMostPopular", false), "CanBeOrdered", bool(c, "CanBeOrdered", true),
                    "HasSubCategory", hasSub));
        }
        return paged(ok("CanOrder", possibility(now().toLocalDate()).get("CanOrder")), "CategoryModel", list, r.q("pageNumber"));
    }

    private JsonObject products(Req r, String categoryId, String brandId) {
        user(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : list(data, "Products")) {
            // Most popular: by brand, or of every brand when the brand id is not a number ("null").
            boolean wanted = categoryId != null ? str(p, "CategoryId").equals(categoryId) : bool(p, "IsMostPopular", false)
                    && (!brandId.matches("\\d+") || brandId.equals(brandOf(str(p, "CategoryId"))));
            if (wanted) {
                list.add(obj("Id", p.get("Id"), "CategoryId", p.get("CategoryId"), "Name", tr(p, "Name"),
                        "Description", tr(p, "Description"), "Url", p.get("Url"), "IsMostPopular", bool(p, "IsMostPopular", false),
                        "HasOnlineOrdering", bool(p, "HasOnlineOrdering", true), "ProductItemPrices", prices(p)));
            }
        }
        return paged(ok(), "ProductItems", list, r.q("pageNumber"));
    }

    private JsonObject productDetails(Req r) {
        user(r);
        JsonObject p = find("Products", r.q("productId"));
        if (p == null) return fail(17, "This item is no longer available");
        JsonArray images = new JsonArray(), options = new JsonArray();
        JsonArray urls = p.has("Images") ? p.getAsJsonArray("Images") : new JsonArray();
        if (urls.size() == 0) urls.add(p.get("Url"));
        for (int i = 0; i < urls.size(); i++) images.add(obj("Id", i + 1, "Url", urls.get(i)));
        for (JsonObject opt : list(p, "Options")) {
            JsonArray items = new JsonArray();
            for (JsonObject item : list(opt, "Items")) items.add(copy(item, "Name", tr(item, "Name")));
            options.add(obj("OptionId", opt.get("OptionId"), "OptionType", opt.get("OptionType"),
                    "OptionName", tr(opt, "OptionName"), "OptionLable", tr(opt, "OptionLable"), "OptionItems", items));
        }
        return ok("Id", p.get("Id"), "CategoryId", p.get("CategoryId"), "Name", tr(p, "Name"),
                "Description", tr(p, "Description"), "Label", tr(p, "Label"),
                "IncludedInTotalPriceLimitation", bool(p, "IncludedInTotalPriceLimitation", false),
                "OrderTotalPriceLimitation", setup().get("OrderTotalPriceLimitation"), "ProductItemImageModel", images,
                "ProductItemPriceModel", prices(p), "ProductItemOptions", options, "HasOptions", options.size() > 0);
    }

    private JsonArray prices(JsonObject p) {
        JsonArray prices = new JsonArray();
        for (JsonObject price : list(p, "Prices")) {
            prices.add(obj("Id", price.get("Id"), "Size", tr(price, "Size"), "Price", price.get("Price"),
                    "CurrancyDisplayName", currency()));
        }
        return prices;
    }

    private String brandOf(String categoryId) {
        JsonObject c = find("Categories", categoryId);
        while (c != null && !str(c, "ParentId").equals("0")) c = find("Categories", str(c, "ParentId"));
        return c == null ? null : str(c, "BrandId");
    }

    private JsonObject loyalty(Req r) {
        User u = user(r);
        int redeemed = 0, expired = 0, orderCount = 0;
        for (JsonObject p : u.points) {
            if (!p.has("_left")) redeemed -= int_(p, "NumberOfPoints");
            else if (expired(p)) expired += int_(p, "_left");
        }
        for (JsonObject o : orders) orderCount += int_(o, "_user") == u.id ? 1 : 0;
        return ok("Balance", balance(u), "RedeemedPoints", redeemed, "ExpiredPoints", expired,
                "CurrencyDisplayName", currency(), "NumberOfOrders", orderCount, "NumberOfVisits", u.visits,
                "AddConvertionData", scheme().get("AddConvertionData"), "RedeemConvertionData", scheme().get("RedeemConvertionData"));
    }

    private JsonObject pointsHistory(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : user(r).points) {
            // 1 active, 2 used up (or a spending entry), 3 expired.
            int status = !p.has("_left") ? 2 : expired(p) ? 3 : int_(p, "_left") == 0 ? 2 : 1;
            list.add(0, copy(p, "CurrentStatus", status));
        }
        return paged(ok(), "UserBalanceHistoryModel", list, r.q("pageNumber"));
    }

    private JsonObject redemptionRewards(Req r) {
        user(r);
        JsonArray list = new JsonArray();
        for (JsonObject w : list(data, "Rewards")) {
            list.add(obj("Id", w.get("Id"), "NumberOfPoints", w.get("NumberOfPoints"), "ImageUrl", w.get("ImageUrl"),
                    "Title", tr(w, "Title"), "Description", tr(w, "Description")));
        }
        return ok("Data", list);
    }

    private JsonObject redeem(Req r) {
        User u = user(r);
        JsonObject w = find("Rewards", r.q("rewardId"));
        if (w == null) return fail(20, "Unknown reward");
        for (JsonObject mine : u.rewards) {
            if (int_(mine, "_reward") == int_(w, "Id") && !expired(mine)) return fail(23, "You already have this reward");
        }
        if (int_(w, "Stock") <= 0) return fail(21, "This reward is out of stock");
        if (balance(u) < int_(w, "NumberOfPoints")) return fail(22, "You don't have enough points for this reward");
        spend(u, int_(w, "NumberOfPoints"), "Reward: " + tr(w, "Title"), 4);
        w.addProperty("Stock", int_(w, "Stock") - 1);
        int id = nextId++;
        u.rewards.add(obj("Id", id, "_reward", w.get("Id"), "Title", tr(w, "Title"), "Description", tr(w, "Description"),
                "ImageUrl", w.get("ImageUrl"), "ExpiryDate", TS.format(now().plusDays(int_(w, "ValidDays"))), "HasTaken", false));
        notify(u, "Reward", tr(w, "Title") + " is waiting for you.", id, 4);
        return ok();
    }

    private JsonObject userRewards(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject mine : user(r).rewards) list.add(0, copy(mine, "IsExpired", expired(mine)));
        return paged(ok(), "RewardModel", list, r.q("pageNumber"));
    }

    private void earn(User u, int pts, String source, int trigger) {
        String created = TS.format(now());
        u.points.add(obj("CreationDate", created, "ActivationDate", created, "NumberOfPoints", pts, "Source", source,
                "TriggerType", trigger, "ExpiryDate", TS.format(now().plusDays(int_(scheme(), "ValidityDays"))), "_left", pts));
    }

    /** Takes points from the earliest unexpired entries first. */
    private void spend(User u, int pts, String source, int trigger) {
        int due = pts;
        for (JsonObject p : u.points) {
            if (p.has("_left") && !expired(p) && due > 0) {
                int take = Math.min(due, int_(p, "_left"));
                p.addProperty("_left", int_(p, "_left") - take);
                due -= take;
            }
        }
        u.points.add(obj("CreationDate", TS.format(now()), "NumberOfPoints", -pts, "Source", source, "TriggerType", trigger));
    }

    private int balance(User u) {
        int balance = 0;
        for (JsonObject p : u.points) balance += p.has("_left") && !expired(p) ? int_(p, "_left") : 0;
        return balance;
    }

    private boolean expired(JsonObject o) { return now().isAfter(LocalDateTime.parse(str(o, "ExpiryDate"), TS)); }

    /** Cash value of the user's points. */
    private double cashBalance(User u) {
        JsonObject rate = scheme().getAsJsonObject("RedeemConvertionData");
        return round2(balance(u) / dbl(rate, "NumberOfPoints") * dbl(rate, "EquivalentCashAmountPerUnit"));
    }

    private JsonObject addAddress(Req r) {
        User u = user(r);
        JsonObject city = find("Cities", r.b("CityId")), area = find("Areas", r.b("AreaId"));
        if (r.b("Name").isEmpty() || r.b("Address").isEmpty() || city == null
                || !r.b("AreaId").isEmpty() && (area == null || !str(area, "CityId").equals(r.b("CityId")))) {
            return fail(3, "Please complete the required fields");
        }
        JsonObject a = obj("Id", nextId++, "CityId", city.get("Id"), "CityName", tr(city, "Name"),
                "AreaId", area == null ? null : area.get("Id"), "AreaName", tr(area, "Name"),
                "DeliveryFees", (area != null ? area : city).get("DeliveryFees"), "Phone", u.mobile);
        for (String key : new String[]{"Name", "Address", "BuildingNumber", "Floor", "Apartment", "Latitude", "Longitude"}) {
            a.addProperty(key, r.b(key));
        }
        u.addresses.add(0, a);
        return okData(str(a, "Id"));
    }

    private JsonObject promo(String code) {
        for (JsonObject p : list(data, "PromoCodes")) if (str(p, "Code").equalsIgnoreCase(code)) return p;
        return null;
    }

    /** 0 expired, 1 used, 2 unknown, 3 not started, 4 accepted, 5 below the minimum (amount 0: not known). */
    private int promoStatus(User u, JsonObject p, double amount) {
        if (p == null) return 2;
        if (now().isBefore(LocalDateTime.parse(str(p, "StartDate"), TS))) return 3;
        if (expired(p)) return 0;
        if (u.usedPromos.contains(str(p, "Code")) || int_(p, "TimesUsed") >= int_(p, "MaxUses")) return 1;
        return amount > 0 && amount < dbl(p, "MinimumOrderAmount") ? 5 : 4;
    }

    private JsonObject validatePromo(Req r) {
        JsonObject p = promo(r.q("code"));
        int status = promoStatus(user(r), p, dbl(r.q("orderAmount")));
        return ok("PromotionCodeStatus", status, "MinimumOrderAmount", p == null ? 0 : p.get("MinimumOrderAmount"),
                "PromotionType", status == 4 ? p.get("PromotionType") : null, "Value", status == 4 ? p.get("Value") : null);
    }

    private JsonObject addOrder(Req r) {
        User u = user(r);
        JsonObject setup = setup(), address = null;
        for (JsonObject a : u.addresses) if (str(a, "Id").equals(r.b("ShippingAddressId"))) address = a;
        List<JsonObject> items = list(r.body, "OrderItems");
        if (items.isEmpty()) return orderFail(45, "Your basket is empty", null);
        if (address == null) return orderFail(45, "Please choose a delivery address", null);
        if (busy) return orderFail(46, "We are busy right now; please order a little later", null);
        LocalDateTime now = now(), delivery;
        JsonObject today = possibility(now.toLocalDate());
        if (!bool(today, "CanOrder", false) || now.toLocalTime().isBefore(LocalTime.parse(str(today, "FromDate")))
                || now.toLocalTime().isAfter(LocalTime.parse(str(today, "ToDate")))) {
            return orderFail(37, "We are not receiving orders at this time", today);
        }
        try {
            delivery = LocalDateTime.parse(r.b("DeliveryDate"), DateTimeFormatter.ofPattern("yyyy-M-d'T'H:mm:ss"));
        } catch (Exception e) {
            return orderFail(45, "Please choose a delivery time", null);
        }
        JsonObject rules = setup.getAsJsonObject("DeliveryRuleModel"), day = possibility(delivery.toLocalDate());
        LocalDate first = now.toLocalDate().plusDays(int_(rules, "MinimumDayToOrder"));
        if (delivery.toLocalDate().isBefore(first) || delivery.toLocalDate().isAfter(first.plusDays(int_(rules, "MaximumDayToOrder")))
                || !bool(day, "CanDeliver", false)) {
            return orderFail(38, "We don't deliver on this day", day);
        }
        if (delivery.toLocalTime().isBefore(LocalTime.parse(str(day, "DeliveryFromDate")))
                || delivery.toLocalTime().isAfter(LocalTime.parse(str(day, "DeliveryToDate")))) {
            return orderFail(47, "We don't deliver at this time", day);
        }
        if (delivery.isBefore(now.plusMinutes(int_(setup, "MinimumPeriodToOrder")))) {
            return orderFail(48, "This delivery time is too soon", day);
        }
        JsonArray lines = new JsonArray();
        double subTotal = 0, limited = 0;
        for (JsonObject item : items) {
            JsonObject p = find("Products", str(item, "ItemID")), price = null;
            for (JsonObject pr : p == null ? new ArrayList<JsonObject>() : list(p, "Prices")) {
                if (str(pr, "Id").equals(str(item, "PriceId"))) price = pr;
            }
            int qty = num(str(item, "Quantity"));
            if (price == null || qty < 1 || !bool(p, "HasOnlineOrdering", true)) {
                return orderFail(45, "An item in your basket can't be ordered; please remove it", null);
            }
            double base = dbl(price, "Price"), unit = base;
            JsonArray options = new JsonArray();
            for (JsonObject chosen : list(item, "OrderItemOptions")) {
                String optionId = str(chosen, "ProductOptionItemId");
                if (optionId == null || optionId.isEmpty()) continue;
                JsonObject option = optionItem(p, optionId);
                if (option == null) return orderFail(45, "An option in your basket is no longer available", null);
                unit += dbl(option, "Price");
                options.add(obj("ID", option.get("ProductOptionItemId"), "Name", tr(option, "Name"), "Quantity", qty,
                        "UnitPrice", option.get("Price"), "TotalPrice", round2(dbl(option, "Price") * qty)));
            }
            lines.add(obj("ID", nextId++, "_product", p.get("Id"), "_price", price.get("Id"), "Name", tr(p, "Name"),
                    "Url", p.get("Url"), "Price", base, "Quantity", qty, "SpecialInstructions", str(item, "SpecialInstructions"),
                    "TotalPrice", round2(base * qty), "TotalPriceWithOptionItemsPrices", round2(unit * qty),
                    "OrderItemOptions", options));
            subTotal += unit * qty;
            limited += bool(p, "IncludedInTotalPriceLimitation", false) ? unit * qty : 0;
        }
        subTotal = round2(subTotal);
        if (limited > dbl(setup, "OrderTotalPriceLimitation")) {
            return orderFail(45, "Offers in one order can't exceed " + currency() + " " + dbl(setup, "OrderTotalPriceLimitation"), null);
        }
        if (subTotal < dbl(setup, "MinimumOrderAmount")) {
            return orderFail(45, "The minimum order is " + currency() + " " + dbl(setup, "MinimumOrderAmount"), null);
        }
        JsonObject promo = r.b("PromotionCode").isEmpty() ? null : promo(r.b("PromotionCode"));
        if (!r.b("PromotionCode").isEmpty() && promoStatus(u, promo, subTotal) != 4) {
            return orderFail(45, "The promo code can't be used with this order", null);
        }
        double discount = promo == null ? 0 : round2(int_(promo, "PromotionType") == 0
                ? subTotal * dbl(promo, "Value") / 100 : Math.min(dbl(promo, "Value"), subTotal));
        double redemption = "true".equals(r.b("DeductFromBalance")) ? Math.min(cashBalance(u), round2(subTotal - discount)) : 0;
        double taxAmount = round2((subTotal - discount - redemption) * dbl(setup, "Tax")), fees = dbl(address, "DeliveryFees");
        if (redemption > 0) {
            JsonObject rate = scheme().getAsJsonObject("RedeemConvertionData");
            spend(u, (int) Math.ceil(redemption * int_(rate, "NumberOfPoints") / int_(rate, "EquivalentCashAmountPerUnit")),
                    "Paid towards an order", 6);
        }
        if (promo != null) {
            promo.addProperty("TimesUsed", int_(promo, "TimesUsed") + 1);
            u.usedPromos.add(str(promo, "Code"));
        }
        int id = nextId++;
        String number = String.format("SO-%06d", id);
        // CreationDate in UTC (the app adds the device offset); DeliveryDate as chosen.
        orders.add(obj("Id", id, "_user", u.id, "SalesOrderNumber", number, "Status", 1, "IsRated", false,
                "CreationDate", TS.format(now.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()),
                "DeliveryDate", TS.format(delivery), "CurrencyAbbreviation", currency(),
                "PromotionCode", promo == null ? null : str(promo, "Code"), "SpecialInstructions", r.b("SpecialInstructions"),
                "AddressId", address.get("Id"), "SubTotalAmount", subTotal, "DiscountAmount", discount,
                "RedemptionAmount", redemption, "Tax", setup.get("Tax"), "TaxAmount", taxAmount, "DeliveryFees", fees,
                "TotalAmount", round2(subTotal - discount - redemption + taxAmount + fees), "OrderItems", lines));
        notify(u, "Order " + number, "We received your order; it is pending review.", id, 1);
        return ok("OrderId", id);
    }

    private JsonObject orderFail(int code, String message, JsonObject possibility) {
        JsonObject out = fail(code, message);
        if (possibility != null) out.add("OrderPossibilityResult", possibility);
        return out;
    }

    private JsonObject optionItem(JsonObject product, String optionItemId) {
        for (JsonObject option : list(product, "Options")) {
            for (JsonObject item : list(option, "Items")) {
                if (str(item, "ProductOptionItemId").equals(optionItemId)) return item;
            }
        }
        return null;
    }

    /** A day's order and delivery windows ("HH:mm") from the delivery rules; DayId 1 is Sunday. */
    private JsonObject possibility(LocalDate date) {
        int dayId = date.getDayOfWeek().getValue() % 7 + 1;
        for (JsonObject d : list(setup().getAsJsonObject("DeliveryRuleModel"), "DeliveryRuleDefinitionsModel")) {
            if (int_(d, "DayId") == dayId) {
                return obj("CanOrder", d.get("CanOrder"), "CanDeliver", d.get("CanDeliver"),
                        "FromDate", str(d, "OrderFromTime").substring(0, 5), "ToDate", str(d, "OrderToTime").substring(0, 5),
                        "DeliveryFromDate", str(d, "DeliveryFromTime").substring(0, 5),
                        "DeliveryToDate", str(d, "DeliveryToTime").substring(0, 5));
            }
        }
        return obj("CanOrder", false, "CanDeliver", false);
    }

    private JsonObject userOrders(Req r) {
        User u = user(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : orders) {
            if (int_(o, "_user") == u.id) {
                list.add(0, obj("Id", o.get("Id"), "SalesOrderNumber", o.get("SalesOrderNumber"), "CreationDate",
                        o.get("CreationDate"), "DeliveryDate", o.get("DeliveryDate"), "StatusID", o.get("Status"),
                        "IsRated", o.get("IsRated")));
            }
        }
        // OrderHistoryItems declares a single Errors object; it is left out on success.
        return paged(ok(), "UserOrderModel", list, r.q("pageNumber"));
    }

    private JsonObject userOrder(User u, String id) {
        for (JsonObject o : orders) if (str(o, "Id").equals(id) && int_(o, "_user") == u.id) return o;
        return null;
    }

    private JsonObject orderDetails(Req r) {
        JsonObject o = userOrder(user(r), r.q("orderId"));
        return o == null ? fail(31, "Order not found") : copyOk(o);
    }

    /** The order's lines at today's catalogue prices; lines no longer sold are left out. */
    private JsonObject reorder(Req r) {
        JsonObject o = userOrder(user(r), r.q("orderId"));
        JsonArray list = new JsonArray();
        if (o == null) return put(fail(31, "Order not found"), "Data", list);
        for (JsonObject line : list(o, "OrderItems")) {
            JsonObject p = find("Products", str(line, "_product")), price = null;
            for (JsonObject pr : p == null ? new ArrayList<JsonObject>() : list(p, "Prices")) {
                if (str(pr, "Id").equals(str(line, "_price"))) price = pr;
            }
            if (price == null) continue;
            int qty = int_(line, "Quantity");
            double unit = dbl(price, "Price");
            JsonArray options = new JsonArray();
            for (JsonObject chosen : list(line, "OrderItemOptions")) {
                JsonObject item = optionItem(p, str(chosen, "ID"));
                if (item == null) continue;
                unit += dbl(item, "Price");
                options.add(obj("Id", item.get("ProductOptionItemId"), "Name", tr(item, "Name"), "Quantity", qty,
                        "ItemTotalPrice", round2(dbl(item, "Price") * qty), "PriceUnit", currency()));
            }
            String brandId = brandOf(str(p, "CategoryId"));
            list.add(obj("Id", p.get("Id"), "CategoryId", p.get("CategoryId"), "BrandId", num(brandId),
                    "BrandName", tr(find("Brands", brandId), "Name"), "Name", tr(p, "Name"), "Label", tr(p, "Label"),
                    "Url", p.get("Url"), "Price", price.get("Price"), "PriceId", price.get("Id"), "PriceName", tr(price, "Size"),
                    "Quantity", qty, "Instructions", line.get("SpecialInstructions"), "CurrencyAbbreviation", currency(),
                    "HasOptions", options.size() > 0, "ItemTotalPrice", round2(unit * qty), "ReorderOptionItems", options));
        }
        return ok("IsRated", o.get("IsRated"), "Data", list);
    }

    private JsonObject rateOrder(Req r) {
        User u = user(r);
        JsonObject o = userOrder(u, r.b("OrderId"));
        double rate = dbl(r.b("RateValue"));
        if (o == null || int_(o, "Status") != 6 || bool(o, "IsRated", false) || rate < 0 || rate > 5) {
            return fail(30, "This order can't be rated");
        }
        o.addProperty("IsRated", true);
        ratings.add(obj("Kind", "Order", "Id", r.b("OrderId"), "MobileNumber", u.mobile, "RateValue", rate,
                "FeedBack", r.b("CustomerFeedback")));
        return ok();
    }

    private User user(Req r) {
        User u = accessTokens.get(r.auth == null ? "" : r.auth.replaceFirst("(?i)^bearer\\s+", ""));
        if (u == null) throw new Unauthorized();
        return u;
    }

    private boolean isCustomer(User u) { return bool(u.profile, "IsCustomer", false); }

    private void notify(User u, String subject, String message, int triggerId, int triggerType) {
        u.notifications.add(obj("Id", nextId++, "Subject", subject, "Message", message, "CreationDate", TS.format(now()),
                "IsReaded", false, "TriggerId", triggerId, "TriggerTypeId", triggerType));
    }

    private boolean tooSoon(User u) {
        return u.codeSentAt != 0 && nowMillis() - u.codeSentAt < data.get("CodeResendSeconds").getAsLong() * 1000L;
    }

    private void sendCode(User u) {
        u.code = String.format("%04d", random.nextInt(10000));
        u.codeSentAt = nowMillis();
        System.out.println("[store] one-time code for " + u.mobile + ": " + u.code);
    }

    private String newUserCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        while (code.length() < 6) code.append(letters.charAt(random.nextInt(letters.length())));
        return code.toString();
    }

    private String token() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }
    private LocalDateTime now() { return fixedNow != null ? fixedNow : LocalDateTime.now(); }
    private long nowMillis() { return now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    private JsonObject setup() { return data.getAsJsonObject("OrderSetup"); }
    private JsonObject scheme() { return data.getAsJsonObject("PointsScheme"); }
    private String currency() { return str(data, "Currency"); }

    /** The text in the request's language: "<key>Ar" when Arabic ("1") is asked for and given. */
    private String tr(JsonObject o, String key) {
        return o == null ? null : "1".equals(lang) && o.has(key + "Ar") ? str(o, key + "Ar") : str(o, key);
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject find(String key, String id) {
        for (JsonObject o : list(data, key)) if (str(o, "Id").equals(id)) return o;
        return null;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    private static JsonObject paged(JsonObject out, String listKey, List<JsonObject> all, String page) {
        int p = Math.max(1, num(page));
        out.add(listKey, array(all.subList(Math.min(all.size(), (p - 1) * PAGE_SIZE), Math.min(all.size(), p * PAGE_SIZE))));
        out.addProperty("TotalNumberofResult", all.size());
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int int_(JsonObject o, String key) { return o.get(key).getAsInt(); }
    private static double dbl(JsonObject o, String key) { return o.get(key).getAsDouble(); }

    private static boolean bool(JsonObject o, String key, boolean def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : def;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String key = (String) kv[i];
            if (v == null || v instanceof JsonNull) o.remove(key);
            else o.add(key, v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject ok(Object... kv) { return put(obj("IsSucceeded", true), kv); }
    private static JsonObject okData(String data) { return ok("Data", data); }

    /** A copy of o with the given keys set (or removed, for null). */
    private static JsonObject copy(JsonObject o, Object... kv) { return put(o.deepCopy(), kv); }

    private static JsonObject copyOk(JsonObject o, Object... kv) { return put(copy(o, "IsSucceeded", true), kv); }
    private static JsonObject error(int code, String message) { return obj("ErrorCode", code, "ErrorMessage", message); }

    private static JsonObject fail(int code, String message) {
        JsonArray errors = new JsonArray();
        errors.add(error(code, message));
        return obj("IsSucceeded", false, "Errors", errors);
    }

    private String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** A copy for the wire: internal "_" keys dropped, "/img/..." made absolute on this server. */
    private JsonElement finish(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), finish(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(finish(x));
            return a;
        }
        boolean image = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/img/");
        return image ? new JsonPrimitive(origin() + e.getAsString()) : e;
    }

    /** A solid-colour PNG whose colour follows from its name. */
    private byte[] image(String path) throws IOException {
        if (!images.containsKey(path)) {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(path, out.toByteArray());
        }
        return images.get(path);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject loadData() throws IOException {
        File file = new File(System.getProperty("storeapi.data", "stubs/server/store-data.json"));
        if (file.exists()) {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        InputStream in = StoreServer.class.getResourceAsStream("/store-data.json");
        if (in == null) throw new IOException("store-data.json not found at " + file.getAbsolutePath() + " or on the classpath");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
