/*
 * A notice built from a JSON string and stored in the NoticeIndex. fromJson needs id, text and
 * type, and reads user, engage, feelm and extra values when present. Its time is set to the moment
 * of parsing.
 */
package com.weldavia.archive;

import androidx.annotation.Keep;

import app.index.NoticeIndex;

import com.weldavia.client.model.Announce;
import com.weldavia.client.model.Contact;
import com.weldavia.shared.client.transfer.TransferStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends Announce implements TransferStorage {
    @Keep
    private String extra;

    @Keep
    private Notice() {

    }

    public static Notice fromJson(String json) throws JSONException {
        Notice notice = new Notice();
        JSONObject object = new JSONObject(json);
        // getString and getInt throw JSONException when id, text or type is missing, so no notice
        // is returned.
        notice.id = object.getString("id");
        notice.text = object.getString("text");
        notice.type = object.getInt("type");
        // Keys such as "user.uid" are looked up as literal flat names, not as nested objects.
        String uid = object.optString("user.uid", null);
        String name = object.optString("user.name", null);
        String picture = object.optString("user.picture", null);
        // A User is attached only when both uid and name are present; the picture may still be
        // null.
        if (uid != null && name != null) {
            notice.user = new User(uid, name, picture);
        }
        if (object.has("engage.id")) {
            notice.engageId = object.getLong("engage.id");
        }
        if (object.has("feelm.id")) {
            notice.feelmId = object.getLong("feelm.id");
        }
        if (object.has("extra")) {
            notice.extra = object.getString("extra");
        }
        // The time is taken at parsing, not from the JSON.
        notice.time = System.currentTimeMillis();
        return notice;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Contact getUser() {
        return user;
    }

    @Override
    public synchronized void save() {
        NoticeIndex.getInstance().saveItem(this);
    }
}
