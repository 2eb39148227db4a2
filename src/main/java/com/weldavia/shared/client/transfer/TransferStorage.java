/*
 * Gives a stored transfer record an identifier and a way to save it.
 */
package com.weldavia.shared.client.transfer;

public interface TransferStorage {
    String getId();

    void save();

}
