// Stand-in for the platform's API: security service interface WorkflowInstanceService.
package com.jalmenex.life.security.api;

public interface WorkflowInstanceService {
}
