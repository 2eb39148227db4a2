package com.feelmatic.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.squareup.moshi.Moshi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StubServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private String did;

    @Before
    public void start() throws IOException {
        server = new StubServer("127.0.0.1", 0, folder.getRoot());
        did = (String) form("/auth/device/register", null, "platform", "2", "aid", "7").get("result");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signUpCodeAuthorizeLoginAndRefresh() throws IOException {
        assertEquals(2510.0, form("/auth/user/signup", null, "email", "ann@example.com", "did", "nope").get("error"));
        assertEquals(true, form("/auth/user/signup", null, "email", "ann@example.com", "password", "secret1",
                "firstName", "Ann", "lastName", "Lee", "aid", "7", "did", did, "nid", "0").get("success"));
        String code = server.state.account("ann@example.com").code;
        assertEquals(2504.0, form("/auth/user/authorize", null, "email", "ann@example.com", "code", "000000",
                "aid", "7", "did", did).get("error"));

        Map<String, Object> authorized = form("/auth/user/authorize", null, "email", "ann@example.com", "code", code,
                "aid", "7", "did", did);
        assertEquals(1.0, authorized.get("registered"));
        assertEquals("Ann", authorized.get("first_name"));
        assertEquals(server.state.account("ann@example.com").uid, authorized.get("result"));
        assertNull(server.state.account("ann@example.com").code);

        Map<String, Object> login = form("/auth/user/login", null, "email", "ann@example.com", "password", "secret1",
                "aid", "7", "did", did);
        assertEquals(0.0, login.get("registered"));
        assertEquals(3600.0, login.get("expires_in"));
        String access = (String) login.get("access_token");
        assertEquals(200, get("/read/user/plan?action=2", access).getResponseCode());

        String refresh = (String) login.get("refresh_token");
        Map<String, Object> refreshed = form("/auth/refresh", null, "refresh_token", refresh,
                "grant_type", "refresh_token");
        assertNotEquals(access, refreshed.get("access_token"));
        assertEquals(401, get("/read/user/plan?action=2", access).getResponseCode());
        assertEquals(200, get("/read/user/plan?action=2", (String) refreshed.get("access_token")).getResponseCode());
        assertEquals(2506.0, form("/auth/refresh", null, "refresh_token", refresh, "grant_type", "refresh_token")
                .get("error"));

        server.state.tokenSeconds = 0;
        String expired = (String) form("/auth/user/login", null, "email", "ann@example.com", "password", "secret1",
                "aid", "7", "did", did).get("access_token");
        assertEquals(401, get("/read/user/plan?action=2", expired).getResponseCode());
    }

    @Test
    public void loginErrorsAndPasswordReset() throws IOException {
        form("/auth/user/signup", null, "email", "bob@example.com", "password", "secret1", "did", did);
        String first = server.state.account("bob@example.com").code;
        Map<String, Object> unconfirmed = form("/auth/user/login", null, "email", "bob@example.com",
                "password", "secret1", "did", did);
        assertEquals(2505.0, unconfirmed.get("error"));
        assertNotEquals(first, server.state.account("bob@example.com").code);
        String code = server.state.account("bob@example.com").code;
        form("/auth/user/authorize", null, "email", "bob@example.com", "code", code, "did", did);

        Map<String, Object> wrong = form("/auth/user/login", null, "email", "bob@example.com", "password", "guess",
                "did", did);
        assertEquals(false, wrong.get("success"));
        assertEquals(2502.0, wrong.get("error"));
        assertNull(wrong.get("access_token"));
        assertEquals(2501.0, form("/auth/user/login", null, "email", "eve@example.com", "password", "x", "did", did)
                .get("error"));
        assertEquals(2503.0, form("/auth/user/signup", null, "email", "bob@example.com", "password", "y", "did", did)
                .get("error"));

        form("/auth/password/reset", null, "email", "bob@example.com", "did", did);
        String reset = server.state.account("bob@example.com").resetCode;
        assertEquals(2504.0, form("/auth/password/update", null, "email", "bob@example.com", "password", "newpass",
                "token", "1", "did", did).get("error"));
        assertEquals(true, form("/auth/password/update", null, "email", "bob@example.com", "password", "newpass",
                "token", reset, "did", did).get("success"));
        assertEquals(2502.0, form("/auth/user/login", null, "email", "bob@example.com", "password", "secret1",
                "did", did).get("error"));
        assertNotNull(form("/auth/user/login", null, "email", "bob@example.com", "password", "newpass", "did", did)
                .get("access_token"));
    }

    @Test
    public void organisationCodePersonalisesDeviceAtTheOrganisationAddress() throws IOException {
        assertEquals(2520.0, form("/auth/device/personalize", null, "code", "WRONG", "did", did, "aid", "7")
                .get("error"));
        Map<?, ?> personalization = (Map<?, ?>) form("/auth/device/personalize", null, "code", "FEELMATIC", "did", did,
                "aid", "7").get("item");
        // as the app builds it: personalization.url + "/auth/device/register"
        String url = personalization.get("url") + "/auth/device/";
        String path = url.substring(url.indexOf('/', 7));
        String teamDid = (String) form(path + "register", null, "platform", "2").get("result");
        Map<?, ?> configuration = (Map<?, ?>) form(path + "configure", null, "nid", "1", "did", teamDid, "aid", "7")
                .get("item");
        assertEquals(teamDid, configuration.get("did"));
        assertEquals(personalization.get("name"), ((Map<?, ?>) configuration.get("destination")).get("name"));
    }

    @Test
    public void webSignInRegistersThenExchangesCode() throws IOException {
        Map<String, Object> initiate = form("/auth/user/initiate", null, "provider", "twitter", "aid", "7", "did", did,
                "path", "android");
        String page = (String) initiate.get("result");
        assertEquals(200, open("GET", page.substring(page.indexOf("/auth")), null).getResponseCode());

        String callback = signIn(page, "cy@example.com");
        assertEquals(true, callback.contains("error=2519"));
        String token = callback.replaceAll(".*[?&]token=([^&]+).*", "$1");
        Map<String, Object> registered = form("/auth/user/register", null, "token", token, "password", "secret1",
                "firstName", "Cy", "lastName", "Ode", "did", did);
        assertEquals(1.0, registered.get("registered"));

        callback = signIn(page, "cy@example.com");
        String code = callback.replaceAll(".*[?&]result=([^&]+).*", "$1");
        assertEquals(true, callback.contains("success=true"));
        assertEquals("cy@example.com", form("/auth/user/exchange", null, "code", code, "did", did).get("email"));
        assertEquals(2504.0, form("/auth/user/exchange", null, "code", code, "did", did).get("error"));
    }

    @Test
    public void uploadInThreeChunksThenStatus() throws IOException {
        form("/auth/user/signup", null, "email", "dee@example.com", "password", "secret1", "did", did);
        String access = (String) form("/auth/user/authorize", null, "email", "dee@example.com",
                "code", server.state.account("dee@example.com").code, "did", did).get("access_token");
        byte[] video = new byte[2500];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }

        HttpURLConnection prepare = open("POST", "/upload/", access);
        prepare.setRequestProperty("X-Content-Length", String.valueOf(video.length));
        Map<String, Object> prepared = send(prepare, "application/x-www-form-urlencoded",
                "mode=0&title=Beach&time=5&privacy=0".getBytes(StandardCharsets.UTF_8));
        String uri = (String) prepared.get("uri");
        assertNotNull(prepared.get("token"));

        HttpURLConnection status = chunk(uri, access, "bytes */*", new byte[0]);
        assertEquals(308, status.getResponseCode());
        assertEquals("bytes=0-0", status.getHeaderField("Range"));
        int[][] ranges = {{0, 999, 308}, {1000, 1999, 308}, {2000, 2499, 201}};
        HttpURLConnection last = null;
        for (int[] range : ranges) {
            byte[] part = Arrays.copyOfRange(video, range[0], range[1] + 1);
            last = chunk(uri, access, "bytes " + range[0] + "-" + range[1] + "/2500", part);
            assertEquals(range[2], last.getResponseCode());
            if (range[2] == 308) {
                assertEquals("bytes=0-" + range[1], last.getHeaderField("Range"));
            }
        }
        String path = (String) json(last).get("uri");

        status = chunk(uri, access, "bytes */*", new byte[0]);
        assertEquals(201, status.getResponseCode());
        assertEquals(path, json(status).get("uri"));
        HttpURLConnection file = open("GET", "/" + path, null);
        assertEquals(200, file.getResponseCode());
        try (InputStream in = file.getInputStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
        List<?> videos = (List<?>) json(get("/read/video/user?privacy=0", access)).get("items");
        assertEquals(path, ((Map<?, ?>) videos.get(0)).get("path"));
    }

    private String signIn(String page, String email) throws IOException {
        HttpURLConnection submit = open("GET", page.substring(page.indexOf("/auth")) + "&email="
                + URLEncoder.encode(email, "UTF-8") + "&firstName=Cy&lastName=Ode", null);
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        return submit.getHeaderField("Location");
    }

    private HttpURLConnection chunk(String uri, String access, String range, byte[] data) throws IOException {
        HttpURLConnection c = open("POST", uri, access);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("X-Content-Length", String.valueOf(data.length));
        c.setRequestProperty("X-Content-Range", range);
        c.setRequestProperty("Content-Type", "video/*");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        return c;
    }

    private HttpURLConnection get(String path, String access) throws IOException {
        return open("GET", path, access);
    }

    private HttpURLConnection open(String method, String path, String access) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        if (access != null) {
            c.setRequestProperty("Authorization", "Bearer " + access);
        }
        return c;
    }

    private Map<String, Object> form(String path, String access, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return send(open("POST", path, access), "application/x-www-form-urlencoded",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> send(HttpURLConnection c, String type, byte[] body) throws IOException {
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return json(c);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return (Map<String, Object>) new Moshi.Builder().build().adapter(Object.class)
                    .fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
