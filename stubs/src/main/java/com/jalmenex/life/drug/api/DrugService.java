// Stand-in for the platform's API: drug directory backend service.
package com.jalmenex.life.drug.api;

import com.jalmenex.life.drug.dto.Drug;

public interface DrugService {
    Drug findByProductCode(String productCode, String catalogId);
}
