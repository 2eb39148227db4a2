/*
 * Keeps one shared store of User records for the signed-in user id, including that user's own
 * record. The current user is looked up by that id, and its teams, name and photo path come from
 * it. refreshContacts removes users absent from the server member list, upserts each member and
 * saves the index once. FeatureFlags.analyticsEnabled picks whether contacts are team members or
 * users flagged as friends, and also gates the organizer check.
 */
package app.index;

import android.content.Context;

import app.audio.FeatureFlags;
import app.log.Log2;
import app.persist.ItemStore;

import com.weldavia.archive.User;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Team;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of users and contacts.
 */
public class UserIndex extends ItemStore {

    private static UserIndex instance;

    public static UserIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new UserIndex(context, userId);
        }
        return instance;
    }

    public static UserIndex getInstance() {
        return instance;
    }

    /**
     * The id passed to create; it keys the current user's record and names the photo folder under
     * the app's files directory.
     */
    private String userId;

    private UserIndex(Context context, String userId) {
        super(context, User.class, userId, "users.json", "users");
        this.userId = userId;
    }

    /**
     * Keeps only the file name after the last slash, so a picture "a/b/me.png" gives
     * filesDir/<userId>/me.png. Returns null when there is no current user or no picture; the file
     * is not checked for existence.
     */
    public String getPhotoPath() {
        String path = null;
        Contact user = getCurrentUser();
        if (user != null) {
            String photo = user.getPicture();
            if (photo != null) {
                // keep only the file name
                int lastIndexOf = photo.lastIndexOf("/");
                if (lastIndexOf > -1) {
                    photo = photo.substring(lastIndexOf + 1);
                }
                // default path to user folder
                File file = new File(context.getFilesDir(), userId + "/" + photo);
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    public User getCurrentUser() {
        return (User)findById(userId);
    }

    public String getCurrentUserName() {
        Contact user = getCurrentUser();
        return user != null ? user.getName() : null;
    }

    public int getTeamCount() {
        return getTeams().size();
    }

    /**
     * Never returns null: a missing user or missing team list gives a new empty list.
     */
    public List getTeams() {
        Contact currentUser = getCurrentUser();
        List myTeams = currentUser != null ? currentUser.getTeams() : null;
        if ( myTeams == null ) {
            // no null lists
            myTeams = new ArrayList();
        }
        return myTeams;
    }

    /**
     * Loops over every user and every team of mine. The current user is skipped, and the contains
     * check keeps a user who shares several teams from being added twice.
     */
    public List getContactsInTeams() {
        // return list of members in my teams
        List contacts = new ArrayList();
        List myTeams = getTeams();
        // match team membership where this member belongs to my team
        for ( Object object : items ) {
            Contact user = (User) object;
            for ( Object teamObject : myTeams ) {
                Team myTeam = (Team) teamObject;
                boolean isMe = user.getUid().equals(userId);
                if ( !isMe && user.hasTeam(myTeam.getId())) {
                    if (!contacts.contains(user)) {
                        contacts.add(user);
                    }
                }
            }
        }
        return contacts;
    }

    /**
     * Throws NullPointerException when uid is null.
     */
    public boolean isCurrentUser(String uid) {
        return uid.equals(userId);
    }

    /**
     * An empty member list changes nothing. Local users are matched by getId against each member's
     * getUid.
     */
    public void refreshContacts(List members) {
        int size = members.size();
        if (size > 0) {
            boolean changed = false;
            // look for contacts missing from the server list
            List<User> selected = new ArrayList<>();
            for ( User member : (List<User>) items) {
                boolean found = false;
                for ( Contact sender : (List<Contact>) members) {
                    if (member.getId().equals(sender.getUid())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    selected.add(member);
                }
            }
            // remove contacts missing from the server list
            Log2.debug("UserIndex", "removing " + selected.size() + " contacts");
            int count = selected.size();
            if (count > 0) {
                changed = true;
            }
            if ( changed ) {
                removeAll(selected);
            }
            // add or update based on the server list
            for (Object contact : members ) {
                // save is false so new contacts do not each rewrite the index; the single save
                // below covers them.
                if ( upsertContact( (Contact) contact, false)) {
                    changed = true;
                }
            }
            if ( changed ) {
                saveIndex();
            }
        }
        Log2.debug("UserIndex", "updated count=" + size);
    }

    public boolean addContact(Contact contact) {
        return upsertContact(contact, true);
    }

    /**
     * Returns true only for a new user, which is appended at the end of the list. Name, picture
     * and profile are always copied and the user saved, even when nothing differs.
     */
    public boolean upsertContact(Contact contact, boolean save) {
        boolean status = false;
        // add the updated team members
        String uid = contact.getUid();
        String name = contact.getName();
        User cd = (User) findById(uid);
        if (cd == null) {
            cd = new User(uid,name);
            status = true;
            items.add(cd);
        }
        cd.setDetails(name, contact.getPicture(), contact.getProfile());
        cd.save();
        // possibly save the index file
        if ( status && save ) {
            saveIndex();
        }
        return status;
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * With the flag off every user counts as an organizer; with it on, a user with no teams gets
     * false.
     */
    public boolean isOrganizer() {
        boolean status = true;
        if ( FeatureFlags.analyticsEnabled ) {
            // check the teams for an organizer role
            status = false;
            List myTeams = getTeams();
            if (myTeams.size() > 0) {
                for ( Object object : myTeams) {
                    Team myTeam = (Team) object;
                    if ( myTeam.isOrganizer() ) {
                        status = true;
                        break;
                    }
                }
            }
        }
        return status;
    }

    public void addUser(String uid, String first, String last) {
        // The display name is first and last joined by one space, so "Ann" and "Lee" give "Ann
        // Lee".
        User user = new User(uid,first.concat(" ").concat(last));
        user.updateProfile(first, last);
        add(user);
    }


    /**
     * Returns the members of my teams when the feature flag is set, otherwise the registered contacts.
     */
    public List getContacts() {
        return FeatureFlags.analyticsEnabled ? getContactsInTeams() : getRegisteredContacts();
    }

    public List getRegisteredContacts() {
        List contacts = new ArrayList();
        for ( Object object : items) {
            User user = (User) object;
            if ( user.isFriend()) {
                contacts.add(user);
            }
        }
        return contacts;
    }

    /**
     * Only users whose isLeader is true are returned, in list order.
     */
    public List getVisibleContacts() {
        List list = new ArrayList();
        for ( Object object : items) {
            User user = (User)object;
            if ( user.isLeader()) {
                list.add(user);
            }
        }
        return list;
    }

}
