// Stand-in for the platform's API: medical data model daytime.
package com.jalmenex.life.mdm.core;

public enum Daytime {
    MORNING, AFTERNOON, EVENING
}
