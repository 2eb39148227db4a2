/*
 * Exposes the transfers of a holder as a raw, untyped List.
 */
package com.weldavia.shared.client.transfer;

import java.util.List;

public interface TransferCollection {
    List getTransfers();

}
