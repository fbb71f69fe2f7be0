package com.jalmenex.life.client.data.remoteworkflow;

/** Keys of the URLs a remote workflow request answers with. */
public enum RemoteWorkflowUri {
    WORKFLOW_TOKEN, WEBSOCKET_URI, ACCOUNT_PORTAL
}
