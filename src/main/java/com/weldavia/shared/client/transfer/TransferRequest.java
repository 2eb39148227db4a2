/*
 * Describes one transfer job: where and how to send it, its size, timing and chapters, its link to
 * a Transfer, and the calls that reset, complete or store it.
 */
package com.weldavia.shared.client.transfer;

import java.util.List;
import java.util.Map;

public interface TransferRequest extends TransferStorage {
    String getUrl();

    Map getHeaders();

    String getSessionId();

    long getSize();

    long getTime();

    boolean isTransferred();

    boolean hasTransfer();

    Transfer getTransfer();

    Transfer getParent();

    void setToken(String token);

    void reset();

    void complete(String chapter, String token);

    String getUri();

    long getDuration();


    List getChapters();


}
