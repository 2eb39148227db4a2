/*
 * Stands in for the app server's /auth endpoints (ApiServices.AuthService, DeviceRegistrar, Personalizer): devices,
 * sign-up with activation codes, login, tokens and their refresh, password reset, organisation personalisation, and
 * the web sign-in page of a provider (no provider host is reached: the page itself asks who signs in).
 * A Google or Facebook sign-in (associate) finds the account linked to the provider's user id (linked when an account
 * registers through it, or found by e-mail); a new user's e-mail is the one the provider's token carries (a Google ID
 * token is a JWT whose payload holds "email"). No provider host checks the token: one that carries no e-mail
 * (Facebook's) takes the provider's user id for the e-mail.
 * Error codes: 2501 unknown account, 2502 wrong password, 2503 account exists, 2504 wrong or used code,
 * 2505 account not activated (a new code is issued), 2506 bad refresh token, 2510 unknown device,
 * 2519 no account yet (result = registration token for /auth/user/register), 2520 wrong organisation code.
 */
package com.feelmatic.stubserver;

import static com.feelmatic.stubserver.StubServer.error;
import static com.feelmatic.stubserver.StubServer.item;
import static com.feelmatic.stubserver.StubServer.map;
import static com.feelmatic.stubserver.StubServer.ok;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Auth {

    private final State state;

    Auth(State state) {
        this.state = state;
    }

    void handle(StubServer.Request request) throws IOException {
        String path = request.path;
        if (path.equals("/auth/user/signin")) {
            signInPage(request);
            return;
        }
        if (path.equals("/auth/user/callback")) {
            request.html(200, "<p>Signed in.</p>");
            return;
        }
        if (!request.method.equals("POST")) {
            return;
        }
        if (path.equals("/auth/device/register")) {
            String did = "d" + state.nextId() + state.newToken().substring(0, 8);
            Map<String, String> device = new HashMap<>();
            request.fields.forEach((name, values) -> device.put(name, values.get(0)));
            state.devices.put(did, device);
            request.reply(200, ok(did));
            return;
        }
        if (path.equals("/auth/refresh")) {
            State.Token token = "refresh_token".equals(request.field("grant_type"))
                    ? state.refresh(request.field("refresh_token")) : null;
            request.reply(200, token == null ? error(2506, "invalid refresh token")
                    : signedIn(state.byUid(token.uid), token, false));
            return;
        }
        if (!state.devices.containsKey(request.field("did"))) {
            request.reply(200, error(2510, "unknown device"));
            return;
        }
        Map<String, Object> answer = answer(request, path, state.account(request.field("email")));
        if (answer != null) {
            request.reply(200, answer);
        }
    }

    private Map<String, Object> answer(StubServer.Request request, String path, State.Account account)
            throws IOException {
        switch (path) {
            case "/auth/device/personalize":
                if (!state.organisationCode.equals(request.field("code"))) {
                    return error(2520, "wrong organisation code");
                }
                return item(personalization(request));
            case "/auth/device/configure":
                if (request.number("nid") != state.organisationId) {
                    return error(2520, "unknown organisation");
                }
                state.devices.get(request.field("did")).put("nid", request.field("nid"));
                return item(configuration(request));
            case "/auth/user/initiate":
                // not a result: the address of the sign-in page to open (the app's ApiCallback.onRedirect)
                return error(302, request.base() + "auth/user/signin?provider="
                        + URLEncoder.encode(String.valueOf(request.field("provider")), StandardCharsets.UTF_8));
            case "/auth/user/exchange": {
                String[] who = state.signIns.remove(request.field("code"));
                if (who == null) {
                    return error(2504, "invalid code");
                }
                return knownOrRegistration(state.account(who[0]), who[0], who[1], who[2], null);
            }
            case "/auth/user/associate": {
                // "token" is the provider's user id, "identifier" the provider's token
                if (request.field("token") == null) {
                    return error(2501, "unknown account");
                }
                String link = request.field("provider") + ":" + request.field("token");
                String email = state.links.get(link);
                if (email == null) {
                    email = tokenEmail(request.field("identifier"));
                }
                if (email == null) {
                    email = request.field("token");
                }
                State.Account known = state.account(email);
                if (known != null) {
                    state.links.put(link, known.email);
                }
                return knownOrRegistration(known, email, null, null, link);
            }
            case "/auth/user/register": {
                String[] who = state.registrations.remove(request.field("token"));
                if (who == null) {
                    return error(2504, "invalid registration token");
                }
                if (state.account(who[0]) != null) {
                    return error(2503, "account exists");
                }
                State.Account created = state.newAccount(who[0]);
                created.password = request.field("password");
                created.firstName = request.field("firstName");
                created.lastName = request.field("lastName");
                created.confirmed = true;
                if (who[3] != null) {
                    state.links.put(who[3], created.email);
                }
                return signedIn(created, state.signIn(created), true);
            }
            case "/auth/user/signup": {
                if (account != null && account.confirmed) {
                    return error(2503, "account exists");
                }
                if (account == null) {
                    account = state.newAccount(request.field("email"));
                }
                account.password = request.field("password");
                account.firstName = request.field("firstName");
                account.lastName = request.field("lastName");
                account.code = state.newCode("activation", account.email);
                return details(ok("activation code sent"), account);
            }
            case "/auth/user/activate":
                if (account == null) {
                    return error(2501, "unknown account");
                }
                account.code = state.newCode(account.confirmed ? "login" : "activation", account.email);
                return details(ok("code sent"), account);
            case "/auth/user/authorize": {
                if (account == null) {
                    return error(2501, "unknown account");
                }
                if (account.code == null || !account.code.equals(request.field("code"))) {
                    return error(2504, "wrong code");
                }
                account.code = null;
                boolean registered = !account.confirmed;
                account.confirmed = true;
                return signedIn(account, state.signIn(account), registered);
            }
            case "/auth/user/login":
                if (account == null) {
                    return error(2501, "unknown account");
                }
                if (request.field("password") == null || !request.field("password").equals(account.password)) {
                    return error(2502, "wrong password");
                }
                if (!account.confirmed) {
                    account.code = state.newCode("activation", account.email);
                    return details(error(2505, "account not activated"), account);
                }
                return signedIn(account, state.signIn(account), false);
            case "/auth/password/reset":
                if (account == null) {
                    return error(2501, "unknown account");
                }
                account.resetCode = state.newCode("password reset", account.email);
                return ok("reset code sent");
            case "/auth/password/update":
                if (account == null) {
                    return error(2501, "unknown account");
                }
                if (account.resetCode == null || !account.resetCode.equals(request.field("token"))) {
                    return error(2504, "wrong code");
                }
                account.resetCode = null;
                account.password = request.field("password");
                state.signOut(account);
                return ok("password updated");
            default:
                return null;
        }
    }

    private Map<String, Object> knownOrRegistration(State.Account account, String email, String first, String last,
            String link) {
        if (account != null) {
            account.confirmed = true;
            return signedIn(account, state.signIn(account), false);
        }
        Map<String, Object> answer = error(2519, state.registration(email, first, last, link));
        answer.putAll(map("email", email, "first_name", first, "last_name", last));
        return answer;
    }

    private Map<String, Object> details(Map<String, Object> answer, State.Account account) {
        answer.putAll(map("email", account.email, "first_name", account.firstName, "last_name", account.lastName));
        return answer;
    }

    private Map<String, Object> signedIn(State.Account account, State.Token token, boolean registered) {
        Map<String, Object> answer = details(ok(account.uid), account);
        answer.putAll(map("access_token", token.access, "refresh_token", token.refresh,
                "expires_in", state.tokenSeconds, "registered", registered ? 1 : 0));
        return answer;
    }

    private Map<String, Object> personalization(StubServer.Request request) {
        return map("id", state.organisationId, "name", state.organisationName,
                "url", request.base() + state.organisationPath,
                "clips", 1, "pictures", 1, "records", 1, "sassets", 1);
    }

    private Map<String, Object> configuration(StubServer.Request request) {
        List<Object> categories = new ArrayList<>();
        for (int i = 0; i < state.categories.length; i++) {
            categories.add(map("id", i + 1, "name", state.categories[i], "icon", state.categories[i].toLowerCase(),
                    "priority", i));
        }
        return map("did", request.field("did"),
                "destination", map("id", state.organisationId, "name", state.organisationName),
                "personalization", personalization(request),
                "categories", categories,
                "features", map("max_export_size", 1080));
    }

    /** The provider's page: asks who signs in, then sends the browser to the app's callback address. */
    private void signInPage(StubServer.Request request) throws IOException {
        String email = request.field("email");
        String provider = String.valueOf(request.field("provider"));
        if (email == null) {
            request.html(200, "<h3>Sign in with " + provider.replaceAll("[<>&\"]", "") + "</h3>"
                    + "<form method=\"get\" action=\"/auth/user/signin\">"
                    + "<input type=\"hidden\" name=\"provider\" value=\"" + provider.replaceAll("[<>&\"]", "") + "\">"
                    + "<p><input name=\"email\" placeholder=\"e-mail\"></p>"
                    + "<p><input name=\"firstName\" placeholder=\"first name\"></p>"
                    + "<p><input name=\"lastName\" placeholder=\"last name\"></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form>");
            return;
        }
        String[] who = {email, request.field("firstName"), request.field("lastName")};
        String query;
        if (state.account(email) != null) {
            String code = state.newToken();
            state.signIns.put(code, who);
            query = "success=true&error=0&result=" + code;
        } else {
            String token = state.registration(who[0], who[1], who[2], null);
            query = "success=false&error=2519&result=" + token + "&token=" + token + "&email=" + encode(who[0])
                    + "&firstName=" + encode(who[1]) + "&lastName=" + encode(who[2]);
        }
        request.redirect(request.base() + "auth/user/callback?" + query);
    }

    /** The e-mail in the payload of a JWT (a Google ID token), or null for a token that carries none. */
    private static String tokenEmail(String token) throws IOException {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        Object payload = StubServer.JSON.fromJson(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return payload instanceof Map ? (String) ((Map<?, ?>) payload).get("email") : null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
