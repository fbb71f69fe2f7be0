// Stand-in for the platform's API: clearing house backend service.
package com.jalmenex.life.clearinghouse.api;

import com.jalmenex.life.clearinghouse.dto.ClearingHouse;

public interface ClearingHouseService {
    ClearingHouse findByOrganizationIdentification(String identificationType, String identification);
}
