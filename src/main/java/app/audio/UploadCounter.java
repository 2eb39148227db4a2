/*
 * Tallies the clips and contributions of a Feelm by upload state. Each item adds to total, adds to
 * linked if it has a URI, and adds to finished, failed or pending according to the state of its
 * parent transfer. Items without a parent transfer count only toward total and linked, so finished
 * + failed + pending can be less than total.
 */
package app.audio;

import com.weldavia.archive.Clip;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Feelm;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;

import java.util.List;

public class UploadCounter {
    public int total = 0;
    public int finished = 0;
    public int failed = 0;
    public int pending = 0;
    public int linked = 0;

    /**
     * Null clip or contribution lists are skipped, so an empty Feelm leaves every count at 0.
     */
    public UploadCounter(Feelm feelm) {
        List<Clip> clips = feelm.getClips();
        if (clips != null) {
            for (Clip clip : clips) {
                total++;
                if (clip.getUri() != null) linked++;
                countTransfer(clip);
            }
        }

        List<Contribution> contributions = feelm.getContributions();
        if (contributions != null) {
            for (Contribution contribution : contributions) {
                total++;
                if (contribution.getUri() != null) linked++;
                countTransfer(contribution);
            }
        }
    }

    private void countTransfer(TransferRequest item) {
        // With three clips where one has no transfer and the others are in states 1 and 2, total
        // is 3, finished is 1, pending is 1 and failed is 0.
        Transfer transfer = item.getParent();
        if (transfer != null) {
            switch (transfer.getState()) {
                // State 1 counts as finished, state 4 as failed, and every other state as pending.
                case 1:
                    finished++;
                    break;
                case 4:
                    failed++;
                    break;
                default:
                    pending++;
                    break;
            }
        }
    }
}
