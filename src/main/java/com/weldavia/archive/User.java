package com.weldavia.archive;

import androidx.annotation.Keep;

import app.index.UserIndex;

import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;
import com.weldavia.shared.client.transfer.TransferStorage;

import java.util.List;

public class User extends Contact implements TransferStorage {

    @Keep
    private User() {
    }

    @Override
    public String getId() {
        return uid;
    }

    @Override
    public void save() {
        UserIndex.getInstance().saveItem(this);
    }

    public void setProfileItems(List interests) {
        ensureProfile();

        profile.setInterests(interests);

        save();
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void updateProfile(String firstName, String lastName) {
        ensureProfile();

        profile.setFirstName(firstName);
        profile.setLastName(lastName);
    }

    public void setDetails(String name, String picture, Profile profile) {
        this.name = name;
        this.picture = picture;
        this.profile = profile;
    }

    public void updateProfileDetails(String firstName, String lastName,
                                     String description, Integer gender, Long birthday) {
        ensureProfile();

        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setDescription(description);

        if (gender != null)
            profile.setGender(gender);

        if (birthday != null)
            profile.setBirthday(birthday);

        save();
    }

    public User(String uid, String name) {
        this(uid, name, null);
    }

    public User(String uid, String name, String picture) {
        this.uid = uid;
        this.name = name;
        this.picture = picture;
    }
}
