/*
 * Stand-in for the app's backend: form, timekeeping and order submissions with their status
 * checks, upload and download URLs for binaries and the blob store behind them, debug-log
 * upload, GPS points and device events.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SubmitRoutes {

    private static final int MAX_BLOB_BYTES = 100 * 1024 * 1024;

    private SubmitRoutes() {
    }

    static void register(StubServer server, ServerState state) {
        server.route("POST", "/api/v1/form/submit", true, call -> {
            JsonObject data = call.jsonObject();
            String key = Json.lng(data, "FormHeaderId", 0) + ":" + Json.lng(data, "FormStatusId", 0);
            ServerState.Submission s = state.findSubmission("form", key, call.user);
            if (s == null) {
                s = state.newSubmission("form", key, call.user, data);
                processForm(state, s, call.header("X-Device-SN"));
            }
            submitted(call, state, s);
        });
        server.route("GET", "/api/v1/status/([^/]+)", true, call -> {
            ServerState.Submission s = state.submissions.get(call.group(1));
            if (s == null || s.user != call.user) {
                call.error(404, "16", "Status record not found");
                return;
            }
            call.ok(s.statusJson());
        });

        server.route("POST", "/api/v1/timekeeping/submit/(start|end)", true, call -> {
            boolean start = "start".equals(call.group(1));
            JsonObject data = call.jsonObject();
            String kind = "timekeeping-" + call.group(1);
            String key = String.valueOf(Json.lng(data, "SubmittedStatusId", 0));
            ServerState.Submission s = state.findSubmission(kind, key, call.user);
            if (s == null) {
                s = state.newSubmission(kind, key, call.user, data);
                applyTimekeeping(state, s, call.user, data, start);
            }
            submitted(call, state, s);
        });
        server.route("POST", "/api/v1/timekeeping/submit", true, call -> {
            JsonObject data = call.jsonObject();
            long subId = Json.lng(data, "SubmittedStatusId", 0);
            String key = String.valueOf(subId);
            ServerState.Submission s = state.findSubmission("timekeeping", key, call.user);
            if (s == null) {
                s = state.newSubmission("timekeeping", key, call.user, data);
                // Without start or end in the path, an event for an open status ends it.
                applyTimekeeping(state, s, call.user, data, findStatus(call.user.timekeeping, subId) == null);
            }
            submitted(call, state, s);
        });

        server.route("POST", "/api/v1/orders/submit/start", true, call -> {
            JsonObject data = call.jsonObject();
            String key = String.valueOf(Json.lng(data, "OrderJobStatusId", 0));
            ServerState.Submission s = state.findSubmission("order-status", key, call.user);
            if (s == null) {
                s = state.newSubmission("order-status", key, call.user, data);
                applyOrderStatus(state, s, data, call.header("X-Device-SN"));
            }
            submitted(call, state, s);
        });
        server.route("POST", "/api/v1/orders/submit/form", true, call -> {
            JsonObject data = call.jsonObject();
            String key = String.valueOf(Json.lng(data, "OrderJobStatusId", 0));
            ServerState.Submission s = state.findSubmission("order-form", key, call.user);
            if (s == null) {
                s = state.newSubmission("order-form", key, call.user, data);
                applyOrderForm(state, s, data);
            }
            submitted(call, state, s);
        });
        server.route("POST", "/api/v1/orders/submit", true, call -> {
            JsonObject data = call.jsonObject();
            ServerState.Submission s = state.newSubmission("order", String.valueOf(Json.lng(data, "OrderJobId", 0)), call.user, data);
            ServerState.OrderJobRec rec = state.orderJobs.get(Json.lng(data, "OrderJobId", -1));
            if (rec == null) {
                state.fail(s, "OrderNotFound", "Order job not found");
            } else if (rec.assignedUserId != call.user.id) {
                state.fail(s, "OrderAssignedToAnotherUser", "OrderAssignedToAnotherUser");
            } else {
                rec.updates.add(data);
                state.complete(s);
            }
            submitted(call, state, s);
        });

        server.route("POST", "/api/v1/(form|orders|timekeeping)/upload(image|audio)url", true,
                call -> uploadUrls(call, state, call.group(2)));
        server.route("POST", "/api/v1/timekeeping/crew/uploadreference(image|audio)url", true,
                call -> uploadUrls(call, state, call.group(1)));
        server.route("PUT", "/blobs/([^/]+)", false, call -> {
            ServerState.Grant grant = state.grants.get(call.param("sig"));
            String id = call.group(1);
            if (grant == null || !grant.write || !grant.blobId.equals(id) || Instant.now().isAfter(grant.expires)) {
                call.error(403, "AuthenticationFailed", "Signature not valid for this blob or expired");
                return;
            }
            byte[] data = call.bytes();
            if (data.length > MAX_BLOB_BYTES) {
                JsonObject error = new JsonObject();
                error.addProperty("Code", 62);
                error.addProperty("Message", "Binary upload too large");
                call.json(400, error);
                return;
            }
            String type = call.header("Content-Type");
            state.blobs.put(id, new ServerState.Blob(type, data, grant.kind, call.header("Content-Disposition")));
            call.send(201, null, null);
        });
        server.route("GET", "/blobs/([^/]+)", false, call -> {
            ServerState.Grant grant = state.grants.get(call.param("sig"));
            String id = call.group(1);
            ServerState.Blob blob = state.blobs.get(id);
            if (grant == null || grant.write || !grant.blobId.equals(id) || Instant.now().isAfter(grant.expires)) {
                call.error(403, "AuthenticationFailed", "Signature not valid for this blob or expired");
                return;
            }
            if (blob == null) {
                call.error(404, "BlobNotFound", "The blob does not exist");
                return;
            }
            if (blob.disposition != null) {
                call.header("Content-Disposition", blob.disposition);
            }
            call.send(200, blob.contentType == null ? "application/octet-stream" : blob.contentType, blob.data);
        });
        server.route("POST", "/api/v1/(form|orders)/binaries", true, call -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : Json.arr(call.jsonObject(), "Binaries")) {
                JsonObject item = e.getAsJsonObject();
                List<String> ids = new ArrayList<>();
                if (item.has("BinaryId")) {
                    ids.add(Json.str(item, "BinaryId"));
                }
                for (JsonElement id : Json.arr(item, "BinaryIds")) {
                    ids.add(id.getAsString());
                }
                for (String id : ids) {
                    if (state.blobs.containsKey(id)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("BinaryId", id);
                        o.addProperty("OriginalUrl", state.grantUrl(id, false, "download", call.user.id));
                        result.add(o);
                    }
                }
            }
            if (result.size() == 0) {
                call.error(404, "46", "No binary data for the ids");
                return;
            }
            call.ok(result);
        });

        server.route("POST", "/api/v1/log", true, call -> {
            JsonObject body = call.jsonObject();
            String fileName = Json.str(body, "FileName");
            if (fileName == null || fileName.isEmpty()) {
                call.error(400, "19", "File name is required");
                return;
            }
            String blobId = "log-" + call.user.userName + "-" + state.nextServerId() + "-" + fileName;
            JsonObject record = new JsonObject();
            record.addProperty("UserName", call.user.userName);
            record.addProperty("FileName", fileName);
            record.addProperty("ClientTimeStamp", Json.str(body, "ClientTimeStamp"));
            record.addProperty("BlobId", blobId);
            state.debugLogs.add(record);
            JsonObject o = new JsonObject();
            o.addProperty("UrlForUploading", state.grantUrl(blobId, true, "log", call.user.id));
            o.addProperty("Expiration", Json.iso(Instant.now().plusSeconds(state.uploadUrlMinutes * 60)));
            call.ok(o);
        });
        server.route("POST", "/api/v1/gps/submit", true, call -> {
            JsonArray points = call.json().getAsJsonArray();
            if (points.size() == 0) {
                call.error(400, "31", "No GPS data");
                return;
            }
            for (JsonElement p : points) {
                JsonObject point = p.getAsJsonObject();
                point.addProperty("ReceivedFrom", call.user.userName);
                state.gpsPoints.add(point);
            }
            call.noContent();
        });
        server.route("POST", "/api/v1/events", true, call -> {
            JsonArray list = call.json().getAsJsonArray();
            for (JsonElement e : list) {
                long type = Json.lng(e.getAsJsonObject(), "EventType", -1);
                if (type < 1 || type > 7) {
                    call.error(400, "49", "Invalid event type " + type);
                    return;
                }
            }
            for (JsonElement e : list) {
                JsonObject event = e.getAsJsonObject();
                event.addProperty("ReceivedFrom", call.user.userName);
                state.events.add(event);
            }
            call.noContent();
        });
    }

    private static void submitted(StubServer.Call call, ServerState state, ServerState.Submission s) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCheckUrl", state.statusCheckUrl(s));
        call.ok(o);
    }

    private static void uploadUrls(StubServer.Call call, ServerState state, String kind) throws IOException {
        JsonArray ids = Json.arr(call.jsonObject(), "Ids");
        if (ids.size() == 0) {
            call.error(400, "46", "No binary data ids");
            return;
        }
        JsonArray items = new JsonArray();
        for (JsonElement id : ids) {
            items.add(state.uploadUrlItem(id.getAsString(), kind, call.user.id));
        }
        call.ok(items);
    }

    /** Checks a posted form against its definition and, for a transfer, routes it on. */
    private static void processForm(ServerState state, ServerState.Submission s, String deviceSN) {
        JsonObject data = s.body;
        long moduleId = Json.lng(data, "CompanyModuleId", -1);
        String version = Json.str(data, "ModuleVersion");
        JsonObject form = state.form(moduleId, version);
        if (form == null) {
            state.fail(s, "ModuleNotFound", "No form for module " + moduleId + " version " + version);
            return;
        }
        JsonObject transfer = Json.obj(data, "Transfer");
        JsonArray values = Json.arr(data, "FieldValues");
        if (transfer == null) {
            if (!state.failIfInvalid(s, state.missingRequired(form, values, null))) {
                state.complete(s);
            }
            return;
        }
        ServerState.User u = s.user;
        String action = Json.str(transfer, "Action");
        long headerId = Json.lng(data, "FormHeaderId", -1);
        ServerState.TransferRec rec = state.transfers.get(headerId);
        if (rec == null && Json.bool(transfer, "NewForm")) {
            JsonObject tf = new JsonObject();
            tf.addProperty("FormHeaderId", headerId);
            tf.addProperty("CompanyModuleId", moduleId);
            tf.addProperty("Version", version);
            String created = Json.str(data, "Created");
            tf.addProperty("Created", created != null ? created : Json.iso(Instant.now()));
            tf.add("Submissions", new JsonArray());
            rec = new ServerState.TransferRec(tf, u.id);
        } else if (rec == null || !rec.active || rec.holderId != u.id) {
            state.fail(s, "InvalidStatusSubmissionTimeTag",
                    "InvalidStatusSubmissionTimeTag: form " + headerId + " is not with this user");
            return;
        }
        JsonArray submissions = rec.form.getAsJsonArray("Submissions");
        if ("Cancel".equals(action)) {
            rec.active = false;
            state.transfers.put(headerId, rec);
            state.complete(s);
            return;
        }
        if ("Decline".equals(action)) {
            // The last standing submission is declined: it goes back to its submitter, who fills its pages again
            JsonObject declined = null;
            for (JsonElement e : submissions) {
                if (!Json.bool(e.getAsJsonObject(), "Declined")) {
                    declined = e.getAsJsonObject();
                }
            }
            if (declined == null) {
                state.fail(s, "NothingToDecline", "The form has no submission to send back to");
                return;
            }
            ServerState.User back = state.users.get(Json.lng(Json.obj(declined, "SubmittedByUser"), "Id", -1));
            JsonObject by = new JsonObject();
            by.addProperty("Id", u.id);
            by.addProperty("Name", u.name);
            declined.addProperty("Declined", true);
            declined.add("DeclinedByUser", by);
            declined.addProperty("DeclineNotes", Json.str(transfer, "Notes") == null ? "" : Json.str(transfer, "Notes"));
            rec.holderId = back.id;
            state.transfers.put(headerId, rec);
            state.push(back.id, "FormRouting", deviceSN, null, null, null);
            state.complete(s);
            return;
        }
        List<Integer> pages = segmentPages(form, submissions);
        if (state.failIfInvalid(s, state.missingRequired(form, values, new HashSet<>(pages)))) {
            return;
        }
        ServerState.User to = null;
        if ("Transfer".equals(action)) {
            to = state.users.get(Json.lng(transfer, "ToUserId", -1));
            if (to == null) {
                state.fail(s, "InvalidTransferUser", "No user " + Json.lng(transfer, "ToUserId", -1) + " to transfer to");
                return;
            }
        }
        submissions.add(submission(data, u, false, "", pages, values));
        if (to != null) {
            rec.holderId = to.id;
            state.push(to.id, "FormRouting", deviceSN, null, null, null);
        } else {
            rec.active = false;
        }
        state.transfers.put(headerId, rec);
        state.complete(s);
    }

    private static JsonObject submission(JsonObject data, ServerState.User u, boolean declined, String notes,
                                         List<Integer> pages, JsonArray values) {
        JsonObject user = new JsonObject();
        user.addProperty("Id", u.id);
        user.addProperty("Name", u.name);
        JsonObject nobody = new JsonObject();
        nobody.addProperty("Id", -1);
        nobody.addProperty("Name", "");
        JsonObject o = new JsonObject();
        o.addProperty("FormStatusId", Json.lng(data, "FormStatusId", -1));
        o.add("SubmittedByUser", user);
        String submitted = Json.str(data, "Submitted");
        o.addProperty("Submitted", submitted != null ? submitted : Json.iso(Instant.now()));
        o.addProperty("Declined", declined);
        o.add("DeclinedByUser", declined ? user.deepCopy() : nobody);
        o.addProperty("DeclineNotes", notes == null ? "" : notes);
        JsonArray pageArray = new JsonArray();
        pages.forEach(pageArray::add);
        o.add("Pages", pageArray);
        o.add("FieldsValues", values.deepCopy());
        return o;
    }

    /**
     * The pages of the current holder: from the page after the last page of the standing (not
     * declined) submissions up to the next page with transfer rules, or to the end.
     */
    static List<Integer> segmentPages(JsonObject form, JsonArray submissions) {
        Set<Integer> standing = new LinkedHashSet<>();
        for (JsonElement e : submissions) {
            JsonObject sub = e.getAsJsonObject();
            if (!Json.bool(sub, "Declined")) {
                for (JsonElement p : Json.arr(sub, "Pages")) {
                    standing.add(p.getAsInt());
                }
            }
        }
        JsonArray pages = Json.arr(form, "Pages");
        int last = -1;
        for (int i = 0; i < pages.size(); i++) {
            if (standing.contains((int) Json.lng(pages.get(i).getAsJsonObject(), "Index", -1))) {
                last = i;
            }
        }
        int start = last + 1;
        int end = pages.size();
        for (int i = start + 1; i < pages.size(); i++) {
            if (Json.obj(pages.get(i).getAsJsonObject(), "TransferRules") != null) {
                end = i;
                break;
            }
        }
        List<Integer> result = new ArrayList<>();
        for (int i = start; i < end; i++) {
            result.add((int) Json.lng(pages.get(i).getAsJsonObject(), "Index", -1));
        }
        return result;
    }

    static JsonObject findStatus(JsonObject timekeeping, long submittedStatusId) {
        if (timekeeping == null) {
            return null;
        }
        for (JsonElement e : Json.arr(timekeeping, "Statuses")) {
            if (Json.lng(e.getAsJsonObject(), "SubmittedStatusId", -1) == submittedStatusId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Applies a timekeeping start or end event to the user's state: a root start opens a
     * session, a break start adds a status, an end closes its status (a root end closes the
     * session). The submission ends Completed, or Failed with the reason.
     */
    static void applyTimekeeping(ServerState state, ServerState.Submission s, ServerState.User u, JsonObject e, boolean start) {
        long moduleId = Json.lng(e, "CompanyModuleId", -1);
        JsonObject definition = state.timekeepingDefinition(moduleId);
        if (definition == null) {
            state.fail(s, "TimekeepingModuleNotFound", "No timekeeping module " + moduleId);
            return;
        }
        long statusId = Json.lng(e, "StatusId", -1);
        JsonObject root = Json.obj(definition, "Root");
        JsonObject statusDef = Json.lng(root, "StatusId", -1) == statusId ? root : null;
        for (JsonElement b : Json.arr(definition, "Breaks")) {
            if (Json.lng(b.getAsJsonObject(), "StatusId", -1) == statusId) {
                statusDef = b.getAsJsonObject();
            }
        }
        if (statusDef == null) {
            state.fail(s, "UnknownStatus", "Unknown timekeeping status " + statusId);
            return;
        }
        JsonArray values = Json.arr(e, "FieldValues");
        if (state.failIfInvalid(s, state.missingRequired(Json.obj(statusDef, start ? "StartForm" : "EndForm"), values, null))) {
            return;
        }
        long subId = Json.lng(e, "SubmittedStatusId", -1);
        long rootId = Json.lng(e, "RootSubmittedStatusId", subId);
        String time = Json.str(e, "Time");
        JsonObject current = u.timekeeping;
        if (start && statusDef == root) {
            JsonObject status = new JsonObject();
            status.addProperty("SubmittedStatusId", subId);
            status.addProperty("StatusId", statusId);
            status.addProperty("Start", time);
            status.add("StartFieldValues", values.deepCopy());
            JsonArray statuses = new JsonArray();
            statuses.add(status);
            JsonObject session = new JsonObject();
            session.addProperty("CompanyModuleId", moduleId);
            session.addProperty("ModuleVersion", Json.str(e, "ModuleVersion"));
            session.addProperty("RootSubmittedStatusId", rootId);
            session.add("Statuses", statuses);
            u.timekeeping = session;
            state.complete(s);
            return;
        }
        if (current == null || Json.lng(current, "RootSubmittedStatusId", -1) != rootId) {
            state.fail(s, "InvalidStatusSubmissionTimeTag",
                    "InvalidStatusSubmissionTimeTag: no open timekeeping session " + rootId);
            return;
        }
        if (start) {
            if (findStatus(current, subId) == null) {
                JsonObject status = new JsonObject();
                status.addProperty("SubmittedStatusId", subId);
                status.addProperty("StatusId", statusId);
                status.addProperty("Start", time);
                status.add("StartFieldValues", values.deepCopy());
                current.getAsJsonArray("Statuses").add(status);
            }
            state.complete(s);
            return;
        }
        JsonObject status = findStatus(current, subId);
        if (status == null) {
            state.fail(s, "InvalidStatusSubmissionTimeTag",
                    "InvalidStatusSubmissionTimeTag: no open status " + subId);
            return;
        }
        status.addProperty("End", time);
        status.add("EndFieldValues", values.deepCopy());
        if (statusDef == root) {
            // Clocking out ends the breaks still open.
            for (JsonElement open : Json.arr(current, "Statuses")) {
                if (!open.getAsJsonObject().has("End")) {
                    open.getAsJsonObject().addProperty("End", time);
                }
            }
            u.timekeeping = null;
        }
        state.complete(s);
    }

    /** An order job status change: checks the assignee and the allowed next statuses. */
    private static void applyOrderStatus(ServerState state, ServerState.Submission s, JsonObject data, String deviceSN) {
        ServerState.OrderJobRec rec = orderJobFor(state, s, data);
        if (rec == null) {
            return;
        }
        JsonObject definition = Json.obj(state.orderDefinitions.get(rec.definitionId()), "Definition");
        long index = Json.lng(data, "Status", -1);
        JsonObject target = orderStatus(definition, index);
        JsonObject current = orderStatus(definition, Json.lng(rec.job, "Status", -1));
        if (target == null) {
            state.fail(s, "UnknownStatus", "Unknown order status " + index);
            return;
        }
        if (current != null && current != target && current.has("NextStatuses")
                && !Json.longs(Json.arr(current, "NextStatuses")).contains(index)) {
            state.fail(s, "InvalidStatusTransition", "Status " + index + " cannot follow " + Json.lng(rec.job, "Status", -1));
            return;
        }
        String type = Json.str(target, "StatusType");
        boolean isFinal = "Complete".equals(type) || "Cancelled".equals(type);
        rec.job.addProperty("Status", index);
        rec.job.addProperty("StatusLabel", Json.str(target, "Label"));
        rec.job.addProperty("OrderJobStatusId", Json.lng(data, "OrderJobStatusId", 0));
        rec.job.addProperty("StatusIsFinal", isFinal);
        rec.job.addProperty("ModifiedDate", Json.iso(Instant.now()));
        rec.job.addProperty("ModifiedByUserId", String.valueOf(s.user.id));
        rec.updates.add(data.deepCopy());
        rec.closed = isFinal;
        state.complete(s);
        state.push(rec.assignedUserId, "Order", deviceSN, null, null, null);
    }

    /** The form of an order status: checked against the status form, kept with the job. */
    private static void applyOrderForm(ServerState state, ServerState.Submission s, JsonObject data) {
        ServerState.OrderJobRec rec = orderJobFor(state, s, data);
        if (rec == null) {
            return;
        }
        JsonObject definition = Json.obj(state.orderDefinitions.get(rec.definitionId()), "Definition");
        JsonObject status = orderStatus(definition, Json.lng(data, "StatusIndex", -1));
        JsonObject form = Json.obj(status, "Form");
        if (form == null) {
            state.fail(s, "NoStatusForm", "Order status " + Json.lng(data, "StatusIndex", -1) + " has no form");
            return;
        }
        JsonArray values = Json.arr(Json.obj(data, "StatusFormData"), "FieldValues");
        if (state.failIfInvalid(s, state.missingRequired(form, values, null))) {
            return;
        }
        rec.job.add("StatusFieldValues", values.deepCopy());
        rec.updates.add(data.deepCopy());
        state.complete(s);
    }

    private static ServerState.OrderJobRec orderJobFor(ServerState state, ServerState.Submission s, JsonObject data) {
        ServerState.OrderJobRec rec = state.orderJobs.get(Json.lng(data, "OrderJobId", -1));
        if (rec == null) {
            state.fail(s, "OrderNotFound", "Order job " + Json.lng(data, "OrderJobId", -1) + " not found");
        } else if (rec.assignedUserId != s.user.id) {
            state.fail(s, "OrderAssignedToAnotherUser", "OrderAssignedToAnotherUser");
        } else {
            return rec;
        }
        return null;
    }

    private static JsonObject orderStatus(JsonObject definition, long index) {
        for (JsonElement e : Json.arr(definition, "StatusDefinitions")) {
            if (Json.lng(e.getAsJsonObject(), "Index", -1) == index) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
