// Stand-in for the platform's API: analysis enum.
package com.jalmenex.life.analysis.dto;

public enum HintStatus {
    NEW, READ, DISMISSED
}
