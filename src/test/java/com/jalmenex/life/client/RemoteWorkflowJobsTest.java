/*
 * Tests the remote workflow service for a logged-in patient. Starting a workflow returns a link
 * whose workflow token keys the properties PORTAL recorded. The portal's outcome comes back
 * through a RemoteWorkflowCallback, with PORTAL.finish and PORTAL.pause acting as the portal side.
 * Events queues each callback so the test thread can wait for them and check their order.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.serviceinformation.dto.WorkflowLabels;
import com.jalmenex.life.workflow.SessionEvent;
import com.jalmenex.life.workflow.WorkflowResult;
import org.junit.jupiter.api.Test;
import standin.security.WorkflowWebsocketServiceStandIn;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RemoteWorkflowJobsTest extends StandInTest {

    /**
     * The workflow service of the shared SERVER; its workflows map, keyed by token, holds the
     * properties each started workflow sent.
     */
    private static final WorkflowWebsocketServiceStandIn PORTAL = SERVER.standIn(WorkflowWebsocketServiceStandIn.class);

    /** Collects what the SDK hands to the callback. */
    private static class Events implements RemoteWorkflowCallback {
        /**
         * A blocking queue lets the test thread wait for callbacks and take them in the order they
         * were added.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onAccountPortalFinished() {
            queue.add("portal finished");
        }

        @Override
        public void onWorkflowFinished(WorkflowResult result) {
            queue.add(result);
        }

        @Override
        public void onError(Exception e) {
            queue.add(e);
        }

        /**
         * Waits at most 10 seconds for the next callback and fails with "no callback" if none
         * came, so a lost callback cannot hang the test.
         */
        Object next() throws InterruptedException {
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(o, "no callback");
            return o;
        }
    }

    private static String token(String portalUrl) {
        // Keeps only the value of the workflow query parameter, stopping at the next & or #; for
        // example "x?a=1&workflow=abc&b=2" gives "abc". If the URL has no such parameter,
        // replaceAll returns it unchanged.
        return portalUrl.replaceAll(".*[?&]workflow=([^&#]+).*", "$1");
    }

    @Test
    void deepLinkCarriesOneTimeLoginAndResultLogsTheUserInAgain() throws Exception {
        Shell shell = loggedInPatient();
        Events events = new Events();
        String link = shell.getRemoteWorkflowService().initiateDashboardWorkflow(null, events);
        String token = token(link);
        // The dashboard workflow sent label DASHBOARD and country DE for this patient, and the
        // link's one-time token placeholder was filled in.
        assertEquals("DASHBOARD", PORTAL.workflows.get(token).get("LABEL"));
        assertEquals("DE", PORTAL.workflows.get(token).get("COUNTRY"));
        assertFalse(link.contains("${otpToken}"));

        String otp = shell.getLoginService().createOneTimeLogin(null);
        // The portal reports back with a fresh one-time login: the SDK first signals that the
        // portal finished, then delivers a LOGIN result with label, callback URL and metadata
        // parsed from the JSON string, and the shell stays logged in.
        PORTAL.finish(token, Map.of("LABEL", "DASHBOARD", "OTP", otp, "FORWARDING_URL", "https://app/done",
                "LOGIN_METADATA", "{\"device\":\"phone\"}"));
        assertEquals("portal finished", events.next());
        WorkflowResult result = (WorkflowResult) events.next();
        assertEquals(SessionEvent.LOGIN, result.getSessionEvent());
        assertEquals(WorkflowLabels.DASHBOARD, result.getWorkflowLabel());
        assertEquals("https://app/done", result.getCallbackUrl());
        assertEquals(Map.of("device", "phone"), result.getLoginMetadata());
        assertTrue(shell.isLoggedIn());
    }

    @Test
    void subContractForAFeatureIsAddedInThePortal() throws Exception {
        String link = loggedInPatient().getRemoteWorkflowService()
                .initiateAddSubContractWorkflow("AT", null, "cgm_analysis");
        // The feature name is upper-cased onto the label prefix, so "cgm_analysis" gives
        // ADD_SUBCONTRACT_FOR_FEATURE_CGM_ANALYSIS.
        assertEquals("ADD_SUBCONTRACT_FOR_FEATURE_CGM_ANALYSIS", PORTAL.workflows.get(token(link)).get("LABEL"));
    }

    @Test
    void pausedWorkflowResumesFromTheMailTokenAndContextStateStaysOnTheClient() throws Exception {
        Shell shell = loggedInPatient();
        Events first = new Events();
        Map<String, String> properties = new java.util.HashMap<>(Map.of("LABEL", "PROFILE", "COUNTRY", "AT",
                "CONTEXT_STATE", "a key/with+chars"));
        String link = shell.getRemoteWorkflowService().requestAccountPortalWorkflow(properties, first);
        // CONTEXT_STATE is not sent to the portal but form-encoded into the link fragment as
        // decryptionKey: "a key/with+chars" turns the space into +, the slash into %2F and the
        // plus into %2B.
        assertTrue(link.endsWith("#?decryptionKey=a+key%2Fwith%2Bchars"), link);
        assertFalse(PORTAL.workflows.get(token(link)).containsKey("CONTEXT_STATE"));

        // Pausing yields a mail token and reports WORKFLOW_PAUSED to the first callback.
        String mailToken = PORTAL.pause(token(link));
        assertEquals(SessionEvent.WORKFLOW_PAUSED, ((WorkflowResult) first.next()).getSessionEvent());

        Events resumed = new Events();
        // Resuming from the mail token starts a new workflow that still carries the original
        // COUNTRY, and finishing it reports to the new callback with no session event.
        String again = shell.getRemoteWorkflowService().resumeWorkflowAfterBreak(mailToken, resumed);
        assertEquals("AT", PORTAL.workflows.get(token(again)).get("COUNTRY"));
        PORTAL.finish(token(again), Map.of("LABEL", "PROFILE"));
        WorkflowResult result = (WorkflowResult) resumed.next();
        assertEquals(SessionEvent.NONE, result.getSessionEvent());
        assertEquals(WorkflowLabels.PROFILE, result.getWorkflowLabel());
        // The mail token works once only: a second resume raises ElementNotFoundException.
        assertThrows(ElementNotFoundException.class,
                () -> shell.getRemoteWorkflowService().resumeWorkflowAfterBreak(mailToken, resumed));
    }
}
