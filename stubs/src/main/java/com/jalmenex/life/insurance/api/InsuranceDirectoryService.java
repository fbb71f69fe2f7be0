// Stand-in for the platform's API: insurance directory backend service.
package com.jalmenex.life.insurance.api;

public interface InsuranceDirectoryService {
}
