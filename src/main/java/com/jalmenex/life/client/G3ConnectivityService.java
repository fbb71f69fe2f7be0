/*
 * Declares uploading transfer data under a key, which returns a string, and retrieving it by key.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.prostorage.dto.G3ConnectivityTransfer;

public interface G3ConnectivityService {
    String uploadTransferData(G3ConnectivityTransfer data, String key);
    G3ConnectivityTransfer getTransferData(String key);
}
