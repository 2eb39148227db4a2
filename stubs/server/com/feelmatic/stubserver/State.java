/*
 * Stands in for the app server's store: devices, accounts with their codes, tokens, the organisation it personalises
 * for, events (Feelms), engagements, relations, videos and notices, kept in memory; stored files live in the folder.
 */
package com.feelmatic.stubserver;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

    public static class Account {
        public String uid;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public boolean confirmed;
        /** The last activation or login code issued (cleared once used). */
        public String code;
        /** The last password reset code issued (cleared once used). */
        public String resetCode;
        /** Whether the account's plan is a subscription (the app then syncs it daily). */
        public boolean subscriber;
        /** The last location the app reported: longitude, latitude, accuracy, time. */
        public double[] location;
        String description;
        String picture;
        Long birthday;
        Integer gender;
        List<Integer> interests = new ArrayList<>();
    }

    static class Token {
        String uid;
        String access;
        String refresh;
        long expires;
    }

    static class Feelm {
        long id;
        String owner;
        String title;
        String description;
        Integer category;
        Long team;
        long open;
        long close;
        Integer contributed;
        long modified;
        List<Participant> participants = new ArrayList<>();
        List<Clip> clips = new ArrayList<>();
        Set<String> archivedBy = new HashSet<>();
    }

    static class Participant {
        long id;
        String uid;
        int status;
        long time;
    }

    static class Clip {
        String cid;
        String owner;
        String url;
        long size;
        long time;
    }

    static class Engage {
        long id;
        String uid;
        int status;
        long time;
    }

    static class Video {
        String uid;
        String owner;
        String title;
        String text;
        String tags;
        String path;
        int category;
        int privacy;
        Long team;
        long time;
        long plays;
        Set<String> bans = new HashSet<>();
    }

    static class Notice {
        String id;
        String to;
        String from;
        int type;
        String text;
        long time;
        Long feelmId;
        Long engageId;
    }

    public final File folder;
    /** Lifetime of an access token. */
    public long tokenSeconds = 3600;
    /** The code that personalises a device for the organisation. */
    public String organisationCode = "FEELMATIC";
    final long organisationId = 1;
    final String organisationName = "Feelmatic team";
    /**
     * The organisation's address is base + this path: the app calls {@code url + "/auth/device/register"}, and the JDK
     * server refuses a request path that starts with "//", which a bare base URL ending in "/" would give.
     */
    final String organisationPath = "team/";
    final String[] categories = {"Sport", "Music", "Travel", "Family", "Work"};

    final Map<String, Map<String, String>> devices = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    /** One-time web sign-in codes: {email, first name, last name}; registration tokens: the same and the link. */
    final Map<String, String[]> signIns = new HashMap<>();
    final Map<String, String[]> registrations = new HashMap<>();
    /** "provider:provider's user id" to the e-mail of the account it signs in to. */
    final Map<String, String> links = new HashMap<>();

    final Map<Long, Feelm> feelms = new LinkedHashMap<>();
    final Map<Long, Engage> engages = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    /** "a|b" (a < b) for friends; "from>to" for friendship requests and for following. */
    final Set<String> friends = new HashSet<>();
    final Set<String> requests = new HashSet<>();
    final Set<String> follows = new HashSet<>();

    private final SecureRandom random = new SecureRandom();
    private long ids;

    State(File folder) {
        this.folder = folder.getAbsoluteFile();
        folder.mkdirs();
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    Account byUid(String uid) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    Account newAccount(String email) {
        Account account = new Account();
        account.uid = "u" + nextId();
        account.email = email.toLowerCase();
        accounts.put(account.email, account);
        return account;
    }

    static String pair(Account a, Account b) {
        return a.uid.compareTo(b.uid) < 0 ? a.uid + "|" + b.uid : b.uid + "|" + a.uid;
    }

    long nextId() {
        return ++ids;
    }

    String newCode(String purpose, String email) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("[stubserver] " + purpose + " code for " + email + ": " + code);
        return code;
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    Token signIn(Account account) {
        Token token = new Token();
        token.uid = account.uid;
        token.access = newToken();
        token.refresh = newToken();
        token.expires = System.currentTimeMillis() + tokenSeconds * 1000;
        tokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    Token refresh(String refreshToken) {
        Token old = refreshTokens.remove(refreshToken);
        if (old == null) {
            return null;
        }
        tokens.remove(old.access);
        return signIn(byUid(old.uid));
    }

    void signOut(Account account) {
        tokens.values().removeIf(t -> t.uid.equals(account.uid));
        refreshTokens.values().removeIf(t -> t.uid.equals(account.uid));
    }

    /** The account of a live "Bearer" access token, or null. */
    Account bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = tokens.get(authorization.substring(7).trim());
        return token == null || System.currentTimeMillis() >= token.expires ? null : byUid(token.uid);
    }

    /** A new registration token for someone signed in through a provider without an account here. */
    String registration(String email, String firstName, String lastName, String link) {
        String token = newToken();
        registrations.put(token, new String[]{email, firstName, lastName, link});
        return token;
    }

    void notify(String to, int type, Account from, Long feelmId, Long engageId, String text) {
        Notice notice = new Notice();
        notice.id = "n" + nextId();
        notice.to = to;
        notice.from = from != null ? from.uid : null;
        notice.type = type;
        notice.text = text;
        notice.time = System.currentTimeMillis();
        notice.feelmId = feelmId;
        notice.engageId = engageId;
        notices.add(notice);
    }

    boolean member(Account account) {
        for (Engage engage : engages.values()) {
            if (engage.uid.equals(account.uid) && engage.status == 1) {
                return true;
            }
        }
        return false;
    }
}
