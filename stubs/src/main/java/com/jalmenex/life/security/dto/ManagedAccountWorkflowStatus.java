// Stand-in for the platform's API: security DTO ManagedAccountWorkflowStatus.
package com.jalmenex.life.security.dto;

public class ManagedAccountWorkflowStatus {
}
