// Stand-in for the platform's API: contract enum.
package com.jalmenex.life.contract.dto;

public enum NetworkState {
    INITIATED, ACTIVE, INACTIVE
}
