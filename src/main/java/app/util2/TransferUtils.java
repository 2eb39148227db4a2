/*
 * Filters, searches and sorts raw lists whose elements are cast to TransferRequest, so any other
 * element type throws ClassCastException when it is reached.
 */
package app.util2;

import android.content.Context;

import com.weldavia.archive.Record;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.weldavia.shared.client.transfer.TransferStorage;

import app.media.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TransferUtils {

    /**
     * Keeps requests whose URI MediaUtil reports accessible and that are neither transferred nor
     * already have a transfer; the input list is not changed.
     */
    public static List filterUploadable(Context context, List requests) {
        List uploads = new ArrayList();
        for (TransferRequest t : (List<TransferRequest>)requests) {
            if (MediaUtil.isAccessible(context, t.getUri())
                    && !t.isTransferred() &&!t.hasTransfer()
            )
                uploads.add(t);
        }
        return uploads;
    }

    public static List filterAccessible(Context context, List requests) {
        ArrayList accessible = new ArrayList();
        for (TransferRequest t : (List<TransferRequest>)requests) {
            if (MediaUtil.isAccessible(context, t.getUri()))
                accessible.add(t);
        }
        return accessible;
    }

    /**
     * Returns the first element that is a Record with the given id, or null; getId must be
     * non-null on each Record that is checked.
     */
    public static Record findRecordById (List requests, String recordId) {
        for (TransferStorage t : (List<TransferRequest>)requests) {
            if (t instanceof Record && t.getId().equals(recordId))
                return (Record)t;
        }
        return null;
    }

    /**
     * Sorts the list in place, earliest time first; Long.compare avoids the overflow that
     * subtracting two longs could cause, and equal times keep their order because Collections.sort
     * is stable.
     */
    public static void sortByTime(List requests) {
        Collections.sort(requests, new Comparator<TransferRequest>() {
            @Override
            public int compare(TransferRequest tt, TransferRequest t1) {
                return Long.compare(tt.getTime(), t1.getTime());
            }
        });
    }
}
