package com.jalmenex.life.client.data.remoteworkflow;

/** Where a remote workflow starts; passed as a workflow property. */
public enum WorkflowEntryPoint {
}
