// Stand-in for the platform's API: prostorage service interface G3ConnectivityService.
package com.jalmenex.life.prostorage.api;

public interface G3ConnectivityService {
    byte[] getTransferData(byte[] hash);
    void uploadTransferData(byte[] hash, byte[] data);
}
