// Stand-in for the platform's API: serviceinformation enum WorkflowEventType.
package com.jalmenex.life.serviceinformation.dto;

public enum WorkflowEventType {
    ABORTED, PAUSED
}
