/*
 * Links a contact to a schedule with a numeric status and time; Schedule's isAccepted checks
 * status 1, isPending 0 and isDeclined 4.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Participant {
    @Keep private long id;
    @Keep private Schedule schedule;
    @Keep private int status;
    @Keep private Contact user;
    @Keep private long time;

    public long getId() {
        return this.id;
    }

    public int getStatus() {
        return this.status;
    }

    public Contact getUser() {
        return this.user;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
