/*
 * Callbacks for a transfer's byte progress and for its end, plus a STEPS table of eleven ascending
 * values from 0 to 1440.
 */
package com.weldavia.shared.client.transfer;

public interface TransferListener {
    int STEPS[] = new int[]{0, 1, 5, 10, 30, 60, 120, 240, 360, 720, 1440};
    int STEP_COUNT = STEPS.length;

    void onProgress(Transfer transfer, long currentSize, long totalSize);

    void onFinished(Transfer transfer);

}
