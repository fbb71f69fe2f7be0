package com.jalmenex.life.client;

import com.jalmenex.life.workflow.WorkflowResult;

/**
 * Told how a remote workflow ended.
 */
public interface RemoteWorkflowCallback {
    void onAccountPortalFinished();

    void onWorkflowFinished(WorkflowResult workflowResult);

    void onError(Exception cause);
}
