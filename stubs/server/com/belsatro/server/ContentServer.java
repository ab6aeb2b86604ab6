/*
 * Stand-in for the servers the SDK talks to, none of which can be had here: the content API
 * (/api/), the vote front "PSF" (/psf/), the app-open event URL "SSF" (/ssf/) and the geo API for
 * cities (/geo/), on the loopback port the res/values server settings name. Test-only: tests (and
 * main) call start(). Content is read from stubs/server/data, one JSON array per kind (app.json,
 * screen.json, contest.json with its participants, map.json with its markers ...); an object
 * written there as {"key": ..} under a contest, participant, ad, *image or *icon field is served
 * whole. Users, tokens, votes, answers, uploads, entries, consents, convo channels and purchases
 * are kept in memory. Relative URLs in answers ("/img/..") are made absolute against the host the
 * request came to; the images of the data files are served as generated PNGs.
 */
package com.belsatro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {

    private static final int PORT = 8089;
    private static final int PAGE = 10;
    private static final long TOKEN_SECONDS = 3600;
    /** How long after signing in an account may be deleted. */
    private static final long RECENT_MS = 5 * 60 * 1000;
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final byte[] SECRET = UUID.randomUUID().toString().getBytes(UTF_8);

    private static HttpServer server;
    /** kind ("app", "contest", "participant", "image" ...) -> key -> object */
    private static final Map<String, Map<String, JsonObject>> data = new HashMap<>();
    private static final Map<String, JsonObject> profiles = new HashMap<>();
    /** provider identity -> user key */
    private static final Map<String, String> identities = new HashMap<>();
    /** access or refresh token -> {user key, expiry ms, sign-in ms} */
    private static final Map<String, Object[]> accessTokens = new HashMap<>();
    private static final Map<String, Object[]> refreshTokens = new HashMap<>();
    /** participant -> user -> {free, paid, rating, sub_rating} */
    private static final Map<String, Map<String, JsonObject>> votes = new HashMap<>();
    /** participant + "/" + user -> {time ms, change} of each free vote */
    private static final Map<String, List<long[]>> freeVotes = new HashMap<>();
    /** survey key + "/" + user key -> answers */
    private static final Map<String, JsonArray> answers = new HashMap<>();
    private static final Map<String, JsonObject> consents = new LinkedHashMap<>();
    /** uploaded image, file or convo channel key -> user key */
    private static final Map<String, String> owners = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, JsonArray> messages = new HashMap<>();
    private static final Set<String> paidTokens = new HashSet<>();
    private static final Set<String> usedTokens = new HashSet<>();
    /** purchase token -> subscription purchase */
    private static final Map<String, JsonObject> subscriptions = new HashMap<>();
    private static final Map<String, List<JsonObject>> purchases = new HashMap<>();
    /** app keys opened from a QR code, in order */
    private static final List<String> qrOpens = new ArrayList<>();

    public static void main(String[] args) {
        start();
    }

    /**
     * Starts the server once; later calls do nothing. A copy of this class loaded by another Robolectric sandbox
     * (tests with another graphics mode ...) takes the port over from the copy serving it.
     */
    public static synchronized void start() {
        Object running = System.getProperties().get(ContentServer.class.getName());
        if (server != null && server == running) {
            return;
        }
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put(ContentServer.class.getName(), server);
    }

    /** Forgets users, votes, uploads and everything else stored, and reads the data files again. */
    public static synchronized void reset() {
        for (Map<?, ?> map : List.of(data, profiles, identities, accessTokens, refreshTokens, votes, freeVotes, answers, consents,
                owners, uploads, messages, subscriptions, purchases)) {
            map.clear();
        }
        paidTokens.clear();
        qrOpens.clear();
        usedTokens.clear();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DATA, "*.json")) {
            for (Path file : files) {
                String kind = file.getFileName().toString().replace(".json", "");
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject o = element.getAsJsonObject();
                    map(kind).put(key(o), o);
                    nest(o, "participants", "participant", "contest_key");
                    nest(o, "markers", "marker", "map_key");
                    nest(o, "timeslots", "timeslot", "convention_key");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the billing stand-in reports as paid: purchases with this token are accepted. */
    public static synchronized void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    /** Moves the user's sign-ins the given time into the past, as if the user had signed in that long ago. */
    public static synchronized void ageSignIn(String userKey, long millis) {
        for (Map<String, Object[]> sessions : List.of(accessTokens, refreshTokens)) {
            sessions.values().stream().filter(s -> userKey.equals(s[0])).forEach(s -> s[2] = (long) s[2] - millis);
        }
    }

    // What tests assert on, as JSON text (so no Gson type crosses into the test's class loader).

    public static synchronized List<String> qrOpens() {
        return new ArrayList<>(qrOpens);
    }

    public static synchronized String profile(String userKey) {
        return text(profiles.get(userKey));
    }

    /** The user's votes on the participant: {free, paid, rating, sub_rating}, or null. */
    public static synchronized String votes(String participantKey, String userKey) {
        return text(votes.getOrDefault(participantKey, Map.of()).get(userKey));
    }

    public static synchronized long voteCount(String participantKey) {
        return count(participantKey);
    }

    public static synchronized String answers(String surveyKey, String userKey) {
        return text(answers.get(surveyKey + "/" + userKey));
    }

    /** Consents posted, by consent key. */
    public static synchronized Map<String, String> consents() {
        Map<String, String> texts = new LinkedHashMap<>();
        consents.forEach((key, consent) -> texts.put(key, consent.toString()));
        return texts;
    }

    public static synchronized String purchases(String userKey) {
        return object("purchases", purchases.getOrDefault(userKey, List.of())).toString();
    }

    public static synchronized String messages(String channelKey) {
        return text(messages.get(channelKey));
    }

    /** Bytes of an uploaded image or file. */
    public static synchronized byte[] upload(String key) {
        return uploads.get(key);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(exchange);
            Object result;
            synchronized (ContentServer.class) {
                result = route(r);
                if (result instanceof JsonElement) {
                    result = expand((JsonElement) result, "").toString().replaceAll("\"/(?=[a-z])", "\"http://" + r.host + "/");
                }
            }
            status = r.status;
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = (out[0] & 0xFF) == 0xFF ? "image/jpeg" : "image/png";
            } else {
                out = ((String) result).getBytes(UTF_8);
            }
        } catch (Http e) {
            status = e.status;
            out = e.getMessage().getBytes(UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = new Http(400, "BAD_REQUEST").getMessage().getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static Object route(Req r) {
        switch (r.seg(0)) {
            case "psf":
                need(r.is("POST", "vote"), 404, "NOT_FOUND");
                return vote(r);
            case "ssf":
                need(r.is("POST", "app-open"), 404, "NOT_FOUND");
                r.user();
                get("app", str(r.json(), "app_key"));
                return new JsonObject();
            case "geo":
                if (r.is("GET", "cities/search/*")) {
                    String name = r.a(0).toLowerCase();
                    int limit = r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit")) : PAGE;
                    return object("data", map("city").values().stream()
                            .filter(c -> String.valueOf(str(c, "name")).toLowerCase().contains(name)).limit(limit)
                            .collect(Collectors.toList()));
                }
                need(r.is("GET", "cities/*"), 404, "NOT_FOUND");
                return object("data", get("city", r.a(0)));
            case "img":
                String key = r.seg(1).replaceAll("\\.\\w+$", "");
                return uploads.containsKey(key) ? uploads.get(key) : png(get("image", key));
            case "api":
                return api(r);
            default:
                throw new Http(404, "NOT_FOUND");
        }
    }

    private static Object api(Req r) {
        if (r.is("POST", "app/*/qr-open")) {
            r.user();
            get("app", r.a(0));
            qrOpens.add(r.a(0));
            return new JsonObject();
        }
        if (r.is("GET", "feed/*") || r.is("GET", "feed/*/page")) {
            List<JsonObject> articles = new ArrayList<>();
            get("feed", r.a(0)).getAsJsonArray("articles").forEach(k -> articles.add(get("article", k.getAsString())));
            JsonObject page = page("articles", articles, r.query.get("next"), r.a(0) + ":");
            page.addProperty("key", r.query.getOrDefault("next", r.a(0)));
            page.addProperty("feed_key", r.a(0));
            return page;
        }
        if (r.is("GET", "font/*")) {
            try {
                return Files.readAllBytes(DATA.resolve(str(get("font", r.a(0)), "file")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (r.is("GET", "article/*/json")) {
            return get("article", r.a(0));
        }
        if (r.is("GET", "map/*/markers")) {
            get("map", r.a(0));
            return page("map_markers", children("marker", "map_key", r.a(0)), r.query.get("next"), "");
        }
        if (r.is("GET", "convention/*/timeslots")) {
            get("convention", r.a(0));
            return page("timeslots", children("timeslot", "convention_key", r.a(0)), r.query.get("next"), "");
        }
        if (r.is("GET", "contest/*")) {
            JsonObject contest = get("contest", r.a(0)).deepCopy();
            contest.addProperty("participant_count", participants(r.a(0)).size());
            return contest;
        }
        if (r.is("GET", "contest/*/participants")) {
            get("contest", r.a(0));
            List<JsonObject> list = participants(r.a(0));
            String order = r.query.get("order");
            if ("vote_count".equals(order)) {
                list.sort(Comparator.comparingLong((JsonObject p) -> count(key(p))).reversed());
            } else if ("running_number".equals(order)) {
                list.sort(Comparator.comparingInt(p -> num(p, "running_number", 0)));
            } else {
                list.sort(Comparator.comparing(p -> String.valueOf(str(p, "created"))));
            }
            return page("participants", list, r.query.get("next"), "");
        }
        if (r.is("GET", "contest/*/vote-counts")) {
            get("contest", r.a(0));
            JsonObject counts = new JsonObject();
            Set<String> voters = new HashSet<>();
            long total = 0;
            for (JsonObject p : participants(r.a(0))) {
                JsonObject count = new JsonObject();
                Map<String, JsonObject> given = votes.getOrDefault(key(p), Map.of());
                given.forEach((user, v) -> {
                    if (total(v) > 0) {
                        voters.add(user);
                    }
                });
                count.addProperty("count", count(key(p)));
                count.addProperty("unique_voter_count", given.values().stream().filter(v -> total(v) > 0).count());
                counts.add(key(p), count);
                total += count(key(p));
            }
            JsonObject o = object("participants", counts);
            o.addProperty("count", total);
            o.addProperty("unique_voter_count", voters.size());
            return o;
        }
        if (r.is("DELETE", "participant/*")) {
            get("participant", r.a(0));
            map("participant").remove(r.a(0));
            votes.remove(r.a(0));
            return new JsonObject();
        }
        if (r.is("POST", "participant/*/update")) {
            JsonObject participant = get("participant", r.a(0));
            Map<String, byte[]> form = r.parts();
            participant.addProperty("title", field(form, "title"));
            participant.addProperty("description", field(form, "story"));
            return participant;
        }
        if (r.is("POST", "participate")) {
            Map<String, byte[]> form = r.parts();
            JsonObject contest = get("contest", field(form, "contest_id"));
            JsonObject image = get("image", field(form, "image_id"));
            need("participate".equals(str(contest, "contest_type")) && running(contest), 403, "CONTEST_CLOSED");
            JsonObject participant = new JsonObject();
            participant.addProperty("key", newKey("entry"));
            participant.addProperty("contest_key", key(contest));
            participant.addProperty("title", str(image, "title"));
            participant.add("image", image);
            participant.addProperty("running_number", participants(key(contest)).stream()
                    .mapToInt(p -> num(p, "running_number", 0)).max().orElse(0) + 1);
            participant.addProperty("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            map("participant").put(key(participant), participant);
            r.status = 201;
            return participant;
        }
        if (r.is("POST", "survey/*/answers")) {
            String user = r.user();
            JsonObject survey = get("survey", r.a(0));
            JsonArray given = r.json().has("answer") ? r.json().getAsJsonArray("answer") : new JsonArray();
            Set<String> answered = new HashSet<>();
            given.forEach(a -> answered.add(str(a.getAsJsonObject(), "field_id")));
            List<JsonObject> inputs = new ArrayList<>();
            inputs(survey.get("fields"), inputs);
            for (JsonObject field : inputs) {
                need(!field.getAsJsonObject("input").has("required") || !field.getAsJsonObject("input").get("required").getAsBoolean()
                        || answered.contains(str(field, "id")), 400, "REQUIRED_FIELD_MISSING");
            }
            answers.put(r.a(0) + "/" + user, given);
            return new JsonObject();
        }
        if (r.is("GET", "shop/purchases")) {
            return page("purchases", purchases.getOrDefault(r.user(), List.of()), r.query.get("next"), "");
        }
        if (r.is("POST", "shop/package/*/buy-and-consume") || r.is("POST", "shop/package/*/subscribe")) {
            return buy(r, r.seg(4).equals("subscribe"));
        }
        if (r.is("POST", "shop/subscription/restore")) {
            String user = r.user();
            String token = str(r.json(), "purchase_token");
            JsonObject purchase = subscriptions.get(token);
            need(purchase != null && paidTokens.contains(token), 404, "SUBSCRIPTION_NOT_FOUND");
            List<JsonObject> mine = purchases.computeIfAbsent(user, k -> new ArrayList<>());
            if (!mine.contains(purchase)) {
                mine.add(purchase);
            }
            return purchase;
        }
        if (r.is("GET", "convo/*/channels")) {
            String user = r.user();
            get("convo", r.a(0));
            return object("convo_channels", children("channel", "convo_key", r.a(0)).stream()
                    .filter(c -> user.equals(owners.get(key(c)))).collect(Collectors.toList()));
        }
        if (r.is("POST", "convo/*/channels")) {
            String user = r.user();
            get("convo", r.a(0));
            JsonObject channel = new JsonObject();
            channel.addProperty("key", newKey("channel"));
            channel.addProperty("title", str(r.json(), "title"));
            channel.addProperty("convo_key", r.a(0));
            map("channel").put(key(channel), channel);
            owners.put(key(channel), user);
            r.status = 201;
            return channel;
        }
        if (r.is("POST", "convo/*/messages")) {
            if (!map("convo").containsKey(r.a(0))) {
                own(r, "channel", r.a(0));
            }
            r.user();
            String text = str(r.json(), "message");
            need(text != null && !text.isEmpty(), 400, "EMPTY_MESSAGE");
            JsonObject reply = object("user_message", message(r.a(0), text));
            reply.add("bot_message", message(r.a(0), "You said: " + text));
            return reply;
        }
        if (r.is("GET", "convo/channel/*/messages")) {
            own(r, "channel", r.a(0));
            return object("bot_message", messages.getOrDefault(r.a(0), new JsonArray()));
        }
        if (r.is("DELETE", "convo/channel/*")) {
            own(r, "channel", r.a(0));
            map("channel").remove(r.a(0));
            messages.remove(r.a(0));
            return new JsonObject();
        }
        if (r.is("POST", "sup/*")) {
            r.user();
            JsonObject article = r.json().getAsJsonObject("article");
            need(article != null, 400, "NO_ARTICLE");
            if (str(article, "key") == null) {
                article.addProperty("key", newKey("article"));
            }
            map("article").put(key(article), article);
            return object("key", article.get("key"));
        }
        if (r.is("POST", "image/upload")) {
            String user = r.user();
            Map<String, byte[]> form = r.parts();
            byte[] bytes = form.get("file");
            need(bytes != null, 400, "NO_FILE");
            JsonObject image = new JsonObject();
            image.addProperty("key", newKey("image"));
            JsonObject data = form.containsKey("data") ? JsonParser.parseString(field(form, "data")).getAsJsonObject() : new JsonObject();
            image.addProperty("title", str(data, "title"));
            image.addProperty("description", str(data, "text"));
            image.addProperty("url", "/img/" + key(image));
            try {
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
                image.addProperty("ratio", picture == null ? 1 : (double) picture.getWidth() / picture.getHeight());
            } catch (IOException e) {
                throw new Http(400, "NOT_AN_IMAGE");
            }
            map("image").put(key(image), image);
            owners.put(key(image), user);
            uploads.put(key(image), bytes);
            r.status = 201;
            return image;
        }
        if (r.is("POST", "image/*/update")) {
            JsonObject image = get("image", r.a(0));
            Map<String, byte[]> form = r.parts();
            if (form.containsKey("image_title")) {
                image.addProperty("title", field(form, "image_title"));
            }
            if (form.containsKey("image_text")) {
                image.addProperty("description", field(form, "image_text"));
            }
            return image;
        }
        if (r.is("DELETE", "image/*") || r.is("DELETE", "file/*")) {
            own(r, r.seg(1), r.a(0));
            map(r.seg(1)).remove(r.a(0));
            uploads.remove(r.a(0));
            return new JsonObject();
        }
        if (r.is("POST", "file/upload-url")) {
            String user = r.user();
            String name = str(r.json(), "filename");
            need(name != null, 400, "NO_FILENAME");
            JsonObject file = new JsonObject();
            file.addProperty("key", newKey("file"));
            file.addProperty("file_name", name);
            map("file").put(key(file), file);
            owners.put(key(file), user);
            JsonObject o = object("upload_url", "/api/file/" + key(file) + "/content/");
            o.add("key", file.get("key"));
            return o;
        }
        if (r.is("PUT", "file/*/content")) {
            own(r, "file", r.a(0));
            uploads.put(r.a(0), r.body);
            return new JsonObject();
        }
        if (r.is("GET", "user/images")) {
            String user = r.user();
            return page("images", map("image").values().stream().filter(i -> user.equals(owners.get(key(i))))
                    .collect(Collectors.toList()), r.query.get("next"), "");
        }
        if (r.is("POST", "user/consent")) {
            for (JsonElement consent : r.json().getAsJsonArray("consents")) {
                consents.put(str(consent.getAsJsonObject(), "consent_key"), consent.getAsJsonObject());
            }
            return new JsonObject();
        }
        if (r.is("GET", "user/*/profile")) {
            return object("profile", profiles.get(self(r)));
        }
        if (r.is("PATCH", "user/*/profile") || r.is("PUT", "user/*/profile")) {
            JsonObject body = r.json();
            JsonObject profile = profiles.get(self(r));
            for (String[] name : new String[][]{{"user_handle", "name"}, {"full_name", "full_name"}, {"phone_number", "phone_number"},
                    {"email", "email"}, {"year_of_birth", "year_of_birth"}, {"saved_age_group", "age_group"}, {"gender", "gender"}}) {
                if (body.has(name[0])) {
                    profile.add(name[1], body.get(name[0]));
                }
            }
            String city = body.has("city_location") ? str(body.getAsJsonObject("city_location"), "location_uuid") : null;
            if (city != null) {
                setOrRemove(profile, "city", city.isEmpty() ? null : get("city", city));
            }
            if (body.has("image")) {
                setOrRemove(profile, "image", body.get("image").isJsonNull() ? null : get("image", body.get("image").getAsString()));
            }
            return object("profile", profile);
        }
        if (r.is("DELETE", "user/*")) {
            String user = self(r);
            need(System.currentTimeMillis() - (long) r.session[2] < RECENT_MS, 403, "CREDENTIAL_TOO_OLD_LOGIN_AGAIN");
            profiles.remove(user);
            identities.values().removeIf(user::equals);
            refreshTokens.values().removeIf(session -> user.equals(session[0]));
            accessTokens.values().removeIf(session -> user.equals(session[0]));
            return new JsonObject();
        }
        if (r.is("POST", "auth/register")) {
            Map<String, byte[]> form = r.parts();
            String provider = field(form, "alt_provider_id");
            String token = field(form, "alt_provider_token");
            JsonObject content = form.containsKey("alt_provider_user_content")
                    ? JsonParser.parseString(field(form, "alt_provider_user_content")).getAsJsonObject() : new JsonObject();
            String id = content.has("id") ? str(content, "id") : token;
            need(provider != null && id != null, 400, "MISSING_PROVIDER_USER");
            String user = signIn(r, provider + ":" + id, field(form, "key"));
            JsonObject profile = profiles.get(user);
            for (String name : new String[]{"full_name", "gender"}) {
                if (content.has(name)) {
                    profile.add(name, content.get(name));
                }
            }
            Matcher year = Pattern.compile("\\d{4}").matcher(String.valueOf(str(content, "birthday")));
            if (year.find()) {
                profile.addProperty("year_of_birth", Integer.parseInt(year.group()));
            }
            return auth(user);
        }
        if (r.is("POST", "auth/refresh")) {
            Object[] session = refreshTokens.remove(String.valueOf(r.headers.getFirst("Belsatro-Refresh-Token")));
            need(session != null && profiles.containsKey((String) session[0]), 401, "INVALID_REFRESH_TOKEN");
            return tokens((String) session[0], (long) session[2]);
        }
        if (r.is("POST", "auth/provider/*/anonymous")) {
            provider(r.a(0), null);
            String user = newUser();
            profiles.get(user).addProperty("is_anonymous", true);
            r.status = 201;
            return auth(user);
        }
        if (r.is("POST", "auth/provider/*/token")) {
            JsonObject body = r.json();
            String id = str(body, "id") != null ? str(body, "id") : str(body, "token");
            need(str(body, "token") != null, 400, "MISSING_TOKEN");
            return auth(signIn(r, r.a(0) + ":" + id, null));
        }
        if (r.is("POST", "auth/provider/*/project/*/firebase")) {
            provider(r.a(0), r.a(1));
            String token = str(r.json(), "firebase_token");
            need(token != null && !token.isEmpty(), 400, "MISSING_FIREBASE_TOKEN");
            return auth(signIn(r, "firebase:" + r.a(1) + ":" + token, null));
        }
        need(r.method.equals("GET") && r.seg.size() == 3, 404, "NOT_FOUND");
        return get(r.seg(1), r.seg(2));
    }

    /** A PSF vote: "free" votes (negative to unvote) within the contest's free limits, or a rating. */
    private static JsonObject vote(Req r) {
        String user = r.user();
        JsonObject vote = r.json();
        JsonObject participant = get("participant", str(vote, "participant_key"));
        JsonObject contest = get("contest", str(vote, "contest_key"));
        JsonObject config = contest.getAsJsonObject("contest_config");
        need(key(contest).equals(str(participant, "contest_key")) && user.equals(str(vote, "user_key")), 400, "WRONG_VOTE");
        need(Objects.equals(str(contest, "veri"), str(vote, "veri")), 403, "VERIFICATION_FAILED");
        need(running(contest), 403, "CONTEST_NOT_RUNNING");
        need(!profiles.get(user).get("is_anonymous").getAsBoolean() || (config.has("anonymous_voting")
                && config.get("anonymous_voting").getAsBoolean()), 403, "LOGIN_REQUIRED");
        JsonObject mine = votes.computeIfAbsent(key(participant), k -> new HashMap<>()).computeIfAbsent(user, k -> new JsonObject());
        int change = vote.get("free_votes").getAsInt();
        if ("free".equals(str(vote, "vote_type"))) {
            JsonObject free = config.getAsJsonObject("free");
            int mineNow = num(mine, "free", 0) + change;
            long since = renewedSince(config.getAsJsonObject("renew_free_vote"));
            int inWindow = change + freeSince(key(participant), user, since);
            int inContest = change + participants(key(contest)).stream().mapToInt(p -> freeSince(key(p), user, since)).sum();
            int maxParticipant = num(free, "max_participant", 0);
            int maxContest = num(free, "max_contest", 0);
            need(mineNow >= 0 && (maxParticipant < 0 || inWindow <= maxParticipant) && (maxContest < 0 || inContest <= maxContest),
                    400, "VOTE_LIMIT");
            mine.addProperty("free", mineNow);
            freeVotes.computeIfAbsent(key(participant) + "/" + user, k -> new ArrayList<>()).add(new long[]{System.currentTimeMillis(), change});
        } else {
            int max = num(config.getAsJsonObject("rating"), "max_rating", -1);
            need(config.has("rating") && change >= 0 && (vote.has("sub_rating") || change <= max), 400, "INVALID_RATING");
            mine.addProperty("rating", change);
            mine.add("sub_rating", vote.get("sub_rating"));
        }
        return new JsonObject();
    }

    /** The start of the free-vote window: now less the cooldown, else the last day reset, else all time. */
    private static long renewedSince(JsonObject renew) {
        int cooldown = num(renew, "cooldown", 0);
        long interval = TimeUnit.DAYS.toMillis(num(renew, "days_between", 0));
        long now = System.currentTimeMillis();
        if (cooldown > 0) {
            return now - cooldown;
        }
        if (interval <= 0 || str(renew, "time") == null) {
            return Long.MIN_VALUE;
        }
        long time = Instant.parse(str(renew, "time")).toEpochMilli();
        return time + Math.floorDiv(now - time, interval) * interval;
    }

    /** The user's free votes on the participant given since the time. */
    private static int freeSince(String participant, String user, long since) {
        return freeVotes.getOrDefault(participant + "/" + user, List.of()).stream().filter(v -> v[0] >= since).mapToInt(v -> (int) v[1]).sum();
    }

    /** Buys a package with a purchase token the billing marked paid; a vote package gives its votes. */
    private static JsonObject buy(Req r, boolean subscribe) {
        String user = r.user();
        JsonObject body = r.json();
        String token = str(body, "purchase_token");
        JsonObject shop = null;
        JsonObject shopPackage = null;
        for (JsonObject s : map("shop").values()) {
            for (JsonElement p : s.getAsJsonArray("packages")) {
                if (r.a(0).equals(str(p.getAsJsonObject(), "key"))) {
                    shop = s;
                    shopPackage = p.getAsJsonObject();
                }
            }
        }
        need(shop != null, 404, "NOT_FOUND");
        need(subscribe == "subscription".equals(str(shop, "shop_type")), 400, "WRONG_PACKAGE_TYPE");
        need(token != null && paidTokens.contains(token), 402, "PURCHASE_NOT_PAID");
        need(!usedTokens.contains(token), 409, "PURCHASE_ALREADY_USED");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("key", newKey("purchase"));
        purchase.addProperty("package_key", r.a(0));
        purchase.addProperty("title", str(shopPackage, "title"));
        purchase.addProperty("status", "completed");
        if ("vote".equals(str(shop, "shop_type"))) {
            String participant = key(get("participant", str(body, "participant_key")));
            JsonObject mine = votes.computeIfAbsent(participant, k -> new HashMap<>()).computeIfAbsent(user, k -> new JsonObject());
            mine.addProperty("paid", num(mine, "paid", 0) + num(shopPackage, "vote_count", 0));
            purchase.addProperty("participant_key", participant);
        }
        usedTokens.add(token);
        if (subscribe) {
            subscriptions.put(token, purchase);
        }
        purchases.computeIfAbsent(user, k -> new ArrayList<>()).add(purchase);
        return purchase;
    }

    private static String signIn(Req r, String identity, String anonymousKey) {
        String user = identities.get(identity);
        if (user == null) {
            boolean upgrade = anonymousKey != null && profiles.containsKey(anonymousKey)
                    && profiles.get(anonymousKey).get("is_anonymous").getAsBoolean();
            user = upgrade ? anonymousKey : newUser();
            profiles.get(user).addProperty("is_anonymous", false);
            identities.put(identity, user);
            r.status = 201;
        }
        return user;
    }

    private static void provider(String providerKey, String firebaseProject) {
        need(map("app").values().stream().map(a -> a.getAsJsonObject("studio_app_profile")).anyMatch(p -> p != null
                && providerKey.equals(str(p, "provider_key")) && (firebaseProject == null || firebaseProject.equals(str(p, "firebase_project")))),
                404, "UNKNOWN_PROVIDER");
    }

    private static String newUser() {
        String user = newKey("user");
        JsonObject profile = new JsonObject();
        profile.addProperty("key", user);
        profile.addProperty("name", user);
        profiles.put(user, profile);
        return user;
    }

    private static JsonObject auth(String user) {
        JsonObject o = tokens(user, System.currentTimeMillis());
        o.addProperty("key", user);
        o.add("is_anonymous", profiles.get(user).get("is_anonymous"));
        o.add("profile", profiles.get(user));
        return o;
    }

    /** A signed JWT access token with "exp", and a refresh token; both remember when the user signed in. */
    private static JsonObject tokens(String user, long signedIn) {
        long exp = Instant.now().getEpochSecond() + TOKEN_SECONDS;
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + user + "\",\"exp\":" + exp + ",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(UTF_8));
        String access;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            access = unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{user, exp * 1000, signedIn});
        refreshTokens.put(refresh, new Object[]{user, Long.MAX_VALUE, signedIn});
        JsonObject o = object("access_token", access);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    /** The bearer's user, who must be the user of the path. */
    private static String self(Req r) {
        String user = r.user();
        need(user.equals(r.a(0)), 403, "FORBIDDEN");
        return user;
    }

    private static JsonObject own(Req r, String kind, String key) {
        String user = r.user();
        JsonObject o = get(kind, key);
        need(user.equals(owners.get(key)), 403, "FORBIDDEN");
        return o;
    }

    private static JsonObject message(String channel, String text) {
        JsonObject message = object("key", newKey("message"));
        message.addProperty("message", text);
        message.addProperty("channel_key", channel);
        messages.computeIfAbsent(channel, k -> new JsonArray()).add(message);
        return message;
    }

    private static boolean running(JsonObject contest) {
        JsonObject config = contest.getAsJsonObject("contest_config");
        String start = str(config, "start");
        String end = str(config, "end");
        Instant now = Instant.now();
        return start != null && !now.isBefore(Instant.parse(start)) && (end == null || now.isBefore(Instant.parse(end)));
    }

    private static long count(String participant) {
        return votes.getOrDefault(participant, Map.of()).values().stream().mapToLong(ContentServer::total).sum();
    }

    private static int total(JsonObject vote) {
        return num(vote, "free", 0) + num(vote, "paid", 0) + num(vote, "rating", 0);
    }

    /** The input fields among the fields, stacks included. */
    private static void inputs(JsonElement fields, List<JsonObject> out) {
        if (fields != null && fields.isJsonArray()) {
            for (JsonElement field : fields.getAsJsonArray()) {
                if (field.getAsJsonObject().has("input")) {
                    out.add(field.getAsJsonObject());
                }
                inputs(field.getAsJsonObject().get("fields"), out);
            }
        }
    }

    private static List<JsonObject> participants(String contestKey) {
        return children("participant", "contest_key", contestKey);
    }

    private static String text(JsonElement element) {
        return element == null ? null : element.toString();
    }

    private static JsonObject page(String name, List<JsonObject> list, String next, String prefix) {
        int from = next == null || next.isEmpty() ? 0 : Integer.parseInt(next.substring(next.lastIndexOf(':') + 1));
        int to = Math.min(list.size(), from + PAGE);
        JsonObject o = new JsonObject();
        if (to < list.size()) {
            o.addProperty("next_page_key", prefix + to);
        }
        JsonArray items = new JsonArray();
        list.subList(Math.min(from, to), to).forEach(items::add);
        o.add(name, items);
        return o;
    }

    /** A generated PNG of the image's ratio, for the images of the data files. */
    private static byte[] png(JsonObject image) {
        double ratio = image.has("ratio") ? image.get("ratio").getAsDouble() : 1;
        BufferedImage picture = new BufferedImage(32, Math.max(1, (int) Math.round(32 / ratio)), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                picture.setRGB(x, y, key(image).hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * An object written as {"key": ..} under a field named after a kind (contest, participant, ad,
     * or an image: *image, *icon) is served as that whole object.
     */
    private static JsonElement expand(JsonElement element, String field) {
        if (element.isJsonArray()) {
            JsonArray items = new JsonArray();
            element.getAsJsonArray().forEach(item -> items.add(expand(item, field)));
            return items;
        }
        if (!element.isJsonObject()) {
            return element;
        }
        JsonObject o = element.getAsJsonObject();
        String kind = field.endsWith("image") || field.endsWith("icon") ? "image" : field;
        if (o.size() == 1 && o.has("key") && map(kind).containsKey(str(o, "key"))) {
            o = map(kind).get(str(o, "key"));
        }
        JsonObject copy = new JsonObject();
        o.entrySet().forEach(entry -> copy.add(entry.getKey(), expand(entry.getValue(), entry.getKey())));
        return copy;
    }

    private static void nest(JsonObject parent, String field, String kind, String parentField) {
        JsonElement children = parent.remove(field);
        if (children != null) {
            for (JsonElement child : children.getAsJsonArray()) {
                child.getAsJsonObject().addProperty(parentField, key(parent));
                map(kind).put(key(child.getAsJsonObject()), child.getAsJsonObject());
            }
        }
    }

    private static List<JsonObject> children(String kind, String parentField, String parentKey) {
        return map(kind).values().stream().filter(o -> parentKey.equals(str(o, parentField))).collect(Collectors.toList());
    }

    private static Map<String, JsonObject> map(String kind) {
        return data.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private static JsonObject get(String kind, String key) {
        JsonObject o = map(kind).get(key);
        need(o != null, 404, "NOT_FOUND");
        return o;
    }

    private static String key(JsonObject o) {
        return str(o, o.has("key") ? "key" : "uuid");
    }

    private static String newKey(String kind) {
        return kind + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static int num(JsonObject o, String name, int fallback) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : fallback;
    }

    private static String field(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), UTF_8) : null;
    }

    private static JsonObject object(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(name, (JsonElement) value);
        } else if (value instanceof List) {
            JsonArray items = new JsonArray();
            ((List<?>) value).forEach(item -> items.add((JsonElement) item));
            o.add(name, items);
        } else {
            o.addProperty(name, (String) value);
        }
        return o;
    }

    private static void setOrRemove(JsonObject o, String name, JsonObject value) {
        if (value == null) {
            o.remove(name);
        } else {
            o.add(name, value);
        }
    }

    private static void need(boolean ok, int status, String code) {
        if (!ok) {
            throw new Http(status, code);
        }
    }

    /** An error answer, in the error shapes the app reads ({"code"}, {"error": {code}} and {"errors": [..]}). */
    private static final class Http extends RuntimeException {
        final int status;

        Http(int status, String code) {
            super("{\"code\":\"" + code + "\",\"error\":{\"code\":\"" + code + "\"},\"errors\":[{\"code\":" + status + ",\"title\":\"" + code
                    + "\",\"message\":\"" + code + "\",\"language\":\"en\"}]}");
            this.status = status;
        }
    }

    /** One request: method, decoded path segments, query, headers and body. */
    private static final class Req {
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final String host;
        final byte[] body;
        int status = 200;
        Object[] session;
        private final List<String> args = new ArrayList<>();

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            host = headers.getFirst("Host");
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
                }
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        /** Whether the method and the path after the prefix match; "*" segments become the args. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.size() - 1) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(seg(i + 1));
                } else if (!p[i].equals(seg(i + 1))) {
                    return false;
                }
            }
            return true;
        }

        String a(int i) {
            return args.get(i);
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        }

        /** The user of a valid, unexpired bearer token; 401 otherwise. */
        String user() {
            String authorization = headers.getFirst("Authorization");
            session = authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokens.get(authorization.substring(7));
            need(session != null && (long) session[1] > System.currentTimeMillis() && profiles.containsKey((String) session[0]), 401, "UNAUTHORIZED");
            return (String) session[0];
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, byte[]> parts() {
            String type = String.valueOf(headers.getFirst("Content-Type"));
            need(type.contains("boundary="), 400, "NOT_MULTIPART");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            Map<String, byte[]> parts = new HashMap<>();
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
                if (head >= 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
                    parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
                }
            }
            return parts;
        }
    }
}
