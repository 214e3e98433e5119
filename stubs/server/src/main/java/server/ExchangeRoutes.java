/*
 * Stand-in for the app's backend: what passes between users - users and groups, messages,
 * dispatched orders and form transfers.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ExchangeRoutes {

    private ExchangeRoutes() {
    }

    static void register(StubServer server, ServerState state) {
        server.route("GET", "/api/v1/modules/users", true, call -> {
            JsonArray list = new JsonArray();
            for (ServerState.User u : state.users.values()) {
                if (u.inactive) {
                    continue;
                }
                // The app reads these three keys in this order.
                JsonObject o = new JsonObject();
                o.addProperty("UserId", u.id);
                o.addProperty("Name", u.name);
                o.add("RoutingModuleTypes", u.routingModuleTypes.deepCopy());
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("Users", list);
            call.header("Last-Modified", Json.httpDate(Instant.now()));
            call.ok(o);
        });
        server.route("GET", "/api/v1/modules/groups", true, call -> {
            JsonArray list = new JsonArray();
            for (JsonObject g : state.groups) {
                list.add(ServerState.groupJson(g));
            }
            JsonObject o = new JsonObject();
            o.add("Groups", list);
            call.ok(o);
        });

        server.route("GET", "/api/v1/messages", true, call -> messages(call, state));
        server.route("POST", "/api/v1/messages", true, call -> {
            JsonArray result = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonElement e : call.json().getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                long messageId = Json.lng(m, "MessageId", -1);
                JsonObject response = new JsonObject();
                response.addProperty("MessageId", messageId);
                boolean already = false;
                for (ServerState.MessageRec rec : state.mailbox) {
                    already |= rec.owner == call.user.id && rec.id == messageId;
                }
                if (already) {
                    response.addProperty("Status", "OK");
                } else if (state.deliver(call.user, messageId, Json.obj(m, "Recipients"), Json.str(m, "Subject"),
                        Json.str(m, "Body"), Json.str(m, "SentTime") != null ? Json.str(m, "SentTime") : Json.iso(Instant.now()), now).isEmpty()) {
                    response.addProperty("Status", "Failed");
                    response.addProperty("ErrorDetails", "The message has no recipients");
                } else {
                    response.addProperty("Status", "OK");
                }
                result.add(response);
            }
            call.ok(result);
        });
        server.route("POST", "/api/v1/messages/(delete|markasread|markasunread)", true, call -> {
            Set<Long> ids = new HashSet<>(Json.longs(call.json().getAsJsonArray()));
            String action = call.group(1);
            long now = System.currentTimeMillis();
            for (ServerState.MessageRec rec : state.mailbox) {
                if (rec.owner != call.user.id || !ids.contains(rec.id) || rec.deleted) {
                    continue;
                }
                if (action.equals("delete")) {
                    rec.deleted = true;
                } else {
                    rec.read = action.equals("markasread");
                }
                rec.modified = now;
            }
            call.noContent();
        });

        server.route("GET", "/api/v1/orders", true, call -> {
            Map<Long, JsonArray> jobsByDefinition = new LinkedHashMap<>();
            for (ServerState.OrderJobRec rec : state.orderJobs.values()) {
                if (rec.assignedUserId == call.user.id && !rec.closed) {
                    jobsByDefinition.computeIfAbsent(rec.definitionId(), k -> new JsonArray()).add(rec.job.deepCopy());
                }
            }
            JsonArray orders = new JsonArray();
            for (Map.Entry<Long, JsonArray> e : jobsByDefinition.entrySet()) {
                JsonObject item = state.orderDefinitions.get(e.getKey()).deepCopy();
                item.add("Jobs", e.getValue());
                orders.add(item);
            }
            JsonObject o = new JsonObject();
            o.add("Orders", orders);
            call.ok(o);
        });

        server.route("POST", "/api/v1/form/activetransfers", true, call -> {
            JsonObject request = call.jsonObject();
            Set<String> excluded = new HashSet<>();
            for (JsonElement e : Json.arr(request, "ExcludeFormDefinitions")) {
                JsonObject x = e.getAsJsonObject();
                excluded.add(Json.lng(x, "CompanyModuleId", -1) + ":" + Json.str(x, "Version"));
            }
            JsonArray forms = new JsonArray();
            Set<String> needed = new LinkedHashSet<>();
            for (JsonObject m : state.modulesOf(call.user)) {
                if ("FormRouting".equals(Json.str(m, "Type"))) {
                    needed.add(Json.lng(m, "CompanyModuleId", -1) + ":" + Json.str(m, "Version"));
                }
            }
            for (ServerState.TransferRec rec : state.transfers.values()) {
                if (rec.active && rec.holderId == call.user.id) {
                    forms.add(rec.form.deepCopy());
                    needed.add(Json.lng(rec.form, "CompanyModuleId", -1) + ":" + Json.str(rec.form, "Version"));
                }
            }
            JsonArray definitions = new JsonArray();
            if (Json.bool(request, "IncludeDefinitions")) {
                for (String key : needed) {
                    JsonObject form = state.formVersions.get(key);
                    if (excluded.contains(key) || form == null) {
                        continue;
                    }
                    long id = Long.parseLong(key.substring(0, key.indexOf(':')));
                    JsonObject module = state.modules.get(id);
                    JsonObject d = new JsonObject();
                    d.addProperty("CompanyModuleId", id);
                    d.addProperty("Version", key.substring(key.indexOf(':') + 1));
                    d.addProperty("Name", module == null ? "" : Json.str(module, "Name"));
                    d.addProperty("Description", module == null ? "" : Json.str(module, "Description"));
                    JsonObject settings = new JsonObject();
                    settings.add("Form", form.deepCopy());
                    d.add("Settings", settings);
                    definitions.add(d);
                }
            }
            JsonObject o = new JsonObject();
            o.add("Forms", forms);
            o.add("FormDefinitions", definitions);
            call.ok(o);
        });
        server.route("POST", "/api/v1/form/users", true, call -> {
            JsonObject request = call.jsonObject();
            Set<Long> ids = new LinkedHashSet<>(Json.longs(Json.arr(request, "UserIds")));
            for (long groupId : Json.longs(Json.arr(request, "GroupIds"))) {
                JsonObject group = ServerState.findGroup(state.groups, groupId);
                if (group != null) {
                    ServerState.collectMembers(group, ids);
                }
            }
            if (ids.isEmpty()) {
                call.error(400, "45", "No users or groups");
                return;
            }
            ids.remove(call.user.id);
            JsonArray list = new JsonArray();
            for (long id : ids) {
                ServerState.User u = state.users.get(id);
                if (u != null && !u.inactive) {
                    JsonObject o = new JsonObject();
                    o.addProperty("Id", u.id);
                    o.addProperty("Name", u.name);
                    list.add(o);
                }
            }
            call.ok(list);
        });
    }

    /**
     * The user's messages. With If-Modified-Since only what changed since then: new messages,
     * and the ids deleted, read or unread since. Last-Modified tells the app where to go on from.
     */
    private static void messages(StubServer.Call call, ServerState state) throws IOException {
        long since = -1;
        String header = call.header("If-Modified-Since");
        if (header != null) {
            try {
                since = Json.parseHttpDate(header).toEpochMilli();
            } catch (DateTimeParseException e) {
                since = -1;
            }
        }
        Instant now = Instant.now();
        List<JsonObject> messages = new ArrayList<>();
        JsonArray deleted = new JsonArray();
        JsonArray read = new JsonArray();
        JsonArray unread = new JsonArray();
        for (ServerState.MessageRec rec : state.mailbox) {
            if (rec.owner != call.user.id) {
                continue;
            }
            if (rec.deleted) {
                if (since >= 0 && rec.modified >= since && rec.created < since) {
                    deleted.add(rec.id);
                }
            } else if (since < 0 || rec.created >= since) {
                messages.add(rec.json());
            } else if (rec.modified >= since) {
                (rec.read ? read : unread).add(rec.id);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Messages", Json.array(messages));
        o.add("DeletedMessages", deleted);
        o.add("ReadMessages", read);
        o.add("UnreadMessages", unread);
        // Whole seconds, like the header the app sends back; changes in that second come again.
        call.header("Last-Modified", Json.httpDate(now));
        call.ok(o);
    }
}
