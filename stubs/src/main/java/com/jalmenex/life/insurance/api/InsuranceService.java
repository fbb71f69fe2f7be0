// Stand-in for the platform's API: insurance backend service.
package com.jalmenex.life.insurance.api;

import com.jalmenex.life.insurance.dto.Insurance;

public interface InsuranceService {
    Insurance findByCgmUid(String cgmUid);
}
