// Stand-in for the platform's API: clearing house directory backend service.
package com.jalmenex.life.clearinghouse.api;

public interface ClearingHouseDirectoryService {
}
