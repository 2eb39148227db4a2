package com.weldavia.archive;

import android.location.Location;

import androidx.annotation.Keep;

import app.index.RecordIndex;

import com.weldavia.shared.client.transfer.TransferCollection;
import com.weldavia.shared.client.transfer.TransferStorage;

import java.util.ArrayList;
import java.util.List;

public class Registry implements TransferStorage, TransferCollection {

    @Keep
    private long time;
    @Keep
    private List<Record> records;

    @Keep
    private Registry() {
    }

    @Override
    public List getTransfers() {
        List list = new ArrayList();

        if (records != null)
            list.addAll(records);

        return list;
    }

    @Override
    public String getId() {
        return String.valueOf(time);
    }

    public long getTime() {
        return time;
    }

    public Record createRecord(String filePath, long duration, Location location) {
        Record record = new Record(getId(), filePath);

        record.setLocation(location);
        record.setDuration(duration);

        addRecord(record);

        return record;
    }

    public void addRecord(Record record) {
        if (records == null)
            records = new ArrayList<>();

        records.add(0, record);

        save();
    }

    public Record createMarkedRecord(String filePath, long duration, long maxDuration, List markers, Location location) {
        Record record = new Record(getId(), filePath);

        record.setDuration(maxDuration);
        record.setMarkers(markers);
        record.setDuration(duration);
        record.setLocation(location);

        addRecord(record);

        return record;
    }

    public int getRecordCount() {
        return records != null ? records.size() : 0;
    }

    public void removeRecord(Record record) {
        if (records != null) {
            records.remove(record);

            save();
        }
    }

    @Override
    public synchronized void save() {
        RecordIndex.getInstance().saveItem(this);
    }

    public Registry(long time) {
        this.time = time;
    }
}
