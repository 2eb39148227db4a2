package com.weldavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.event.EventEditFragment;
import app.listener.EventEditListener;
import base.BaseActivity;

/**
 * Creates an event, or edits the event "feelm_id": hosts EventEditFragment and answers its caller with the event's
 * "feelm_id" once the server has it.
 */
public class ActivityEvent extends BaseActivity implements EventEditListener {

    @Override
    protected Fragment createFragment() {
        Bundle args = getIntent().getExtras();
        return EventEditFragment.newInstance(args != null ? args : new Bundle());
    }

    private void finishWith(String id) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("feelm_id", id));
        finish();
    }

    @Override
    public void onEventCreated(String id) {
        finishWith(id);
    }

    @Override
    public void onEventUpdated(String id) {
        finishWith(id);
    }

    @Override
    public void onEventRemoved(String id) {
        finishWith(id);
    }
}
