// Stand-in for the platform's API: security service interface WorkflowWebsocketService.
package com.jalmenex.life.security.api;

import java.util.Map;

public interface WorkflowWebsocketService {
    Map<String, String> initRemoteAccountPortalWorkflow(Map<String, String> workflowProperties);
    Map<String, String> resumeWorkflowAfterBreak(String mailToken, String keyData, String keyFormat);
}
