/*
 * Stands in for the app server's /read and /write endpoints (ApiServices.ApiService) for the signed-in account:
 * plan and boot, users and profiles, events (Feelms) with invites and clips, engagements, friendship and following,
 * videos, notices, push registration, interests, location reports, logout and account deletion. Lists page by `marker` (the index of the next page).
 */
package com.feelmatic.stubserver;

import static com.feelmatic.stubserver.StubServer.error;
import static com.feelmatic.stubserver.StubServer.item;
import static com.feelmatic.stubserver.StubServer.map;
import static com.feelmatic.stubserver.StubServer.ok;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class Data {

    private static final int PAGE = 20;

    private final State state;

    Data(State state) {
        this.state = state;
    }

    void handle(StubServer.Request request) throws IOException {
        Object answer = answer(request, request.user);
        if (answer != null) {
            request.reply(200, answer);
        }
    }

    private Object answer(StubServer.Request request, State.Account me) throws IOException {
        State.Feelm feelm = state.feelms.get(request.number("feelm"));
        if (feelm != null && !visible(feelm, me)) {
            feelm = null;
        }
        State.Account other = state.byUid(String.valueOf(request.field("user")));
        State.Video video = state.videos.get(String.valueOf(request.field("video")));
        State.Engage engage = state.engages.get(request.number("engage"));
        if (engage != null && !engage.uid.equals(me.uid)) {
            engage = null;
        }
        switch (request.path) {
            case "/read/user/plan":
                return item(plan(me));
            case "/read/user/boot": {
                Map<String, Object> answer = ok(null);
                // "plan" is the sync's reason (0 login, -1 organisation, 2 scheduled, 4 sign-up), not a switch
                answer.put("plan", plan(me));
                answer.put("users", request.number("users") != 0 ? users(me) : null);
                answer.put("feelms", request.number("feelms") != 0 ? feelms(me, 0) : null);
                answer.put("engages", request.number("engages") != 0 ? engages(me) : null);
                answer.put("motives", request.number("motives") != 0 ? motives() : null);
                return answer;
            }
            case "/read/user/list":
                return page(users(me), null);
            case "/read/user/motives":
                return page(motives(), null);
            case "/read/user/engagements":
                return page(engages(me), null);
            case "/read/user/assets":
                return page(assets(), null);
            case "/read/people/profile":
                return other == null ? error(2501, "unknown user") : item(contact(me, other));
            case "/read/people/find":
                return page(find(me, (int) request.number("mode"), request.field("keyword")), request.field("marker"));
            case "/read/feelm/list":
                return page(feelms(me, request.number("time")), null);
            case "/read/feelm/invites": {
                List<Object> invites = new ArrayList<>();
                for (State.Feelm f : state.feelms.values()) {
                    State.Participant p = participant(f, me);
                    if (p != null && p.status == 0) {
                        invites.add(feelm(me, f));
                    }
                }
                return page(invites, request.field("marker"));
            }
            case "/read/feelm/load":
                return feelm == null ? error(404, "unknown feelm") : item(feelm(me, feelm));
            case "/read/feelm/clips": {
                if (feelm == null) {
                    return error(404, "unknown feelm");
                }
                List<Object> clips = new ArrayList<>();
                for (State.Clip clip : feelm.clips) {
                    clips.add(map("cid", clip.cid, "duration", 0, "size", clip.size, "time", clip.time, "url", clip.url,
                            "width", 0, "height", 0, "user", contact(me, state.byUid(clip.owner)), "poster", false));
                }
                return page(clips, null);
            }
            case "/read/video/user": {
                String owner = other != null ? other.uid : me.uid;
                boolean privateOnes = request.number("privacy") == 2;
                List<Object> videos = new ArrayList<>();
                for (State.Video v : state.videos.values()) {
                    boolean shown = v.privacy != 2 || owner.equals(me.uid);
                    if (v.owner.equals(owner) && (v.privacy == 2) == privateOnes && shown) {
                        videos.add(video(me, v));
                    }
                }
                Collections.reverse(videos);
                return page(videos, request.field("marker"));
            }
            case "/read/video/wall": {
                // everyone's public videos, newest first, but those this user reported
                List<Object> videos = new ArrayList<>();
                for (State.Video v : state.videos.values()) {
                    if (v.privacy == 0 && !v.bans.contains(me.uid)) {
                        videos.add(0, video(me, v));
                    }
                }
                return page(videos, request.field("marker"));
            }
            case "/read/user/notifications": {
                List<Object> notices = new ArrayList<>();
                for (State.Notice n : state.notices) {
                    if (n.to.equals(me.uid)) {
                        notices.add(0, map("id", n.id, "type", n.type, "text", n.text, "time", n.time,
                                "user", n.from == null ? null : contact(me, state.byUid(n.from)),
                                "feelmId", n.feelmId, "engageId", n.engageId));
                    }
                }
                return page(notices, request.field("marker"));
            }
            case "/write/user/notification":
                state.notices.removeIf(n -> n.to.equals(me.uid) && n.id.equals(request.field("notice")));
                return ok(null);
            case "/write/push/register":
                return request.field("token") == null ? error(400, "no token") : ok(null);
            case "/write/user/interests":
                me.interests = numbers(request.list("categories"));
                return ok(null);
            case "/write/user/save":
                return saveProfile(request, me);
            case "/write/user/logout":
                state.signOut(me);
                return ok(null);
            case "/write/user/revoke":
                if (!me.password.equals(request.field("password"))) {
                    return error(2502, "wrong password");
                }
                state.signOut(me);
                state.accounts.remove(me.email);
                return ok(null);
            case "/write/user/location":
                me.location = new double[]{Double.parseDouble(request.field("longitude")),
                        Double.parseDouble(request.field("latitude")), request.number("accuracy"), request.number("time")};
                return ok(null);
            case "/write/feelm/create": {
                State.Feelm created = new State.Feelm();
                created.id = state.nextId();
                created.owner = me.uid;
                created.team = request.field("team") != null ? request.number("team") : null;
                // the app asks for contributions with 1; its events store 0 for contributable, 3 for not
                created.contributed = request.number("contributed") == 1 ? 0 : 3;
                updateFeelm(created, request, me);
                state.feelms.put(created.id, created);
                return ok(String.valueOf(created.id));
            }
            case "/write/feelm/update":
                if (feelm == null || !feelm.owner.equals(me.uid)) {
                    return error(403, "not allowed");
                }
                updateFeelm(feelm, request, me);
                return ok(String.valueOf(feelm.id));
            case "/write/feelm/revoke":
                if (feelm == null || !feelm.owner.equals(me.uid)) {
                    return error(403, "not allowed");
                }
                state.feelms.remove(feelm.id);
                return ok(null);
            case "/write/feelm/archive":
                if (feelm == null) {
                    return error(404, "unknown feelm");
                }
                feelm.archivedBy.add(me.uid);
                return ok(null);
            case "/write/feelm/accept": {
                State.Participant p = feelm == null ? null : participant(feelm, me);
                if (p == null || p.id != request.number("invite")) {
                    return error(404, "unknown invite");
                }
                boolean accepted = request.number("accepted") == 1;
                p.status = accepted ? 1 : 4;
                p.time = feelm.modified = System.currentTimeMillis();
                state.notify(feelm.owner, accepted ? 42 : 43, me, feelm.id, null, feelm.title);
                return ok(null);
            }
            case "/write/engage/join": {
                if (!state.organisationCode.equals(request.field("code"))) {
                    return error(2520, "wrong code");
                }
                for (State.Engage e : state.engages.values()) {
                    if (e.uid.equals(me.uid) && e.status < 2) {
                        return ok(String.valueOf(e.id));
                    }
                }
                State.Engage joined = new State.Engage();
                joined.id = state.nextId();
                joined.uid = me.uid;
                joined.status = 1;
                joined.time = System.currentTimeMillis();
                state.engages.put(joined.id, joined);
                return ok(String.valueOf(joined.id));
            }
            case "/write/engage/reply":
            case "/write/engage/archive":
                if (engage == null) {
                    return error(404, "unknown engagement");
                }
                engage.status = request.path.endsWith("archive") ? 3 : request.number("accepted") == 1 ? 1 : 2;
                engage.time = System.currentTimeMillis();
                return ok(null);
            case "/write/video/privacy":
            case "/write/video/revoke":
                if (video == null || !video.owner.equals(me.uid)) {
                    return error(403, "not allowed");
                }
                if (request.path.endsWith("privacy")) {
                    video.privacy = (int) request.number("privacy");
                } else {
                    state.videos.remove(video.uid);
                    new File(state.folder, video.path).delete();
                }
                return ok(null);
            case "/write/video/ban":
                if (video == null) {
                    return error(404, "unknown video");
                }
                if (request.number("ban") == 1 && video.bans.add(me.uid)) {
                    state.notify(video.owner, 52, me, null, null, video.title);
                } else if (request.number("ban") != 1) {
                    video.bans.remove(me.uid);
                }
                return ok(null);
            case "/write/video/play":
                if (video == null) {
                    return error(404, "unknown video");
                }
                video.plays++;
                return ok(String.valueOf(video.plays));
            default:
                if (request.path.startsWith("/write/circle/")) {
                    return other == null || other == me ? error(2501, "unknown user")
                            : circle(request.path.substring(14), me, other);
                }
                return null;
        }
    }

    private Object circle(String action, State.Account me, State.Account other) {
        String pair = State.pair(me, other);
        String mine = me.uid + ">" + other.uid;
        String theirs = other.uid + ">" + me.uid;
        String name = String.valueOf(contact(other, me).get("name"));
        switch (action) {
            case "askFriendship":
                if (state.requests.remove(theirs)) {
                    state.friends.add(pair);
                    state.notify(other.uid, 3, me, null, null, name + " accepted your friendship");
                } else if (!state.friends.contains(pair) && state.requests.add(mine)) {
                    state.notify(other.uid, 1, me, null, null, name + " asks for your friendship");
                }
                return ok(null);
            case "acceptFriendship":
                if (!state.requests.remove(theirs)) {
                    return error(404, "no friendship request");
                }
                state.friends.add(pair);
                state.notify(other.uid, 3, me, null, null, name + " accepted your friendship");
                return ok(null);
            case "refuseFriendship":
                if (state.requests.remove(theirs)) {
                    state.notify(other.uid, 2, me, null, null, name + " refused your friendship");
                }
                return ok(null);
            case "endFriendship":
                state.requests.remove(mine);
                if (state.friends.remove(pair)) {
                    state.notify(other.uid, 4, me, null, null, name + " ended your friendship");
                }
                return ok(null);
            case "startFollowing":
                if (state.follows.add(mine)) {
                    state.notify(other.uid, 21, me, null, null, name + " follows you");
                }
                return ok(null);
            case "endFollowing":
                if (state.follows.remove(mine)) {
                    state.notify(other.uid, 22, me, null, null, name + " stopped following you");
                }
                return ok(null);
            default:
                return null;
        }
    }

    private Object saveProfile(StubServer.Request request, State.Account me) throws IOException {
        me.firstName = request.field("firstName");
        me.lastName = request.field("lastName");
        me.description = request.field("description");
        me.birthday = request.field("birthday") != null ? request.number("birthday") : null;
        me.gender = request.field("gender") != null ? (int) request.number("gender") : null;
        String categories = request.field("categories");
        if (categories != null) {
            me.interests = numbers(List.of(categories.replaceAll("[\\[\\] ]", "").split(",")));
        }
        byte[] picture = request.parts.get("picture");
        if (picture != null) {
            String name = me.uid + "-" + state.nextId() + ".jpg";
            Files.write(new File(state.folder, name).toPath(), picture);
            if (me.picture != null) {
                new File(state.folder, me.picture).delete();
            }
            me.picture = name;
        }
        return ok(me.picture);
    }

    private void updateFeelm(State.Feelm feelm, StubServer.Request request, State.Account me) {
        feelm.title = request.field("title");
        feelm.description = request.field("description");
        feelm.category = (int) request.number("category");
        feelm.open = request.number("open");
        feelm.close = request.number("close");
        feelm.modified = System.currentTimeMillis();
        List<String> invited = request.list("participants");
        for (State.Participant p : new ArrayList<>(feelm.participants)) {
            if (!invited.contains(p.uid)) {
                feelm.participants.remove(p);
                state.notify(p.uid, 46, me, feelm.id, null, feelm.title);
            } else {
                state.notify(p.uid, 47, me, feelm.id, null, feelm.title);
            }
        }
        for (String uid : invited) {
            State.Account account = state.byUid(uid);
            if (account != null && account != me && participant(feelm, account) == null) {
                State.Participant p = new State.Participant();
                p.id = state.nextId();
                p.uid = uid;
                p.time = feelm.modified;
                feelm.participants.add(p);
                state.notify(uid, 41, me, feelm.id, null, feelm.title);
            }
        }
    }

    /** Files a finished upload: a video (mode 0), a clip of an event (mode 1); records (mode 4) are only kept. */
    void uploaded(State.Account me, Map<String, String> fields, String path, long size) {
        long time = fields.get("time") != null ? Long.parseLong(fields.get("time")) : System.currentTimeMillis();
        String mode = fields.get("mode");
        State.Feelm feelm = fields.get("feelm") != null ? state.feelms.get(Long.parseLong(fields.get("feelm"))) : null;
        if ("1".equals(mode) && feelm != null) {
            State.Clip clip = new State.Clip();
            clip.cid = path.substring(0, path.indexOf('.'));
            clip.owner = me.uid;
            clip.url = path;
            clip.size = size;
            clip.time = time;
            feelm.clips.add(clip);
            feelm.modified = System.currentTimeMillis();
            for (String uid : members(feelm)) {
                if (!uid.equals(me.uid)) {
                    state.notify(uid, 44, me, feelm.id, null, feelm.title);
                }
            }
        } else if ("0".equals(mode)) {
            State.Video video = new State.Video();
            video.uid = path.substring(0, path.indexOf('.'));
            video.owner = me.uid;
            video.title = fields.get("title");
            video.text = fields.get("text");
            video.tags = fields.get("tags");
            video.path = path;
            video.category = fields.get("category") != null ? Integer.parseInt(fields.get("category")) : 0;
            video.privacy = fields.get("privacy") != null ? Integer.parseInt(fields.get("privacy")) : 0;
            video.team = fields.get("team") != null ? Long.valueOf(fields.get("team")) : null;
            video.time = time;
            state.videos.put(video.uid, video);
        }
    }

    boolean canContribute(State.Account me, String feelmId) {
        State.Feelm feelm = state.feelms.get(Long.parseLong(feelmId));
        return feelm != null && members(feelm).contains(me.uid);
    }

    private List<String> members(State.Feelm feelm) {
        List<String> members = new ArrayList<>();
        members.add(feelm.owner);
        for (State.Participant p : feelm.participants) {
            if (p.status == 1) {
                members.add(p.uid);
            }
        }
        return members;
    }

    private boolean visible(State.Feelm feelm, State.Account me) {
        State.Participant p = participant(feelm, me);
        return !feelm.archivedBy.contains(me.uid) && (feelm.owner.equals(me.uid) || (p != null && p.status != 4));
    }

    private static State.Participant participant(State.Feelm feelm, State.Account account) {
        for (State.Participant p : feelm.participants) {
            if (p.uid.equals(account.uid)) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> plan(State.Account me) {
        boolean member = state.member(me);
        return map("name", member ? state.organisationName : "Free", "cast", member ? 1 : 0, "participants", 10,
                "subscriber", me.subscriber ? 1 : 0, "teams", member ? 1 : 0, "status", 1, "pictures", 1, "sassets", member ? 1 : 0,
                "records", 1, "clips", 1);
    }

    private List<Object> users(State.Account me) {
        List<Object> users = new ArrayList<>();
        for (State.Account account : state.accounts.values()) {
            if (account.confirmed) {
                users.add(contact(me, account));
            }
        }
        return users;
    }

    private List<Object> find(State.Account me, int mode, String keyword) {
        List<Object> found = new ArrayList<>();
        for (State.Account account : state.accounts.values()) {
            Map<String, Object> contact = contact(me, account);
            String name = (contact.get("name") + " " + account.email).toLowerCase();
            boolean matches = account != me && account.confirmed && (mode == 3
                    || (mode == 0 && keyword != null && name.contains(keyword.toLowerCase()))
                    || (mode == 1 && state.friends.contains(State.pair(me, account)))
                    || (mode == 2 && state.requests.contains(account.uid + ">" + me.uid)));
            if (matches) {
                found.add(contact);
            }
        }
        return found;
    }

    private List<Object> feelms(State.Account me, long since) {
        List<Object> feelms = new ArrayList<>();
        for (State.Feelm feelm : state.feelms.values()) {
            if (visible(feelm, me) && feelm.modified > since) {
                feelms.add(feelm(me, feelm));
            }
        }
        return feelms;
    }

    private List<Object> engages(State.Account me) {
        List<Object> engages = new ArrayList<>();
        for (State.Engage e : state.engages.values()) {
            if (e.uid.equals(me.uid) && e.status != 3) {
                engages.add(map("id", e.id, "network", map("id", state.organisationId, "name", state.organisationName),
                        "status", e.status, "team", team(state.organisationId),
                        "teams", List.of(team(state.organisationId)),
                        "user", contact(me, me), "inverse", 0, "time", e.time));
            }
        }
        return engages;
    }

    private List<Object> motives() {
        List<Object> motives = new ArrayList<>();
        for (int i = 0; i < state.categories.length; i++) {
            motives.add(map("id", i + 1, "name", state.categories[i], "priority", i, "score", 0));
        }
        return motives;
    }

    /** Shared assets of the organisation: the files put in the folder's assets/ directory (.mp4 intros, else logos). */
    private List<Object> assets() {
        List<Object> assets = new ArrayList<>();
        File[] files = new File(state.folder, "assets").listFiles(File::isFile);
        for (File file : files != null ? files : new File[0]) {
            assets.add(map("uid", file.getName(), "title", file.getName(), "team", team(state.organisationId),
                    "duration", 0, "size", file.length(), "type", file.getName().endsWith(".mp4") ? 3 : 2, "time", file.lastModified(),
                    "url", "assets/" + file.getName()));
        }
        return assets;
    }

    private Map<String, Object> feelm(State.Account me, State.Feelm feelm) {
        List<Object> participants = new ArrayList<>();
        for (State.Participant p : feelm.participants) {
            participants.add(map("id", p.id, "status", p.status, "time", p.time,
                    "user", contact(me, state.byUid(p.uid))));
        }
        return map("id", feelm.id, "title", feelm.title, "description", feelm.description, "category", feelm.category,
                "team", feelm.team != null ? team(feelm.team) : null, "timeOpen", feelm.open, "timeClose", feelm.close,
                "contributed", feelm.contributed, "participants", participants,
                "user", contact(me, state.byUid(feelm.owner)));
    }

    private Map<String, Object> video(State.Account me, State.Video video) {
        return map("uid", video.uid, "category", video.category, "title", video.title, "text", video.text,
                "tags", video.tags, "team", video.team != null ? team(video.team) : null, "time", video.time,
                "duration", 0, "privacy", video.privacy, "plays", video.plays,
                "user", contact(me, state.byUid(video.owner)), "path", video.path);
    }

    private Map<String, Object> team(long id) {
        return map("id", id, "name", id == state.organisationId ? state.organisationName : null, "organizer", 0);
    }

    Map<String, Object> contact(State.Account me, State.Account account) {
        boolean requested = state.requests.contains(me.uid + ">" + account.uid)
                || state.requests.contains(account.uid + ">" + me.uid);
        int friendship = state.friends.contains(State.pair(me, account)) ? 1 : requested ? 2 : 0;
        int leader = state.follows.contains(me.uid + ">" + account.uid) ? 1 : 0;
        int friends = 0;
        for (String p : state.friends) {
            if (p.startsWith(account.uid + "|") || p.endsWith("|" + account.uid)) {
                friends++;
            }
        }
        String name = ((account.firstName != null ? account.firstName : "") + " "
                + (account.lastName != null ? account.lastName : "")).trim();
        return map("uid", account.uid, "name", name, "picture", account.picture, "profile", map(
                "firstName", account.firstName, "lastName", account.lastName, "description", account.description,
                "birthday", account.birthday, "gender", account.gender, "interests", account.interests,
                "counters", map("friends", friends),
                "relations", map("friendship", friendship, "leader", leader),
                "teams", state.member(account) ? List.of(team(state.organisationId)) : List.of()));
    }

    private static List<Integer> numbers(List<String> values) {
        List<Integer> numbers = new ArrayList<>();
        for (String value : values) {
            if (!value.isEmpty()) {
                numbers.add(Integer.valueOf(value));
            }
        }
        return numbers;
    }

    private static Map<String, Object> page(List<Object> items, String marker) {
        int from = marker != null ? Integer.parseInt(marker) : 0;
        int to = Math.min(items.size(), from + PAGE);
        Map<String, Object> answer = ok(null);
        answer.put("items", items.subList(Math.min(from, to), to));
        answer.put("total", items.size());
        answer.put("marker", to < items.size() ? String.valueOf(to) : null);
        return answer;
    }
}
