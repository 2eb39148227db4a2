/*
 * Holds one notification: a numeric type code with optional engage and feelm ids, an id, text, a
 * timestamp and the sending contact. The constants name the codes, grouped by tens, and the three
 * isType predicates sort a code into families so callers can branch without listing codes. Fields
 * are exposed only through getters.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

@Keep
public class Announce {
    /**
     * Network engagement codes run 81 to 89 and team codes 71 to 79; isTypeEngage relies on these
     * staying inside 71 to 89.
     */
    public static final int TYPE_ENGAGE_NETWORK_ACCEPT = 83;
    public static final int TYPE_ENGAGE_NETWORK_ARCHIVE = 85;
    public static final int TYPE_ENGAGE_NETWORK_ASSIGN = 88;
    public static final int TYPE_ENGAGE_NETWORK_INVITE = 81;
    public static final int TYPE_ENGAGE_NETWORK_REFUSE = 84;
    public static final int TYPE_ENGAGE_NETWORK_REVOKE = 86;
    public static final int TYPE_ENGAGE_NETWORK_UNASSIGN = 89;
    public static final int TYPE_ENGAGE_NETWORK_UNINVITE = 82;
    public static final int TYPE_ENGAGE_TEAM_ACCEPT = 73;
    public static final int TYPE_ENGAGE_TEAM_APPROVE = 78;

    public static final int TYPE_ENGAGE_TEAM_ARCHIVE = 75;
    public static final int TYPE_ENGAGE_TEAM_INVITE = 71;
    public static final int TYPE_ENGAGE_TEAM_JOIN = 77;
    public static final int TYPE_ENGAGE_TEAM_REFUSE = 74;
    public static final int TYPE_ENGAGE_TEAM_REJECT = 79;
    public static final int TYPE_ENGAGE_TEAM_REVOKE = 76;
    public static final int TYPE_ENGAGE_TEAM_UNINVITE = 72;
    /**
     * Feelm codes run 41 to 48; isTypeSchedule accepts all of them except the deprecated 45.
     */
    public static final int TYPE_FEELM_ACCEPT = 42;
    public static final int TYPE_FEELM_ARCHIVE = 48;
    public static final int TYPE_FEELM_CLIP = 44;
    public static final int TYPE_FEELM_DISINVITE = 46;
    public static final int TYPE_FEELM_INVITE = 41;
    @Deprecated
    public static final int TYPE_FEELM_MONTAGE = 45;
    public static final int TYPE_FEELM_REFUSE = 43;
    public static final int TYPE_FEELM_UPDATE = 47;
    public static final int TYPE_FOLLOWER_ADD = 21;
    public static final int TYPE_FOLLOWER_REVOKE = 22;
    public static final int TYPE_FRIENDSHIP_ACCEPT = 3;
    public static final int TYPE_FRIENDSHIP_REFUSE = 2;
    public static final int TYPE_FRIENDSHIP_REQUEST = 1;
    public static final int TYPE_FRIENDSHIP_REVOKE = 4;
    public static final int TYPE_MESSAGE = 31;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_USER_LOCK = 61;
    public static final int TYPE_USER_SPAM = 62;
    public static final int TYPE_VIDEO_ABUSE = 53;
    public static final int TYPE_VIDEO_BAN = 52;
    public static final int TYPE_VIDEO_COMMENT = 13;
    public static final int TYPE_VIDEO_LIKE_ADD = 11;
    public static final int TYPE_VIDEO_LIKE_REVOKE = 15;
    public static final int TYPE_VIDEO_PUBLISHED = 50;
    public static final int TYPE_VIDEO_SENT_FAILED = 55;
    public static final int TYPE_VIDEO_SENT_SUCCESS = 54;
    public static final int TYPE_VIDEO_SHARE = 51;
    public static final int TYPE_VIDEO_TAG = 12;
    public static final int TYPE_VIDEO_TAG_COMMENT = 14;
    /**
     * Both ids are boxed, so they can be null and must be checked before unboxing.
     */
    @Keep protected Long engageId;
    @Keep protected Long feelmId;
    @Keep protected String id;
    @Keep protected String text;
    @Keep protected long time;
    @Keep protected int type;
    @Keep protected Contact user;

    protected Announce() {}

    public Long getEngageId() {
        return this.engageId;
    }

    public Long getFeelmId() {
        return this.feelmId;
    }

    public String getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public long getTime() {
        return this.time;
    }

    public int getType() {
        return this.type;
    }

    public Contact getUser() {
        return this.user;
    }

    /**
     * Inclusive range test: team codes such as 71 and network codes such as 85 return true, while
     * 90 or 70 return false.
     */
    public boolean isTypeEngage() {
        return this.type >= 71 && this.type <= 89;
    }

    /**
     * True for invite 41, accept 42, refuse 43, clip 44, disinvite 46, update 47 and archive 48;
     * the deprecated montage code 45 returns false.
     */
    public boolean isTypeSchedule() {
        return this.type == 42
                || this.type == 43
                || this.type == 41
                || this.type == 44
                || this.type == 47
                || this.type == 46
                || this.type == 48;
    }

    /**
     * True for friendship request, refuse and accept (1, 2, 3) and for video published, sent
     * success and sent failed (50, 54, 55); friendship revoke 4 returns false.
     */
    public boolean isTypeUser() {
        return this.type == 1
                || this.type == 2
                || this.type == 3
                || this.type == 50
                || this.type == 54
                || this.type == 55;
    }
}
