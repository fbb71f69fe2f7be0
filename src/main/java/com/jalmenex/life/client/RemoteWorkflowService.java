/*
 * Declares how remote workflows are started. Each initiate method takes a country and a
 * RemoteWorkflowCallback, returns a String, and declares AuthenticationException. Results arrive
 * through the callback, which reports a finished account portal, a finished workflow with its
 * WorkflowResult, or an error.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import java.util.Map;

public interface RemoteWorkflowService extends LifeService {
    String initiateDashboardWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateSecurityOverviewWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateProfileWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateCreateSuperPinWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateServicePinWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateCreateSecurityQuestionWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateChangePasswordWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateConfigureSecondFactorWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateAuditTrailWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    /**
     * After the callback it also takes an institution uid and an institution type, which no other
     * initiate method does.
     */
    String initiateManageRightsWorkflow(String country, RemoteWorkflowCallback callback, String institutionUid, String institutionType) throws AuthenticationException;
    String initiateDataExportWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateChangeLifeKeyWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateRequestTerminationWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateClientTokenWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateManageAddressWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateViewServicesAndContractsWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    String initiateConnectionsWorkflow(String country, RemoteWorkflowCallback callback) throws AuthenticationException;
    /**
     * It also takes a feature string after the callback, which no other initiate method does.
     */
    String initiateAddSubContractWorkflow(String country, RemoteWorkflowCallback callback, String feature) throws AuthenticationException;
    /**
     * Unlike the initiate methods, it takes a map of workflow properties instead of a country and
     * declares no AuthenticationException.
     */
    String requestAccountPortalWorkflow(Map<String, String> workflowProperties, RemoteWorkflowCallback callback);
    /**
     * Continues a workflow from a mail token with a fresh callback and declares no checked
     * exception.
     */
    String resumeWorkflowAfterBreak(String mailToken, RemoteWorkflowCallback callback);
}
