/*
 * Stand-in for the app's backend: tokens, EULA, password, sign-out, current time and push
 * registration endpoints.
 */
package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

final class AccountRoutes {

    private static final String BAD_PASSWORD = "User authentication failed. Incorrect email and/or password";
    private static final String BAD_REFRESH = "Refresh token is not valid";

    private AccountRoutes() {
    }

    static void register(StubServer server, ServerState state) {
        server.route("POST", "/api/v1/token", false, call -> token(call, state));

        server.route("GET", "/api/v1/eula/isaccepted", true, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("Result", call.user.eulaVersion >= state.eulaVersion());
            call.ok(o);
        });
        server.route("GET", "/api/v1/eula", true, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("Content", Json.str(state.eula, "Content"));
            o.addProperty("EULAVersion", state.eulaVersion());
            call.ok(o);
        });
        server.route("POST", "/api/v1/eula/accept", true, call -> {
            long version = Json.lng(call.jsonObject(), "EULAVersion", -1);
            if (version != state.eulaVersion()) {
                call.error(400, "34", "Unknown EULA version " + version);
                return;
            }
            call.user.eulaVersion = (int) version;
            call.noContent();
        });

        server.route("GET", "/api/v1/account/password/status", true, call -> {
            ServerState.User u = call.user;
            Instant now = Instant.now();
            JsonObject o = new JsonObject();
            o.addProperty("changeRequired", u.temporaryPassword || !now.isBefore(u.passwordExpires));
            o.addProperty("expireTimeUtc", Json.iso(u.passwordExpires));
            o.addProperty("serverTimeUtc", Json.iso(now));
            call.ok(o);
        });
        server.route("GET", "/api/v1/account/passwordpolicy", true, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("Policy", state.passwordPolicy);
            call.ok(o);
        });
        server.route("PUT", "/api/v1/account/password", true, call -> {
            JsonObject body = call.jsonObject();
            ServerState.User u = call.user;
            String oldPassword = Json.str(body, "OldPassword");
            String newPassword = Json.str(body, "NewPassword");
            if (u.locked) {
                call.error(400, "54", "Account is locked");
            } else if (!u.password.equals(oldPassword)) {
                call.error(400, "51", "Old password is invalid");
            } else if (!meetsPolicy(newPassword, state) || newPassword.equals(oldPassword)) {
                call.error(400, "52", "New password does not meet the policy: " + state.passwordPolicy);
            } else {
                u.password = newPassword;
                u.temporaryPassword = false;
                u.passwordExpires = Instant.now().plus(state.passwordLifetimeDays, ChronoUnit.DAYS);
                call.noContent();
            }
        });
        server.route("POST", "/api/v1/account/resetpassword", false, call -> {
            ServerState.User u = state.findUser(call.param("username"));
            if (u == null) {
                call.error(400, "40", "User is not registered");
            } else if (u.inactive) {
                call.error(400, "18", "User is inactive");
            } else {
                // The new temporary password would go out by e-mail; tests read it from the state.
                u.lastResetPassword = "Tmp" + (100000 + Math.floorMod(state.token().hashCode(), 900000));
                u.password = u.lastResetPassword;
                u.temporaryPassword = true;
                u.locked = false;
                u.passwordExpires = Instant.now().plus(state.passwordLifetimeDays, ChronoUnit.DAYS);
                call.ok(new JsonObject());
            }
        });
        server.route("POST", "/api/v1/account/signout", true, call -> {
            JsonObject body = call.jsonObject();
            body.addProperty("UserName", call.user.userName);
            state.signouts.add(body);
            ServerState.Session session = state.sessionOf(call.header("Authorization"));
            if (session != null) {
                session.signedOut = true;
            }
            call.noContent();
        });

        server.route("GET", "/api/v1/currenttime", false, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("utcDateAndTime", Json.iso(Instant.now().plus(state.clockSkew)));
            call.ok(o);
        });

        server.route("POST", "/api/v1/push/createid", true, call -> {
            ServerState.PushReg reg = new ServerState.PushReg(state.nextPushRegId(), call.user.id);
            state.pushRegs.put(reg.regId, reg);
            call.text(200, reg.regId);
        });
        server.route("PUT", "/api/v1/push/([^/]+)", true, call -> {
            ServerState.PushReg reg = state.pushRegs.get(call.group(1));
            if (reg == null || reg.deleted || reg.userId != call.user.id) {
                call.error(410, "27", "Push registration id expired");
                return;
            }
            JsonObject body = call.jsonObject();
            reg.pnsHandle = Json.str(body, "PnsHandle");
            reg.template = Json.str(body, "Template");
            call.noContent();
        });
        server.route("DELETE", "/api/v1/push/([^/]+)", true, call -> {
            ServerState.PushReg reg = state.pushRegs.get(call.group(1));
            if (reg == null || reg.userId != call.user.id) {
                call.error(400, "26", "Unknown push registration id");
                return;
            }
            reg.deleted = true;
            call.text(200, reg.regId);
        });
    }

    private static boolean meetsPolicy(String password, ServerState state) {
        return password != null && password.length() >= state.passwordMinLength
                && password.chars().anyMatch(Character::isLetter) && password.chars().anyMatch(Character::isDigit);
    }

    /** POST /api/v1/token: password and refresh grants, errors as AuthenticationError JSON. */
    private static void token(StubServer.Call call, ServerState state) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : call.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(StubServer.Call.decode(pair.substring(0, eq)), StubServer.Call.decode(pair.substring(eq + 1)));
            }
        }
        String grant = form.get("grant_type");
        boolean elevated = "Elevated".equals(Json.str(state.company, "HandsetSecurityLevel"));
        if (elevated && "true".equalsIgnoreCase(call.header("X-Passcode-Disabled"))) {
            authError(call, "passcode_disabled", "Current security level doesn't allow to log in if passcode disabled", null);
            return;
        }
        if (elevated && "true".equalsIgnoreCase(call.header("X-Jailbroken"))) {
            authError(call, "device_jailbroken", "Current security level doesn't allow to log in if device is jailbroken", null);
            return;
        }
        ServerState.Session session;
        if ("password".equals(grant)) {
            ServerState.User u = state.findUser(form.get("username"));
            if (u == null || !u.password.equals(form.get("password"))) {
                authError(call, "invalid_grant", BAD_PASSWORD, null);
                return;
            }
            if (u.inactive) {
                authError(call, "invalid_grant_inactive", "User is inactive", null);
                return;
            }
            if (u.locked) {
                authError(call, "invalid_grant_locked", "User is locked", null);
                return;
            }
            if (!Instant.now().isBefore(u.passwordExpires)) {
                JsonObject error = authJson("invalid_grant_password_expired_reset_required", "Password is expired. Reset is required.", null);
                error.addProperty("email_address", u.email);
                error.addProperty("password_lifetime_days", String.valueOf(state.passwordLifetimeDays));
                call.json(400, error);
                return;
            }
            session = state.newSession(u, call.header("X-Device-SN"));
        } else if ("refresh_token".equals(grant)) {
            long sessionId;
            try {
                sessionId = Long.parseLong(form.getOrDefault("sessionId", "-1"));
            } catch (NumberFormatException e) {
                sessionId = -1;
            }
            session = state.sessionsById.get(sessionId);
            if (session == null || session.signedOut || !session.refreshToken.equals(form.get("refresh_token"))) {
                authError(call, "invalid_grant", BAD_REFRESH, null);
                return;
            }
            if (!Instant.now().isBefore(session.user.passwordExpires)) {
                authError(call, "invalid_grant", BAD_REFRESH, "password_expired");
                return;
            }
            if (session.user.locked) {
                authError(call, "invalid_grant_locked", "User is locked", null);
                return;
            }
        } else {
            authError(call, "invalid_request", "Credentials data wrong", null);
            return;
        }
        String access = state.issueAccessToken(session);
        Instant now = Instant.now();
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", state.accessTokenSeconds);
        o.addProperty("refresh_token", session.refreshToken);
        o.addProperty("sessionId", session.id);
        o.addProperty("has_temporary_password", session.user.temporaryPassword);
        o.addProperty(".issued", Json.httpDate(now));
        o.addProperty(".expires", Json.httpDate(now.plusSeconds(state.accessTokenSeconds)));
        call.ok(o);
    }

    private static JsonObject authJson(String error, String description, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        if (reason != null) {
            o.addProperty("error_reason", reason);
        }
        return o;
    }

    private static void authError(StubServer.Call call, String error, String description, String reason) throws IOException {
        call.json(400, authJson(error, description, reason));
    }
}
