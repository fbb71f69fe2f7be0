// Stand-in for the platform's API: drug information backend service.
package com.jalmenex.life.drug.api;

public interface IfapService {
}
