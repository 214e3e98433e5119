/*
 * Stand-in for the app's backend: everything the stand-in knows, seeded from seed.json and changed
 * by the requests the app sends. The public methods are what tests read ("did it reach the
 * server?") and adjust (change a module, a password, an order...). The route classes hold the
 * endpoints and work on the package-private parts under the lock on this object.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public final class ServerState {

    /** A user of the company, with the account state the token and account endpoints keep. */
    static final class User {
        final long id;
        final String userName;
        final String name;
        final String email;
        final JsonArray routingModuleTypes;
        long counterBlock;
        String password;
        boolean temporaryPassword;
        boolean locked;
        boolean inactive;
        Instant passwordExpires;
        int eulaVersion;
        long nextCounterBase;
        boolean crewLeader;
        final List<Long> crew = new ArrayList<>();
        /** Current timekeeping state {CompanyModuleId, ModuleVersion, RootSubmittedStatusId, Statuses}, null when clocked out. */
        JsonObject timekeeping;
        String lastResetPassword;

        User(JsonObject seed) {
            id = seed.get("UserId").getAsLong();
            userName = Json.str(seed, "UserName");
            name = Json.str(seed, "Name");
            email = Json.str(seed, "Email");
            password = Json.str(seed, "Password");
            routingModuleTypes = Json.arr(seed, "RoutingModuleTypes");
            eulaVersion = (int) Json.lng(seed, "EulaVersion", 0);
            temporaryPassword = Json.bool(seed, "TemporaryPassword");
            passwordExpires = Instant.now().plus(Duration.ofDays(Json.lng(seed, "PasswordExpiresInDays", 90)));
            nextCounterBase = Json.lng(seed, "CounterBase", id * 1_000_000L);
            counterBlock = Json.lng(seed, "CounterBlockSize", 100_000L);
            crewLeader = Json.bool(seed, "CrewLeader");
            crew.addAll(Json.longs(Json.arr(seed, "Crew")));
        }

        JsonObject ref() {
            JsonObject o = new JsonObject();
            o.addProperty("Id", id);
            o.addProperty("UserId", id);
            o.addProperty("Name", name);
            return o;
        }
    }

    /** One login: the refresh token lives as long as the session, access tokens expire. */
    static final class Session {
        final long id;
        final User user;
        final String refreshToken;
        final Map<String, Instant> accessTokens = new HashMap<>();
        final String deviceSN;
        boolean signedOut;

        Session(long id, User user, String refreshToken, String deviceSN) {
            this.id = id;
            this.user = user;
            this.refreshToken = refreshToken;
            this.deviceSN = deviceSN;
        }
    }

    /** A submitted item (form, timekeeping event, order update...) and its processing status. */
    static final class Submission {
        final String processingId;
        final String kind;
        final String key;
        final User user;
        final JsonObject body;
        String status = "InQueue";
        String error;
        String errorDetails;
        final JsonArray validationErrors = new JsonArray();
        String entryNumber;

        Submission(String processingId, String kind, String key, User user, JsonObject body) {
            this.processingId = processingId;
            this.kind = kind;
            this.key = key;
            this.user = user;
            this.body = body;
        }

        JsonObject statusJson() {
            JsonObject o = new JsonObject();
            o.addProperty("ProcessingStatusId", processingId);
            o.addProperty("Status", status);
            o.addProperty("Error", error);
            o.addProperty("ErrorDetails", errorDetails);
            o.addProperty("EntryNumber", entryNumber);
            o.add("ValidationErrors", validationErrors.deepCopy());
            o.addProperty("ErrorCode", "Failed".equals(status) ? 1 : 0);
            JsonArray errors = new JsonArray();
            if (errorDetails != null) {
                JsonObject item = new JsonObject();
                item.addProperty("ErrorCode", error);
                item.addProperty("ErrorMessage", errorDetails);
                errors.add(item);
            }
            o.add("Errors", errors);
            return o;
        }

        JsonObject record() {
            JsonObject o = statusJson();
            o.addProperty("Kind", kind);
            o.addProperty("UserName", user.userName);
            o.add("Body", body.deepCopy());
            return o;
        }
    }

    /** A message in one user's mailbox. */
    static final class MessageRec {
        final long owner;
        final long id;
        final JsonObject message;
        final long created;
        long modified;
        boolean read;
        boolean deleted;

        MessageRec(long owner, long id, JsonObject message, boolean read, long now) {
            this.owner = owner;
            this.id = id;
            this.message = message;
            this.read = read;
            this.created = now;
            this.modified = now;
        }

        JsonObject json() {
            JsonObject o = message.deepCopy();
            o.addProperty("Read", read);
            return o;
        }
    }

    static final class OrderJobRec {
        final JsonObject job;
        long assignedUserId;
        boolean closed;
        final List<JsonObject> updates = new ArrayList<>();

        OrderJobRec(JsonObject job, long assignedUserId) {
            this.job = job;
            this.assignedUserId = assignedUserId;
        }

        long definitionId() {
            return job.get("OrderDefinitionId").getAsLong();
        }
    }

    /** A form on its way between users (FormRouting): the TransferForm JSON and who holds it. */
    static final class TransferRec {
        final JsonObject form;
        long holderId;
        boolean active = true;

        TransferRec(JsonObject form, long holderId) {
            this.form = form;
            this.holderId = holderId;
        }
    }

    static final class Blob {
        final String contentType;
        final byte[] data;
        final String kind;
        final String disposition;

        Blob(String contentType, byte[] data, String kind, String disposition) {
            this.contentType = contentType;
            this.data = data;
            this.kind = kind;
            this.disposition = disposition;
        }
    }

    /** A signed blob URL: read or write access to one blob until it expires. */
    static final class Grant {
        final String blobId;
        final boolean write;
        final String kind;
        final Instant expires;
        final long userId;

        Grant(String blobId, boolean write, String kind, Instant expires, long userId) {
            this.blobId = blobId;
            this.write = write;
            this.kind = kind;
            this.expires = expires;
            this.userId = userId;
        }
    }

    static final class PushReg {
        final String regId;
        final long userId;
        String pnsHandle;
        String template;
        boolean deleted;

        PushReg(String regId, long userId) {
            this.regId = regId;
            this.userId = userId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String baseUrl;

    final JsonObject company;
    final JsonObject eula;
    final int passwordMinLength;
    final String passwordPolicy;
    final int passwordLifetimeDays;
    long accessTokenSeconds;
    final long uploadUrlMinutes;
    final int crewMaxSize;

    final Map<Long, User> users = new LinkedHashMap<>();
    final List<JsonObject> groups = new ArrayList<>();
    final Map<Long, JsonObject> modules = new LinkedHashMap<>();
    /** Every form definition served, by "companyModuleId:version", so older versions stay known. */
    final Map<String, JsonObject> formVersions = new HashMap<>();
    final List<JsonObject> languagePacks = new ArrayList<>();
    JsonObject gpsSettings;
    final Map<Long, JsonObject> customLists = new LinkedHashMap<>();
    final Map<Long, List<List<String>>> customListRows = new HashMap<>();
    final Map<Long, JsonObject> orderDefinitions = new LinkedHashMap<>();
    final Map<Long, OrderJobRec> orderJobs = new LinkedHashMap<>();
    final Map<Long, TransferRec> transfers = new LinkedHashMap<>();
    final List<MessageRec> mailbox = new ArrayList<>();
    final Map<String, Submission> submissions = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new LinkedHashMap<>();
    final Map<String, Grant> grants = new HashMap<>();
    final Map<String, PushReg> pushRegs = new LinkedHashMap<>();
    final Map<Long, JsonObject> payments = new LinkedHashMap<>();
    final Map<String, Session> sessionsByAccessToken = new HashMap<>();
    final Map<Long, Session> sessionsById = new HashMap<>();
    final List<JsonObject> pushesSent = new ArrayList<>();
    /** "METHOD /path" of each request answered, in order. */
    final List<String> served = new ArrayList<>();
    final List<JsonObject> gpsPoints = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> carrierInfos = new ArrayList<>();
    final List<JsonObject> signouts = new ArrayList<>();
    final List<JsonObject> debugLogs = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Statuses the next request to a path is answered with (failNext), by path. */
    final Map<String, Integer> failures = new HashMap<>();
    /** How far the time that GET /currenttime reports is off. */
    Duration clockSkew = Duration.ZERO;

    private long nextSessionId = 7_000_000_001L;
    private long nextServerId = 9_000_000_001L;
    private long nextEntryNumber = 10_001L;
    private long nextProcessingId = 1L;
    private long nextPaymentId = 8_000_001L;
    private long nextPushReg = 1L;

    ServerState(String baseUrl, String seedJson) {
        this.baseUrl = baseUrl;
        JsonObject seed = Json.parse(seedJson).getAsJsonObject();
        company = Json.obj(seed, "Company");
        eula = Json.obj(seed, "Eula");
        JsonObject policy = Json.obj(seed, "PasswordPolicy");
        passwordMinLength = (int) Json.lng(policy, "MinLength", 8);
        passwordPolicy = Json.str(policy, "Text");
        passwordLifetimeDays = (int) Json.lng(seed, "PasswordLifetimeDays", 90);
        accessTokenSeconds = Json.lng(seed, "AccessTokenSeconds", 3600);
        uploadUrlMinutes = Json.lng(seed, "UploadUrlMinutes", 60);
        crewMaxSize = (int) Json.lng(seed, "CrewMaxSize", 10);
        for (JsonElement e : Json.arr(seed, "Users")) {
            User u = new User(e.getAsJsonObject());
            users.put(u.id, u);
        }
        for (JsonElement e : Json.arr(seed, "Groups")) {
            groups.add(e.getAsJsonObject());
        }
        for (JsonElement e : Json.arr(seed, "Modules")) {
            putModule(e.getAsJsonObject());
        }
        for (JsonElement e : Json.arr(seed, "LanguagePacks")) {
            languagePacks.add(e.getAsJsonObject());
        }
        gpsSettings = Json.obj(seed, "GpsSettings");
        for (JsonElement e : Json.arr(seed, "CustomLists")) {
            JsonObject list = e.getAsJsonObject().deepCopy();
            long id = list.get("CompanyModuleId").getAsLong();
            List<List<String>> rows = new ArrayList<>();
            for (JsonElement row : Json.arr(list, "Rows")) {
                List<String> values = new ArrayList<>();
                for (JsonElement v : row.getAsJsonArray()) {
                    values.add(v.isJsonNull() ? null : v.getAsString());
                }
                rows.add(values);
            }
            list.remove("Rows");
            customLists.put(id, list);
            customListRows.put(id, rows);
        }
        for (JsonElement e : Json.arr(seed, "Orders")) {
            JsonObject order = e.getAsJsonObject();
            JsonObject definition = Json.obj(order, "Definition");
            long definitionId = definition.get("OrderDefinitionId").getAsLong();
            JsonObject def = new JsonObject();
            def.add("Definition", definition);
            def.add("ClientCustomFieldsDefinition", Json.obj(order, "ClientCustomFieldsDefinition"));
            orderDefinitions.put(definitionId, def);
            for (JsonElement j : Json.arr(order, "Jobs")) {
                JsonObject job = j.getAsJsonObject().deepCopy();
                long assigned = job.remove("AssignedUserId").getAsLong();
                job.addProperty("OrderDefinitionId", definitionId);
                orderJobs.put(job.get("OrderJobId").getAsLong(), new OrderJobRec(job, assigned));
            }
        }
        for (JsonElement e : Json.arr(seed, "Transfers")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            long holder = t.remove("HolderUserId").getAsLong();
            transfers.put(t.get("FormHeaderId").getAsLong(), new TransferRec(t, holder));
        }
        for (Map.Entry<String, JsonElement> e : Json.obj(seed, "Blobs").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            blobs.put(e.getKey(), new Blob(Json.str(b, "ContentType"),
                    Json.str(b, "Text").getBytes(StandardCharsets.UTF_8), "seed",
                    "attachment; filename=\"" + Json.str(b, "FileName") + "\""));
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : Json.arr(seed, "Messages")) {
            JsonObject m = e.getAsJsonObject();
            User from = users.get(Json.lng(m, "FromUserId", -1));
            deliver(from, nextServerId(), Json.obj(m, "Recipients"), Json.str(m, "Subject"), Json.str(m, "Body"),
                    Json.iso(Instant.ofEpochMilli(now)), now);
        }
    }

    // ---------------------------------------------------------------------------------------
    // What tests read

    public String baseUrl() {
        return baseUrl;
    }

    /** Forms (FormData JSON as posted) with their processing status, oldest first. */
    public synchronized List<JsonObject> formSubmissions() {
        return submissionsOfKind("form");
    }

    /**
     * Every submission of a kind: "form", "timekeeping-start", "timekeeping-end",
     * "timekeeping", "crew-timekeeping-start", "crew-timekeeping-end", "order-status",
     * "order-form", "order". Each is {Kind, UserName, Body, ProcessingStatusId, Status,
     * ErrorDetails, EntryNumber, ValidationErrors...}.
     */
    public synchronized List<JsonObject> submissionsOfKind(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (Submission s : submissions.values()) {
            if (s.kind.equals(kind)) {
                list.add(s.record());
            }
        }
        return list;
    }

    /** The bytes stored under a blob id (uploaded photos, audio, debug logs, seeded files), or null. */
    public synchronized byte[] blob(String blobId) {
        Blob b = blobs.get(blobId);
        return b == null ? null : b.data.clone();
    }

    public synchronized Set<String> blobIds() {
        return new LinkedHashSet<>(blobs.keySet());
    }

    /** The messages in a user's mailbox (sent and received, deleted ones left out), with Read flags. */
    public synchronized List<JsonObject> messagesOf(String userName) {
        User u = user(userName);
        List<JsonObject> list = new ArrayList<>();
        for (MessageRec m : mailbox) {
            if (m.owner == u.id && !m.deleted) {
                list.add(m.json());
            }
        }
        return list;
    }

    /** GPS points as posted, each with "ReceivedFrom" (user name) added. */
    public synchronized List<JsonObject> gpsPoints() {
        return copies(gpsPoints);
    }

    /** Device events as posted, each with "ReceivedFrom" added. */
    public synchronized List<JsonObject> events() {
        return copies(events);
    }

    /** Uploaded debug logs: {UserName, FileName, ClientTimeStamp, BlobId, Uploaded}. */
    public synchronized List<JsonObject> debugLogs() {
        List<JsonObject> list = copies(debugLogs);
        for (JsonObject o : list) {
            o.addProperty("Uploaded", blobs.containsKey(Json.str(o, "BlobId")));
        }
        return list;
    }

    public synchronized List<JsonObject> signouts() {
        return copies(signouts);
    }

    public synchronized List<JsonObject> carrierInfos() {
        return copies(carrierInfos);
    }

    /** "METHOD /path" of each request answered so far, in order. */
    public synchronized List<String> served() {
        return new ArrayList<>(served);
    }

    /** Push registrations: {RegId, UserName, PnsHandle, Template, Deleted}. */
    public synchronized List<JsonObject> pushRegistrations() {
        List<JsonObject> list = new ArrayList<>();
        for (PushReg r : pushRegs.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("RegId", r.regId);
            o.addProperty("UserName", users.get(r.userId).userName);
            o.addProperty("PnsHandle", r.pnsHandle);
            o.addProperty("Template", r.template);
            o.addProperty("Deleted", r.deleted);
            list.add(o);
        }
        return list;
    }

    /**
     * Push notifications the server sent through registered templates:
     * {RegId, UserName, PnsHandle, Message}; Message.data is what the app's PushHandler reads.
     */
    public synchronized List<JsonObject> pushesSent() {
        return copies(pushesSent);
    }

    /** The order job JSON as the server holds it (Status, StatusLabel, OrderJobStatusId...), or null. */
    public synchronized JsonObject orderJob(long orderJobId) {
        OrderJobRec rec = orderJobs.get(orderJobId);
        if (rec == null) {
            return null;
        }
        JsonObject o = rec.job.deepCopy();
        o.addProperty("AssignedUserName", users.get(rec.assignedUserId).userName);
        o.addProperty("Closed", rec.closed);
        o.add("StatusUpdates", Json.array(rec.updates));
        return o;
    }

    /** The user's current timekeeping state, or null when clocked out. */
    public synchronized JsonObject timekeepingState(String userName) {
        JsonObject state = user(userName).timekeeping;
        return state == null ? null : state.deepCopy();
    }

    /** A supervisor ends the user's timekeeping session on the portal: the user is clocked out. */
    public synchronized void endTimekeeping(String userName) {
        user(userName).timekeeping = null;
    }

    /** The transfer form as the server holds it, with HolderUserName and Active added, or null. */
    public synchronized JsonObject transferForm(long formHeaderId) {
        TransferRec rec = transfers.get(formHeaderId);
        if (rec == null) {
            return null;
        }
        JsonObject o = rec.form.deepCopy();
        o.addProperty("HolderUserName", users.get(rec.holderId).userName);
        o.addProperty("Active", rec.active);
        return o;
    }

    public synchronized JsonObject payment(long paymentId) {
        JsonObject p = payments.get(paymentId);
        return p == null ? null : p.deepCopy();
    }

    public synchronized String password(String userName) {
        return user(userName).password;
    }

    /** The temporary password the last reset gave the user, or null. */
    public synchronized String lastResetPassword(String userName) {
        return user(userName).lastResetPassword;
    }

    public synchronized boolean isEulaAccepted(String userName) {
        return user(userName).eulaVersion >= eulaVersion();
    }

    public synchronized List<Long> crewOf(String userName) {
        return new ArrayList<>(user(userName).crew);
    }

    public synchronized JsonObject module(long companyModuleId) {
        JsonObject m = modules.get(companyModuleId);
        return m == null ? null : m.deepCopy();
    }

    // ---------------------------------------------------------------------------------------
    // What tests adjust

    public synchronized void setPassword(String userName, String password, boolean temporary) {
        User u = user(userName);
        u.password = password;
        u.temporaryPassword = temporary;
    }

    /** Days until the password expires; 0 or less makes it expired (login refused, reset required). */
    public synchronized void setPasswordExpiresInDays(String userName, int days) {
        user(userName).passwordExpires = Instant.now().plus(Duration.ofDays(days));
    }

    public synchronized void setLocked(String userName, boolean locked) {
        user(userName).locked = locked;
    }

    public synchronized void setEulaAccepted(String userName, boolean accepted) {
        user(userName).eulaVersion = accepted ? eulaVersion() : 0;
    }

    /** The company's HandsetSecurityLevel in the setup ("Regular", "Elevated"). */
    public synchronized void setHandsetSecurityLevel(String level) {
        company.addProperty("HandsetSecurityLevel", level);
    }

    public synchronized void setAccessTokenSeconds(long seconds) {
        accessTokenSeconds = seconds;
    }

    /** Makes every issued access token expired, so the next call gets 401 with Code "3". */
    public synchronized void expireAccessTokens() {
        Instant past = Instant.now().minusSeconds(1);
        for (Session s : sessionsById.values()) {
            s.accessTokens.replaceAll((k, v) -> past);
        }
    }

    /** The menu Layout of the company setup ("Grid" or "List"), given with the next setup. */
    public synchronized void setLayout(String layout) {
        company.addProperty("Layout", layout);
    }

    public synchronized void setCrewLeader(String userName, boolean leader) {
        user(userName).crewLeader = leader;
    }

    /**
     * Changes a module: the change runs on its JSON (Settings.Form, Name...), then the version goes
     * up by one, ModifiedDate moves to now and its users get a Modules push.
     */
    public synchronized void changeModule(long companyModuleId, Consumer<JsonObject> change) {
        JsonObject module = modules.get(companyModuleId);
        if (module == null) {
            throw new IllegalArgumentException("no module " + companyModuleId);
        }
        change.accept(module);
        String version = Json.str(module, "Version");
        module.addProperty("Version", String.valueOf(Long.parseLong(version) + 1));
        module.addProperty("ModifiedDate", Json.iso(Instant.now()));
        putModule(module);
        pushModule(module, "Updated");
    }

    /** Adds a module (JSON as in seed.json) and tells its users. */
    public synchronized void addModule(JsonObject module) {
        putModule(module.deepCopy());
        pushModule(module, "Added");
    }

    /** Appends a row to a custom list. */
    public synchronized void addCustomListRow(long customListId, String... cells) {
        customListRows.get(customListId).add(new ArrayList<>(List.of(cells)));
    }

    public synchronized void removeModule(long companyModuleId) {
        JsonObject module = modules.remove(companyModuleId);
        if (module != null) {
            pushModule(module, "Removed");
        }
    }

    public synchronized void setGpsSettings(JsonObject settings) {
        gpsSettings = settings.deepCopy();
        for (User u : users.values()) {
            push(u.id, "GpsSchema", "", null, null, null);
        }
    }

    /** Adds a job (OrderJob JSON as in seed.json) to an order definition, assigned to a user. */
    public synchronized void addOrderJob(long orderDefinitionId, JsonObject job, String userName) {
        if (!orderDefinitions.containsKey(orderDefinitionId)) {
            throw new IllegalArgumentException("no order definition " + orderDefinitionId);
        }
        JsonObject copy = job.deepCopy();
        copy.addProperty("OrderDefinitionId", orderDefinitionId);
        copy.addProperty("ModifiedDate", Json.iso(Instant.now()));
        User u = user(userName);
        orderJobs.put(copy.get("OrderJobId").getAsLong(), new OrderJobRec(copy, u.id));
        push(u.id, "Order", "", null, null, null);
    }

    /** Gives an order job to another user; both are told. */
    public synchronized void assignOrderJob(long orderJobId, String userName) {
        OrderJobRec rec = orderJobs.get(orderJobId);
        long previous = rec.assignedUserId;
        rec.assignedUserId = user(userName).id;
        rec.job.addProperty("ModifiedDate", Json.iso(Instant.now()));
        push(previous, "Order", "", null, null, null);
        push(rec.assignedUserId, "Order", "", null, null, null);
    }

    /** Hands a transfer form (TransferForm JSON as in seed.json) to a user, who is told. */
    public synchronized void addTransfer(JsonObject form, String userName) {
        User u = user(userName);
        transfers.put(form.get("FormHeaderId").getAsLong(), new TransferRec(form.deepCopy(), u.id));
        push(u.id, "FormRouting", "", null, null, null);
    }

    /** A message sent from the server side (e.g. from the web portal) by one user to others. */
    public synchronized void sendMessage(String fromUserName, List<String> toUserNames, String subject, String body) {
        JsonObject recipients = new JsonObject();
        JsonArray ids = new JsonArray();
        for (String name : toUserNames) {
            ids.add(user(name).id);
        }
        recipients.add("Users", ids);
        long now = System.currentTimeMillis();
        User from = user(fromUserName);
        deliver(from, nextServerId(), recipients, subject, body, Json.iso(Instant.ofEpochMilli(now)), now);
    }

    /** Sends a message to users and groups: recipients as the app posts them, {Users:[ids], Groups:[ids]}. */
    public synchronized void sendMessage(String fromUserName, JsonObject recipients, String subject, String body) {
        long now = System.currentTimeMillis();
        deliver(user(fromUserName), nextServerId(), recipients, subject, body, Json.iso(Instant.ofEpochMilli(now)), now);
    }

    /** Adds a user (JSON as in seed.json) to the company. */
    public synchronized void addUser(JsonObject user) {
        User u = new User(user);
        users.put(u.id, u);
    }

    /** Adds a top-level group (JSON as in seed.json). */
    public synchronized void addGroup(JsonObject group) {
        groups.add(group.deepCopy());
    }

    /** The entity-id block the user's next setup hands out: its base and its size. */
    public synchronized void setCounterBlock(String userName, long nextBase, long blockSize) {
        User u = user(userName);
        u.nextCounterBase = nextBase;
        u.counterBlock = blockSize;
    }

    /** The base of the entity-id block the user's next setup hands out (each setup moves it on a block). */
    public synchronized long nextCounterBase(String userName) {
        return user(userName).nextCounterBase;
    }

    /** Answers the next request to the path (e.g. "/api/v1/events") with this status, as a failing server. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /** Moves the time GET /currenttime reports, as a server clock that is off by the skew. */
    public synchronized void setClockSkew(Duration skew) {
        clockSkew = skew;
    }

    // ---------------------------------------------------------------------------------------
    // Shared by the routes

    int eulaVersion() {
        return (int) Json.lng(eula, "EULAVersion", 1);
    }

    User user(String userName) {
        for (User u : users.values()) {
            if (u.userName.equalsIgnoreCase(userName)) {
                return u;
            }
        }
        throw new IllegalArgumentException("no user " + userName);
    }

    User findUser(String userName) {
        for (User u : users.values()) {
            if (userName != null && u.userName.equalsIgnoreCase(userName)) {
                return u;
            }
        }
        return null;
    }

    User authenticate(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Session s = sessionsByAccessToken.get(authorization.substring(7).trim());
        if (s == null || s.signedOut) {
            return null;
        }
        Instant expires = s.accessTokens.get(authorization.substring(7).trim());
        return expires != null && Instant.now().isBefore(expires) ? s.user : null;
    }

    Session sessionOf(String authorization) {
        return authorization == null || authorization.length() < 8 ? null : sessionsByAccessToken.get(authorization.substring(7).trim());
    }

    Session newSession(User u, String deviceSN) {
        Session s = new Session(nextSessionId++, u, token(), deviceSN);
        sessionsById.put(s.id, s);
        return s;
    }

    String issueAccessToken(Session s) {
        String access = token();
        s.accessTokens.put(access, Instant.now().plusSeconds(accessTokenSeconds));
        sessionsByAccessToken.put(access, s);
        return access;
    }

    String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    long nextServerId() {
        return nextServerId++;
    }

    long nextPaymentId() {
        return nextPaymentId++;
    }

    String nextPushRegId() {
        return "reg-" + (nextPushReg++) + "-" + token().substring(0, 8);
    }

    private void putModule(JsonObject module) {
        long id = module.get("CompanyModuleId").getAsLong();
        modules.put(id, module);
        JsonObject form = Json.obj(Json.obj(module, "Settings"), "Form");
        if (form != null) {
            formVersions.put(id + ":" + Json.str(module, "Version"), form.deepCopy());
        }
    }

    boolean moduleVisible(JsonObject module, User u) {
        JsonArray only = Json.arr(module, "UserIds");
        return only.size() == 0 || Json.longs(only).contains(u.id);
    }

    List<JsonObject> modulesOf(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : modules.values()) {
            if (moduleVisible(m, u)) {
                list.add(m);
            }
        }
        return list;
    }

    /** A module as the module list gives it: no Settings, with its icon URLs. */
    JsonObject moduleSummary(JsonObject module) {
        JsonObject o = module.deepCopy();
        o.remove("Settings");
        o.remove("UserIds");
        long id = o.get("CompanyModuleId").getAsLong();
        o.addProperty("SmallIconUrl", baseUrl + "/files/icon-" + id + "-small.png");
        o.addProperty("MediumIconUrl", baseUrl + "/files/icon-" + id + "-medium.png");
        o.addProperty("LargeIconUrl", baseUrl + "/files/icon-" + id + "-large.png");
        return o;
    }

    /** Module JSON with its Settings, as the form and timekeeping definition calls give it. */
    JsonObject moduleFull(JsonObject module) {
        JsonObject o = moduleSummary(module);
        o.add("Settings", Json.obj(module, "Settings").deepCopy());
        return o;
    }

    JsonObject form(long companyModuleId, String version) {
        return formVersions.get(companyModuleId + ":" + version);
    }

    JsonObject timekeepingDefinition(long companyModuleId) {
        JsonObject module = modules.get(companyModuleId);
        if (module == null || !"TimeKeeping".equals(Json.str(module, "Type"))) {
            return null;
        }
        return Json.obj(Json.obj(module, "Settings"), "Definition");
    }

    Submission newSubmission(String kind, String key, User u, JsonObject body) {
        Submission s = new Submission("ps-" + (nextProcessingId++), kind, key, u, body);
        submissions.put(s.processingId, s);
        return s;
    }

    /**
     * A submission of the same kind and key from the same user that did not fail: the app re-sent
     * it (POSTs can arrive more than once), so it gets the same status URL. A failed one is
     * checked again.
     */
    Submission findSubmission(String kind, String key, User u) {
        for (Submission s : submissions.values()) {
            if (s.kind.equals(kind) && s.key.equals(key) && s.user == u && !"Failed".equals(s.status)) {
                return s;
            }
        }
        return null;
    }

    void complete(Submission s) {
        s.status = "Completed";
        s.entryNumber = String.valueOf(nextEntryNumber++);
    }

    void fail(Submission s, String error, String details) {
        s.status = "Failed";
        s.error = error;
        s.errorDetails = details;
    }

    String statusCheckUrl(Submission s) {
        return baseUrl + "/api/v1/status/" + s.processingId;
    }

    /**
     * Required fields of the form that have no value in the posted field values. Only the pages
     * in onlyPages are checked when it is not null (a transfer carries its own pages). Fields
     * hidden by a condition, hidden on the device, with a default value, and section fields are
     * left to the app, which does not send what it hides or leaves untouched.
     */
    JsonArray missingRequired(JsonObject form, JsonArray fieldValues, Set<Integer> onlyPages) {
        JsonArray errors = new JsonArray();
        if (form == null) {
            return errors;
        }
        Map<String, JsonElement> values = new HashMap<>();
        for (JsonElement e : fieldValues) {
            JsonObject fv = e.getAsJsonObject();
            String path = Json.str(fv, "Path");
            if (path == null) {
                continue;
            }
            String key = fieldKey(path);
            if (key != null && !Json.isEmpty(fv.get("Value"))) {
                values.put(key, fv.get("Value"));
            }
        }
        for (JsonElement p : Json.arr(form, "Pages")) {
            JsonObject page = p.getAsJsonObject();
            int pageIndex = (int) Json.lng(page, "Index", -1);
            if ((onlyPages != null && !onlyPages.contains(pageIndex)) || hasCondition(page)) {
                continue;
            }
            for (JsonElement f : Json.arr(page, "Fields")) {
                JsonObject field = f.getAsJsonObject();
                if (!Json.bool(field, "Required") || Json.bool(field, "HideOnDevice") || hasCondition(field)
                        || field.has("DefaultValue") || "Label".equals(Json.str(field, "ControlType"))
                        || field.has("Section")) {
                    continue;
                }
                String key = "P:" + pageIndex + ";F:" + Json.lng(field, "Index", -1);
                if (!values.containsKey(key)) {
                    JsonObject error = new JsonObject();
                    error.addProperty("Message", "A value is required: " + Json.str(field, "Caption"));
                    error.addProperty("RuleId", "Required");
                    error.addProperty("PropertyName", Json.str(field, "Caption"));
                    error.addProperty("Path", key);
                    errors.add(error);
                }
            }
        }
        return errors;
    }

    /** Fails the submission with the validation errors when there are any; true when it failed. */
    boolean failIfInvalid(Submission s, JsonArray errors) {
        if (errors.size() == 0) {
            return false;
        }
        s.validationErrors.addAll(errors);
        StringBuilder details = new StringBuilder("ValidationFailed:");
        for (JsonElement e : errors) {
            details.append(' ').append(Json.str(e.getAsJsonObject(), "Message")).append(';');
        }
        fail(s, "ValidationFailed", details.toString());
        return true;
    }

    private static boolean hasCondition(JsonObject container) {
        JsonObject conditions = Json.obj(container, "Conditions");
        if (conditions == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : conditions.entrySet()) {
            if (!Json.isEmpty(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** "P:1;F:2;I:0" or "[P:1;F:2]" gives "P:1;F:2"; section field paths give null. */
    static String fieldKey(String path) {
        String p = path.replace("[", "").replace("]", "");
        if (p.contains("SF:")) {
            return null;
        }
        Integer page = null;
        Integer field = null;
        for (String part : p.split(";")) {
            if (part.startsWith("P:")) {
                page = Integer.valueOf(part.substring(2));
            } else if (part.startsWith("F:")) {
                field = Integer.valueOf(part.substring(2));
            }
        }
        return page == null || field == null ? null : "P:" + page + ";F:" + field;
    }

    static Integer pageOf(String path) {
        for (String part : path.replace("[", "").replace("]", "").split(";")) {
            if (part.startsWith("P:")) {
                return Integer.valueOf(part.substring(2));
            }
        }
        return null;
    }

    /** Puts a message in the sender's box (Sent) and in every recipient's box (Incoming). */
    List<Long> deliver(User from, long senderMessageId, JsonObject recipients, String subject, String body,
                       String sentTime, long now) {
        Set<Long> to = new LinkedHashSet<>();
        JsonArray userRefs = new JsonArray();
        for (long id : Json.longs(Json.arr(recipients, "Users"))) {
            User u = users.get(id);
            if (u != null) {
                to.add(id);
                userRefs.add(u.ref());
            }
        }
        JsonArray groupRefs = new JsonArray();
        for (long id : Json.longs(Json.arr(recipients, "Groups"))) {
            JsonObject group = findGroup(groups, id);
            if (group != null) {
                collectMembers(group, to);
                groupRefs.add(groupJson(group));
            }
        }
        to.remove(from.id);
        if (to.isEmpty()) {
            return Collections.emptyList();
        }
        JsonObject message = new JsonObject();
        message.addProperty("Subject", subject);
        message.addProperty("Body", body);
        message.add("Sender", from.ref());
        JsonObject rcpt = new JsonObject();
        rcpt.add("Users", userRefs);
        rcpt.add("Groups", groupRefs);
        message.add("Recipients", rcpt);
        message.addProperty("SentTime", sentTime);
        message.addProperty("Status", "OK");

        JsonObject sent = message.deepCopy();
        sent.addProperty("MessageId", senderMessageId);
        sent.addProperty("MessageType", "Sent");
        mailbox.add(new MessageRec(from.id, senderMessageId, sent, true, now));
        List<Long> ids = new ArrayList<>();
        for (long userId : to) {
            long id = nextServerId();
            JsonObject incoming = message.deepCopy();
            incoming.addProperty("MessageId", id);
            incoming.addProperty("MessageType", "Incoming");
            mailbox.add(new MessageRec(userId, id, incoming, false, now));
            ids.add(id);
            push(userId, "Message", "", null, null, null);
        }
        return ids;
    }

    static JsonObject findGroup(List<JsonObject> list, long id) {
        for (JsonObject g : list) {
            if (Json.lng(g, "GroupId", -1) == id) {
                return g;
            }
            List<JsonObject> subs = new ArrayList<>();
            for (JsonElement e : Json.arr(g, "SubGroups")) {
                subs.add(e.getAsJsonObject());
            }
            JsonObject found = findGroup(subs, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void collectMembers(JsonObject group, Set<Long> into) {
        into.addAll(Json.longs(Json.arr(group, "Members")));
        for (JsonElement e : Json.arr(group, "SubGroups")) {
            collectMembers(e.getAsJsonObject(), into);
        }
    }

    /** A group as the app's Group model reads it (no member list). */
    static JsonObject groupJson(JsonObject group) {
        JsonObject o = new JsonObject();
        o.addProperty("GroupId", Json.lng(group, "GroupId", -1));
        o.addProperty("Name", Json.str(group, "Name"));
        o.addProperty("FullName", Json.str(group, "FullName"));
        JsonArray subs = new JsonArray();
        for (JsonElement e : Json.arr(group, "SubGroups")) {
            subs.add(groupJson(e.getAsJsonObject()));
        }
        o.add("SubGroups", subs);
        o.add("RoutingModuleTypes", Json.arr(group, "RoutingModuleTypes").deepCopy());
        return o;
    }

    /**
     * Sends a push to every live registration of the user, filling the template's placeholders
     * $(Type), $(DeviceSN), $(ModuleAction), $(ModuleType), $(CompanyModuleId).
     */
    void push(long userId, String type, String deviceSN, String moduleAction, String moduleType, Long companyModuleId) {
        for (PushReg r : pushRegs.values()) {
            if (r.userId != userId || r.deleted || r.template == null) {
                continue;
            }
            String text = r.template
                    .replace("$(Type)", type)
                    .replace("$(DeviceSN)", deviceSN == null ? "" : deviceSN)
                    .replace("$(ModuleAction)", moduleAction == null ? "" : moduleAction)
                    .replace("$(ModuleType)", moduleType == null ? "" : moduleType)
                    .replace("$(CompanyModuleId)", companyModuleId == null ? "" : String.valueOf(companyModuleId));
            JsonObject sent = new JsonObject();
            sent.addProperty("RegId", r.regId);
            sent.addProperty("UserName", users.get(userId).userName);
            sent.addProperty("PnsHandle", r.pnsHandle);
            sent.add("Message", Json.parse(text));
            pushesSent.add(sent);
        }
    }

    private void pushModule(JsonObject module, String action) {
        long id = module.get("CompanyModuleId").getAsLong();
        for (User u : users.values()) {
            if (moduleVisible(module, u)) {
                push(u.id, "Modules", "", action, Json.str(module, "Type"), id);
            }
        }
    }

    /** A signed URL giving read or write access to one blob for uploadUrlMinutes. */
    String grantUrl(String blobId, boolean write, String kind, long userId) {
        String sig = token();
        Instant expires = Instant.now().plus(Duration.ofMinutes(uploadUrlMinutes));
        grants.put(sig, new Grant(blobId, write, kind, expires, userId));
        return baseUrl + "/blobs/" + URLEncoder.encode(blobId, StandardCharsets.UTF_8).replace("+", "%20") + "?sig=" + sig;
    }

    JsonObject uploadUrlItem(String blobId, String kind, long userId) {
        JsonObject item = new JsonObject();
        item.addProperty("Id", blobId);
        item.addProperty("Url", grantUrl(blobId, true, kind, userId));
        item.addProperty("Expiration", Json.iso(Instant.now().plus(Duration.ofMinutes(uploadUrlMinutes))));
        return item;
    }

    /** A small solid PNG: the company logo in the button colour (apart from the accent-coloured toolbar), a module icon in its type's colour. */
    byte[] image(String name) {
        return images.computeIfAbsent(name, n -> {
            String colour = Json.str(Json.obj(company, "Theme"), "ButtonColor");
            if (n.startsWith("icon-")) {
                JsonObject module = modules.get(Long.valueOf(n.split("-")[1]));
                colour = module == null ? "#808080" : iconColour(Json.str(module, "Type"));
            }
            int size = n.contains("small") ? 32 : n.contains("medium") ? 48 : 96;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            // The app's colours are #AARRGGBB or #RRGGBB; the image takes the RGB part.
            int rgb = Color.decode("#" + colour.substring(colour.length() - 6)).getRGB();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static String iconColour(String type) {
        switch (type) {
            case "Form":
                return "#1E88E5";
            case "TimeKeeping":
                return "#43A047";
            case "Messaging":
                return "#FB8C00";
            case "Dispatching":
                return "#8E24AA";
            case "FormRouting":
                return "#00897B";
            default:
                return "#757575";
        }
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }
}
