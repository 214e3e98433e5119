/*
 * Stand-in for the app's backend: timekeeping state, crew timekeeping (state, members, crew
 * events and their statuses) and card payments. The payment endpoints keep payment intents
 * here; they charge nothing (no payment service behind them).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CrewPaymentRoutes {

    private CrewPaymentRoutes() {
    }

    static void register(StubServer server, ServerState state) {
        server.route("GET", "/api/v1/timekeeping/state", true, call -> {
            JsonObject data = stateData(state, call.user);
            if (data == null) {
                call.noContent();
            } else {
                call.ok(data);
            }
        });
        server.route("GET", "/api/v1/timekeeping/crew/state", true, call -> {
            List<JsonObject> crewModules = crewModules(state, call.user);
            if (crewModules.isEmpty()) {
                call.error(404, "75", "Crew timekeeping is not enabled");
                return;
            }
            if (!call.user.crewLeader) {
                call.error(403, "78", "User is not an active crew leader");
                return;
            }
            JsonArray members = new JsonArray();
            JsonObject states = new JsonObject();
            members.add(member(call.user, true));
            if (call.user.timekeeping != null) {
                states.add(String.valueOf(call.user.id), call.user.timekeeping.deepCopy());
            }
            for (long id : call.user.crew) {
                ServerState.User m = state.users.get(id);
                members.add(member(m, false));
                if (m.timekeeping != null) {
                    states.add(String.valueOf(m.id), m.timekeeping.deepCopy());
                }
            }
            JsonArray modules = new JsonArray();
            for (JsonObject m : crewModules) {
                modules.add(state.moduleFull(m));
            }
            JsonObject o = new JsonObject();
            o.add("CrewLeader", member(call.user, true));
            o.add("CrewMembers", members);
            o.add("CrewTimekeepingState", states);
            o.add("CrewTimeKeepingModule", modules);
            call.ok(o);
        });
        server.route("GET", "/api/v1/timekeeping/crew/state/(\\d+)", true, call -> {
            ServerState.User m = crewMember(call, state, call.longGroup(1));
            if (m == null) {
                return;
            }
            JsonObject data = stateData(state, m);
            if (data == null) {
                call.noContent();
            } else {
                call.ok(data);
            }
        });
        server.route("GET", "/api/v1/timekeeping/crew/members/search", true, call -> {
            if (!leader(call)) {
                return;
            }
            String column = call.param("search_column");
            String value = call.param("search_value");
            if (value != null && column != null && !column.equalsIgnoreCase("Name")) {
                call.error(400, "83", "Invalid search column " + column);
                return;
            }
            int pageIndex = Integer.parseInt(call.param("page_index") == null ? "0" : call.param("page_index"));
            int pageSize = Integer.parseInt(call.param("page_size") == null ? "25" : call.param("page_size"));
            if (pageIndex < 0) {
                call.error(400, "58", "Invalid page index");
                return;
            }
            if (pageSize <= 0) {
                call.error(400, "59", "Invalid page size");
                return;
            }
            List<JsonObject> found = new ArrayList<>();
            for (ServerState.User u : state.users.values()) {
                if (u == call.user || u.inactive || call.user.crew.contains(u.id)
                        || (value != null && !u.name.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)))) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("Id", u.id);
                o.addProperty("Name", u.name);
                found.add(o);
            }
            int from = Math.min(found.size(), pageIndex * pageSize);
            call.ok(Json.array(found.subList(from, Math.min(found.size(), from + pageSize))));
        });
        server.route("POST", "/api/v1/timekeeping/crew/members", true, call -> {
            if (!leader(call)) {
                return;
            }
            List<Long> ids = Json.longs(Json.arr(call.jsonObject(), "UserIds"));
            if (ids.isEmpty()) {
                call.error(400, "79", "No crew members in the request");
                return;
            }
            for (long id : ids) {
                ServerState.User u = state.users.get(id);
                if (id == call.user.id) {
                    call.error(400, "80", "The crew leader cannot be added as a crew member");
                    return;
                }
                if (u == null || u.inactive) {
                    call.error(400, "82", "Crew member must be an active user");
                    return;
                }
            }
            List<Long> crew = new ArrayList<>(call.user.crew);
            for (long id : ids) {
                if (!crew.contains(id)) {
                    crew.add(id);
                }
            }
            if (crew.size() > state.crewMaxSize) {
                call.error(400, "81", "The crew may have at most " + state.crewMaxSize + " members");
                return;
            }
            call.user.crew.clear();
            call.user.crew.addAll(crew);
            call.noContent();
        });
        server.route("DELETE", "/api/v1/timekeeping/crew/members", true, call -> {
            if (!leader(call)) {
                return;
            }
            List<String> ids = call.params("userIds");
            if (ids.isEmpty()) {
                call.error(400, "79", "No crew members in the request");
                return;
            }
            for (String id : ids) {
                call.user.crew.remove(Long.valueOf(id));
            }
            call.noContent();
        });
        server.route("POST", "/api/v1/timekeeping/crew/submit/(start|end)", true, call -> {
            if (!leader(call)) {
                return;
            }
            boolean start = "start".equals(call.group(1));
            String kind = "crew-timekeeping-" + call.group(1);
            JsonObject data = call.jsonObject();
            JsonArray result = new JsonArray();
            for (JsonElement e : Json.arr(data, "CrewStatuses")) {
                JsonObject crewStatus = e.getAsJsonObject();
                long userId = Json.lng(crewStatus, "UserId", -1);
                JsonObject event = data.deepCopy();
                event.remove("CrewStatuses");
                event.addProperty("UserId", userId);
                event.addProperty("RootSubmittedStatusId", Json.lng(crewStatus, "RootSubmittedStatusId", -1));
                event.addProperty("SubmittedStatusId", Json.lng(crewStatus, "SubmittedStatusId", -1));
                event.add("SubmittedStartUTCDateTime", crewStatus.get("SubmittedStartUTCDateTime"));
                String key = userId + ":" + Json.lng(crewStatus, "SubmittedStatusId", -1);
                ServerState.Submission s = state.findSubmission(kind, key, call.user);
                if (s == null) {
                    s = state.newSubmission(kind, key, call.user, event);
                    ServerState.User member = state.users.get(userId);
                    if (member == null || (member != call.user && !call.user.crew.contains(userId))) {
                        state.fail(s, "NotCrewMember", "User " + userId + " is not in the crew");
                    } else {
                        SubmitRoutes.applyTimekeeping(state, s, member, event, start);
                    }
                }
                JsonObject out = crewStatus.deepCopy();
                out.addProperty("ProcessingStatusId", s.processingId);
                result.add(out);
            }
            call.ok(result);
        });
        server.route("GET", "/api/v1/timekeeping/crew/submit/statuses", true, call -> {
            JsonArray result = new JsonArray();
            for (String id : call.params("ids")) {
                ServerState.Submission s = state.submissions.get(id);
                if (s != null && s.user == call.user) {
                    result.add(s.statusJson());
                }
            }
            if (result.size() == 0) {
                call.error(400, "15", "Invalid processing id");
                return;
            }
            call.ok(result);
        });

        server.route("GET", "/api/v1/payments/setup", true, call -> {
            if (!paymentsEnabled(call, state)) {
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("MobilePaymentsEnabled", true);
            o.addProperty("StripeAccountId", Json.str(state.company, "StripeAccountId"));
            o.addProperty("StripePublishableKey", Json.str(state.company, "StripePublishableKey"));
            o.add("Currencies", Json.arr(state.company, "PaymentCurrencies").deepCopy());
            o.addProperty("CaptureMethod", "manual");
            call.ok(o);
        });
        server.route("GET", "/api/v1/payments/stripe/token", true, call -> {
            if (!paymentsEnabled(call, state)) {
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("secret", "pst_" + state.token());
            call.ok(o);
        });
        server.route("POST", "/api/v1/payments/stripe", true, call -> {
            if (!paymentsEnabled(call, state)) {
                return;
            }
            JsonObject request = call.jsonObject();
            long amount = Json.lng(request, "Amount", -1);
            String currency = Json.str(request, "Currency");
            boolean supported = false;
            for (JsonElement c : Json.arr(state.company, "PaymentCurrencies")) {
                supported |= c.getAsString().equalsIgnoreCase(currency);
            }
            if (amount < 0) {
                call.error(400, "69", "Payment amount is less than zero");
                return;
            }
            if (!supported) {
                call.error(400, "71", "Payment currency not supported");
                return;
            }
            long id = state.nextPaymentId();
            JsonObject payment = new JsonObject();
            payment.addProperty("PaymentId", id);
            payment.addProperty("ClientSecret", "pi_" + id + "_secret_" + state.token());
            payment.addProperty("Status", "requires_payment_method");
            payment.addProperty("Amount", amount);
            payment.addProperty("Currency", currency);
            payment.addProperty("ReceiptEmail", Json.str(request, "ReceiptEmail"));
            payment.addProperty("EntityType", Json.lng(request, "EntityType", 0));
            payment.addProperty("EntityId", Json.lng(request, "EntityId", 0));
            payment.addProperty("SetupFutureUsage", Json.bool(request, "SetupFutureUsage"));
            payment.addProperty("CaptureMethod", "manual");
            payment.addProperty("UserName", call.user.userName);
            payment.add("Updates", new JsonArray());
            state.payments.put(id, payment);
            call.ok(payment);
        });
        server.route("PATCH", "/api/v1/payments/stripe/(\\d+)", true, call -> {
            JsonObject payment = state.payments.get(call.longGroup(1));
            if (payment == null) {
                call.error(404, "4", "No payment " + call.longGroup(1));
                return;
            }
            JsonObject update = call.jsonObject();
            payment.getAsJsonArray("Updates").add(update);
            payment.addProperty("Amount", Json.lng(update, "Amount", Json.lng(payment, "Amount", 0)));
            if (Json.str(update, "Currency") != null) {
                payment.addProperty("Currency", Json.str(update, "Currency"));
            }
            if (Json.str(update, "PaymentMethodId") != null) {
                payment.addProperty("PaymentMethodId", Json.str(update, "PaymentMethodId"));
                payment.addProperty("Status", "requires_capture");
            }
            call.ok(payment);
        });
        server.route("POST", "/api/v1/payments/stripe/(\\d+)/capture", true, call -> {
            JsonObject payment = state.payments.get(call.longGroup(1));
            if (payment == null) {
                call.error(404, "4", "No payment " + call.longGroup(1));
                return;
            }
            if (!"manual".equals(Json.str(payment, "CaptureMethod"))) {
                call.error(400, "70", "Payment has the wrong capture method");
                return;
            }
            payment.addProperty("Status", "succeeded");
            payment.addProperty("Captured", true);
            call.noContent();
        });
    }

    /** {TimeKeepingModule, TimekeepingState} for the user's open session, or null when clocked out. */
    private static JsonObject stateData(ServerState state, ServerState.User u) {
        if (u.timekeeping == null) {
            return null;
        }
        JsonObject module = state.modules.get(Json.lng(u.timekeeping, "CompanyModuleId", -1));
        if (module == null) {
            return null;
        }
        JsonObject full = state.moduleFull(module);
        // The session keeps the version it started with.
        full.addProperty("Version", Json.str(u.timekeeping, "ModuleVersion"));
        JsonObject o = new JsonObject();
        o.add("TimeKeepingModule", full);
        o.add("TimekeepingState", u.timekeeping.deepCopy());
        return o;
    }

    private static List<JsonObject> crewModules(ServerState state, ServerState.User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : state.modulesOf(u)) {
            if ("TimeKeeping".equals(Json.str(m, "Type"))
                    && Json.bool(Json.obj(Json.obj(m, "Settings"), "Definition"), "CrewEnabled")) {
                list.add(m);
            }
        }
        return list;
    }

    private static JsonObject member(ServerState.User u, boolean leader) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("CrewLeader", leader);
        return o;
    }

    private static boolean leader(StubServer.Call call) throws IOException {
        if (!call.user.crewLeader) {
            call.error(403, "78", "User is not an active crew leader");
            return false;
        }
        return true;
    }

    private static ServerState.User crewMember(StubServer.Call call, ServerState state, long userId) throws IOException {
        if (!leader(call)) {
            return null;
        }
        ServerState.User m = state.users.get(userId);
        if (m == null || (m != call.user && !call.user.crew.contains(userId))) {
            call.error(403, "84", "User " + userId + " is not in the crew");
            return null;
        }
        return m;
    }

    private static boolean paymentsEnabled(StubServer.Call call, ServerState state) throws IOException {
        if (!Json.bool(state.company, "PaymentsEnabled")) {
            call.error(400, "67", "Mobile payments are not enabled");
            return false;
        }
        return true;
    }
}
