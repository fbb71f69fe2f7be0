package com.jalmenex.life.workflow;

/** What a finished remote workflow did to the session. */
public enum SessionEvent {
    NONE, LOGIN, LOGOUT, WORKFLOW_PAUSED
}
