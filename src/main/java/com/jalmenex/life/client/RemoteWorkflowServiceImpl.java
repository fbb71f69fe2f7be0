/*
 * Starts account-portal workflows for a shell client: it asks the backend workflow service for a
 * set of URLs, opens a websocket on which the backend later pushes an encrypted result, and
 * returns the portal URL the user should open. Each request or resume generates a fresh
 * brainpoolP256r1 EC key pair. The public key is sent to the backend, while the private key stays
 * in the WorkflowAdapter listening on that websocket. The adapter decrypts each text message with
 * ECIES, parses it as a flat string map and turns it into a login, logout, pause or no-op before
 * reporting to the optional RemoteWorkflowCallback. Most initiate methods differ only in the
 * workflow label they set, and all of them go through initiateDeepLinkWorkflow, which fills a
 * one-time login token from the shell into the returned link.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.data.OneTimeLoginResult;
import com.jalmenex.life.client.data.remoteworkflow.RemoteWorkflowUri;
import com.jalmenex.life.client.util.EncodablePrivateCredential;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.security.api.WorkflowWebsocketService;
import com.jalmenex.life.security.dto.AccountPortalUrlParameter;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.dto.WorkflowEventType;
import com.jalmenex.life.serviceinformation.dto.WorkflowLabels;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;
import com.jalmenex.life.ssl.DynamicTrustManager;
import com.jalmenex.life.workflow.SessionEvent;
import com.jalmenex.life.workflow.WorkflowResult;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.core.type.TypeReference;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell client specific implementations to interact with the Backend using a
 * websocket connection.
 *
 */
public class RemoteWorkflowServiceImpl implements RemoteWorkflowService {
   /**
    * Supplies the login service for one-time tokens, logout and OTP login; the adapter also reads
    * its logged-in state while handling messages.
    */
   private final Shell shell;
    private final WorkflowWebsocketService workflowWebsocketService;

    /**
     * One factory is shared by every connection this instance opens; its SSL context comes from
     * DynamicTrustManager.
     */
    private final WebSocketFactory webSocketFactory =
            new WebSocketFactory().setSSLContext(new DynamicTrustManager().createContext());

    /**
     * The same engine both creates the per-request key pairs and performs the ECIES decryption
     * inside WorkflowAdapter.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    /**
     * Shared by all adapters to parse decrypted messages and the nested JSON strings inside them.
     */
    private final static JsonMapping mapper = new JsonMapping();
    private final static Logger LOG = LoggerFactory.getLogger(RemoteWorkflowServiceImpl.class);
    private final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    /**
     * The anonymous subclass captures HashMap<String, String> as a generic type that survives
     * erasure, so parsed JSON objects come back as string-to-string maps.
     */
    private final static TypeReference<HashMap<String, String>> TYPE_HASHMAP_STRING_STRING = new TypeReference<HashMap<String, String>>() {
    };

    /**
     * Constructor.
     *
     * @param shell                    - The Shell to connect to
     * @param workflowWebsocketService - The proxy for the workflow service
     */
    public RemoteWorkflowServiceImpl(Shell shell, WorkflowWebsocketService workflowWebsocketService) {
        this.shell = shell;
        this.workflowWebsocketService = workflowWebsocketService;
    }

    /**
     * Like the other single-label initiators below, builds the LABEL and COUNTRY properties and
     * returns the portal deep link with the one-time login token already substituted.
     */
    @Nonnull
    public String initiateDashboardWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.DASHBOARD));
    }

    @Nonnull
    public String initiateSecurityOverviewWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.SECURITY_OVERVIEW));
    }

    @Nonnull
    public String initiateProfileWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.PROFILE));
    }

    @Nonnull
    public String initiateCreateSuperPinWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CREATE_SUPERPIN));
    }

    @Nonnull
    public String initiateServicePinWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.SERVICEPIN));
    }

    @Nonnull
    public String initiateCreateSecurityQuestionWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CREATE_SECURITY_QUESTION));
    }

    @Nonnull
    public String initiateChangePasswordWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CHANGE_PASSWORD));
    }

    @Nonnull
    public String initiateConfigureSecondFactorWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CONFIGURE_SECOND_FACTOR));
    }

    @Nonnull
    public String initiateAuditTrailWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.AUDIT_TRAIL));
    }

    @Nonnull
    public String initiateManageRightsWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback, @Nullable String institutionUid,
            @Nullable String institutionType) throws AuthenticationException {
        Map<String, String> workflowProperties = createDefaultDeepLinkProperties(country, WorkflowLabels.MANAGE_RIGHTS);
        // Institution UID and type must be given together. With both non-empty they are added as
        // properties. With exactly one non-empty the call fails with BadArgumentException. With
        // both null or empty, no institution keys are sent.
        if (StringUtils.isNotEmpty(institutionUid) && StringUtils.isNotEmpty(institutionType)) {
            workflowProperties.put(WorkflowPropertiesKeys.MANAGE_RIGHTS_INSTITUTIONS_UID.name(), institutionUid);
            workflowProperties.put(WorkflowPropertiesKeys.MANAGE_RIGHTS_INSTITUTIONS_TYPE.name(), institutionType);
        } else if (StringUtils.isNotEmpty(institutionUid) || StringUtils.isNotEmpty(institutionType)) {
            throw new BadArgumentException("Please add CGM-ID and type of the institution.");
        }
        return initiateDeepLinkWorkflow(callback, workflowProperties);
    }

    @Nonnull
    public String initiateDataExportWorkflow(@Nullable String country, @Nullable RemoteWorkflowCallback callback)
            throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.DATA_EXPORT));
    }

    @Nonnull
    public String initiateChangeLifeKeyWorkflow(@Nullable String country, @Nullable RemoteWorkflowCallback callback)
            throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CHANGE_LIFEKEY));
    }

    @Nonnull
    public String initiateRequestTerminationWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.REQUEST_TERMINATION));
    }

    @Nonnull
    public String initiateClientTokenWorkflow(@Nullable String country, @Nullable RemoteWorkflowCallback callback)
        throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CLIENT_TOKEN));
    }

    @Nonnull
    public String initiateManageAddressWorkflow(@Nullable String country,
        @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.MANAGE_ADDRESS));
    }

    @Nonnull
    public String initiateViewServicesAndContractsWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.VIEW_SERVICES_AND_CONTRACTS));
    }

    @Nonnull
    public String initiateConnectionsWorkflow(@Nullable String country,
            @Nullable RemoteWorkflowCallback callback) throws AuthenticationException {
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, WorkflowLabels.CONNECTIONS));
    }

    @Nonnull
    public String initiateAddSubContractWorkflow(@Nullable String country, @Nullable RemoteWorkflowCallback callback, @Nonnull String feature)
            throws AuthenticationException {
        String labelPrefix = "ADD_SUBCONTRACT_FOR_FEATURE";
        // The enum name is derived from the feature text; for example, feature "abc" gives
        // "ADD_SUBCONTRACT_FOR_FEATURE_ABC". Locale.ROOT keeps the upper-casing independent of the
        // default locale, which matters for letters such as 'i' whose upper case differs by
        // locale.
        String label = labelPrefix + "_" + feature.toUpperCase(Locale.ROOT);
        WorkflowLabels workflow;
        try {
            workflow = WorkflowLabels.valueOf(label);
        }
        catch (IllegalArgumentException e) {
            throw new BadArgumentException(String.format("Workflowlabel %s could not be found! ", label));
        }
        return initiateDeepLinkWorkflow(callback, createDefaultDeepLinkProperties(country, workflow));
    }

    /**
     * A null country becomes "DE", while an empty string is kept as given. The returned HashMap is
     * mutable, so callers such as initiateManageRightsWorkflow can add further keys.
     */
    private Map<String, String> createDefaultDeepLinkProperties(@Nullable String country,
            @Nonnull WorkflowLabels workflow) {
        if (country == null) {
            country = "DE";
        }
        Map<String, String> workflowProperties = new HashMap<>();
        workflowProperties.put(WorkflowPropertiesKeys.LABEL.name(), workflow.name());
        workflowProperties.put(WorkflowPropertiesKeys.COUNTRY.name(), country);
        return workflowProperties;
    }

    /**
     * The one-time login token is created before the backend is contacted. Every literal
     * "${otpToken}" in the returned link is replaced with it, and a link without that placeholder
     * comes back unchanged.
     */
    private String initiateDeepLinkWorkflow(@Nullable RemoteWorkflowCallback callback,
            Map<String, String> workflowProperties) throws AuthenticationException {
        String otpToken = shell.getLoginService().createOneTimeLogin(null);
        String deepLink = requestAccountPortalWorkflow(workflowProperties, callback);
        return deepLink.replace("${otpToken}", otpToken);
    }

    @Override
    @Nonnull
    public String requestAccountPortalWorkflow(@Nonnull Map<String, String> workflowProperties,
            @Nullable RemoteWorkflowCallback callback) {
        // Rejects a null or empty property map before any key generation or network call.
        LifePreconditions.checkNotNullOrEmpty(workflowProperties, "WorkflowProperties may not be empty!");

        // CONTEXT_STATE and OTP are removed from the caller's map, so these two values never reach
        // the backend. They reappear only in the URL fragment built below, and a missing key
        // simply yields null.
        String metaDataKey = workflowProperties.remove(WorkflowPropertiesKeys.CONTEXT_STATE.name());
        String otpToken = workflowProperties.remove(WorkflowPropertiesKeys.OTP.name());

        KeyPair keys = generateKeyPair();
        String keyData = EncodingTools.encodeBase64String(keys.getPublic().getEncoded());
        String keyFormat = keys.getPublic().getFormat();
        // The copy keeps KEY_DATA and KEY_FORMAT out of the caller's map; the public key travels
        // Base64-encoded together with its encoding format name.
        workflowProperties = new HashMap<>(workflowProperties);
        workflowProperties.put(WorkflowPropertiesKeys.KEY_DATA.name(), keyData);
        workflowProperties.put(WorkflowPropertiesKeys.KEY_FORMAT.name(), keyFormat);
        // The backend answers with a map keyed by RemoteWorkflowUri names, holding the workflow
        // token, the websocket URI and the account portal URL.
        Map<String, String> urls = workflowWebsocketService.initRemoteAccountPortalWorkflow(workflowProperties);

        // The websocket is opened before the URL is returned. A connection failure is only logged
        // and passed to the callback, so the portal URL is still returned in that case.
        createWebsocketConnection(callback, keys, urls.get(RemoteWorkflowUri.WORKFLOW_TOKEN.toString()),
                urls.get(RemoteWorkflowUri.WEBSOCKET_URI.toString()));

        // Insertion order is preserved, so DECRYPTION_KEY, when present, always precedes OTP_TOKEN
        // in the fragment.
        Map<AccountPortalUrlParameter, String> confidentialAccountPortalUrlParameter = new LinkedHashMap<>();

        if (metaDataKey != null)
        {
            // Only the metadata key is URL-encoded here; the OTP token is appended exactly as
            // received.
            confidentialAccountPortalUrlParameter.put(AccountPortalUrlParameter.DECRYPTION_KEY, encodeMetaDataKey(metaDataKey));
        }
        if (otpToken != null)
        {
            confidentialAccountPortalUrlParameter.put(AccountPortalUrlParameter.OTP_TOKEN, otpToken);
        }

        return addConfidentialAccountPortalUrlParameter(urls.get(RemoteWorkflowUri.ACCOUNT_PORTAL.toString()),
                confidentialAccountPortalUrlParameter);
    }

    /**
     * Uses form encoding, so for example a space becomes "+" and "/" becomes "%2F"; the exception
     * cannot really occur because UTF-8 is a standard JVM charset.
     */
    private String encodeMetaDataKey(@Nonnull String metaDataKey) {
        try {
            return URLEncoder.encode(metaDataKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new BadStateException("UTF-8 encoding is not supported. This should never happen.");
        }
    }

    /**
     * Appends the parameters after "#?" as name=value pairs joined by "&". For example, base URL U
     * with entries a=1 and b=2 gives "U#?a=1&b=2". An empty map returns the URL untouched.
     */
    private String addConfidentialAccountPortalUrlParameter(@Nonnull String accountPortalUrl,
        @Nonnull Map<AccountPortalUrlParameter, String> confidentialAccountPortalUrlParameter)
    {
        if(!confidentialAccountPortalUrlParameter.keySet().isEmpty())
        {
            StringBuilder accountPortalUrlBuilder = new StringBuilder(accountPortalUrl).append("#?");
            int count = 1;
            for (Map.Entry<AccountPortalUrlParameter, String> urlParameter : confidentialAccountPortalUrlParameter.entrySet())
            {
                accountPortalUrlBuilder
                    .append(urlParameter.getKey().getName())
                    .append("=")
                    .append(urlParameter.getValue());
                // The counter puts "&" only between entries; with two entries, count is 1 then 2,
                // so the separator is written once, after the first pair.
                if (count < confidentialAccountPortalUrlParameter.size()) {
                    accountPortalUrlBuilder.append("&");
                }
                count++;
            }
            accountPortalUrl = accountPortalUrlBuilder.toString();
        }
        return accountPortalUrl;
    }

    /**
     * Resumes an interrupted workflow identified by a mail token. It uses a new key pair and a new
     * websocket, and returns the portal URL with no fragment parameters and no OTP substitution.
     */
    @Nonnull
    public String resumeWorkflowAfterBreak(@Nonnull String mailToken, @Nullable RemoteWorkflowCallback callback) {
        LifePreconditions.checkNotNullOrEmpty(mailToken, "Mail token may not be empty");

        KeyPair keys = generateKeyPair();
        String keyData = EncodingTools.encodeBase64String(keys.getPublic().getEncoded());
        String keyFormat = keys.getPublic().getFormat();

        Map<String, String> urls = workflowWebsocketService.resumeWorkflowAfterBreak(mailToken, keyData, keyFormat);

        createWebsocketConnection(callback, keys, urls.get(RemoteWorkflowUri.WORKFLOW_TOKEN.toString()),
                urls.get(RemoteWorkflowUri.WEBSOCKET_URI.toString()));
        return urls.get(RemoteWorkflowUri.ACCOUNT_PORTAL.toString());
    }

    /**
     * The listener is attached before connect, so no message can arrive without a handler.
     * Failures from socket creation or the handshake are logged and forwarded to the callback
     * instead of being thrown to the caller.
     */
    private void createWebsocketConnection(@Nullable RemoteWorkflowCallback callback, KeyPair keys, String workflowToken,
            String websocketUri) {
        try {
            WebSocket wsClient = webSocketFactory.createSocket(websocketUri);
            LOG.debug("Created websocket client for token {}", workflowToken);
            wsClient.addListener(new WorkflowAdapter(wsClient, keys, workflowToken, callback));
            wsClient.connect();
            LOG.debug("Client state: {}", wsClient.getState());
        } catch (WebSocketException e) {
            String errorText = "Failed creating websocket connection!";
            LOG.error(errorText, e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (IOException e) {
            String errorText = "Failed creating websocket connection!";
            LOG.error(errorText, e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Each call yields a new EC key pair on the brainpoolP256r1 curve; any
     * GeneralSecurityException is turned into an unchecked BadStateException.
     */
    private KeyPair generateKeyPair() {
        try {
            return crypt.generateECKeyPair(crypt.createECParameters("brainpoolP256r1"));
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Generate EcKeyPair failed");
        }
    }

    @Override
    public String getServiceName() {
        // Fixed identifier reported for this implementation.
        return "LegacyRemoteWorkflowService";
    }

    /**
     * One adapter exists per websocket. It keeps the private key needed to decrypt that socket's
     * messages, the workflow token used in log lines, and the optional callback.
     */
    private class WorkflowAdapter extends WebSocketAdapter {

        /**
         * SLF4J pattern; the {} is filled with the workflow token when an error is logged.
         */
        private static final String WEBSOCKET_ERROR_TEXT = "Websocket error. Token {}: ";

        private final WebSocket wsClient;
        private final KeyPair keys;
        private final String workflowToken;
        private final RemoteWorkflowCallback callback;

        WorkflowAdapter(WebSocket wsClient, KeyPair keys, String workflowToken,
                @Nullable RemoteWorkflowCallback callback) {
            this.wsClient = wsClient;
            this.keys = keys;
            this.workflowToken = workflowToken;
            this.callback = callback;
        }

        /**
         * Processes one server message: decode, decrypt, parse, derive a session event, notify the
         * callback, then close the socket unless the workflow paused.
         */
        public void onTextMessage(WebSocket webSocket, String message) {
            LOG.debug("Got response \"{}\" for token {}", message, workflowToken);
            try {
                // Decoding runs before decryption, because the payload is Base64 text wrapping
                // ECIES ciphertext.
                byte[] workflowResultEncrypted = decodeBase64Message(message);
                String workflowResultDecrypted = decryptWorkflowResult(workflowResultEncrypted);
                Map<String, String> serializedWorkflowResult = mapper.readValue(workflowResultDecrypted, TYPE_HASHMAP_STRING_STRING);

                // A message that arrives after the socket has already closed is decrypted but
                // otherwise ignored.
                if (wsClient.isOpen()) {
                    // parseBoolean is false for a missing value or for anything other than "true"
                    // in any letter case.
                    boolean logoutRequested = Boolean.parseBoolean(serializedWorkflowResult.get(WorkflowPropertiesKeys.REQUEST_LOGOUT.name()));
                    WorkflowEventType workflowEventType = extractWorkflowEvent(serializedWorkflowResult);
                    SessionEvent sessionEvent;
                    // An OTP or a logout request ends the current shell session first. The
                    // callback then learns that the portal finished, and only afterwards is the
                    // new login attempted or LOGOUT reported.
                    if (logoutRequested || serializedWorkflowResult.containsKey(WorkflowPropertiesKeys.OTP.name())) {
                        logoutOldPartnerShell();

                        if (callback != null) {
                            callback.onAccountPortalFinished();
                        }

                        sessionEvent = loginPartnerShell(serializedWorkflowResult, logoutRequested);
                    }
                    else if (workflowEventType != null)
                    {
                        sessionEvent = mapWorkflowEventToSessionEvent(workflowEventType);
                    }
                    else
                    {
                        // With no OTP, no logout and no workflow event, the result is accepted
                        // only if the shell is already logged in. Otherwise the thrown exception
                        // ends up in the error callback.
                        if(shell.isLoggedIn())
                        {
                            sessionEvent = SessionEvent.NONE;
                        }
                        else
                        {
                            throw new BadStateException("User is not logged in. Server result is missing OTP!");
                        }
                    }

                    // The callback receives the result before the socket is asked to close.
                    executeCallbackWhenWorkflowFinished(serializedWorkflowResult, sessionEvent);
                    closeWebSocket(sessionEvent);
                } else {
                    LOG.debug("Ignoring websocket message because connection already closed. Token {}", workflowToken);
                }
            } catch (Exception e) {
                executeErrorCallback("Failed to process response. Websocket token {}: ", e);
            }
        }

        private void closeWebSocket(SessionEvent sessionEvent)
        {
            // A paused workflow keeps the socket open so that a later message for the same token
            // can still be received; any other outcome sends a close frame.
            if (wsClient.isOpen() && !sessionEvent.equals(SessionEvent.WORKFLOW_PAUSED)) {
                wsClient.sendClose();
            }
        }

        private String decryptWorkflowResult(byte[] workflowResultEncrypted) throws GeneralSecurityException
        {
            // Decrypts with the private half of the key pair whose public half was sent to the
            // backend, and reads the plaintext as UTF-8.
            return new String(crypt.eciesDecrypt(
                    (ECPrivateKey) keys.getPrivate(), workflowResultEncrypted), DEFAULT_CHARSET);
        }

        private byte[] decodeBase64Message(String message)
        {
            // A message containing ":" is reduced to the text between its first and second colon.
            // For example, "id:QUJD" becomes "QUJD". A message such as "id:" has no second
            // segment, so the index fails and the error callback is used.
            String separator = ":";
            if (message.contains(separator)) {
                message = message.split(separator)[1];
            }

            return EncodingTools.decodeBase64String(message);
        }

        private WorkflowEventType extractWorkflowEvent(Map<String, String> serializedWorkflowResult)
        {
            WorkflowEventType workflowEventType = null;
            // An absent WORKFLOW_EVENT yields null, while an unrecognized event name throws from
            // valueOf.
            if (serializedWorkflowResult.containsKey(WorkflowPropertiesKeys.WORKFLOW_EVENT.name())) {
                workflowEventType = WorkflowEventType.valueOf(serializedWorkflowResult.get(WorkflowPropertiesKeys.WORKFLOW_EVENT.name()));
            }
            return workflowEventType;
        }

        private void logoutOldPartnerShell()
        {
            // Logs out only an existing session, so a shell that is not logged in is left as it
            // is.
            if (shell.isLoggedIn())
            {
                shell.getLoginService().logout();
            }
        }

        private SessionEvent loginPartnerShell(Map<String, String> serializedWorkflowResult, boolean logoutRequested)
                throws AuthenticationException
        {
            SessionEvent sessionEvent;
            // A logout request takes precedence even when an OTP is also present; in that case no
            // login is attempted.
            if (logoutRequested) {
                sessionEvent = SessionEvent.LOGOUT;
            } else {
                LOG.debug("One time login for ws token {}.", workflowToken);
                OneTimeLoginResult oneTimeLoginResult = shell.getLoginService()
                        .loginWithOneTimePassword(serializedWorkflowResult.get(WorkflowPropertiesKeys.OTP.name()));
                // A failed OTP login becomes an AuthenticationException, which onTextMessage
                // reports through the error callback.
                if (oneTimeLoginResult.getOtpLoginFailed()) {
                    throw new AuthenticationException("User could not be logged in.");
                }
                // The consumed OTP is removed so it is not carried into the deserialized
                // WorkflowResult.
                serializedWorkflowResult.remove(WorkflowPropertiesKeys.OTP.name());
                sessionEvent = SessionEvent.LOGIN;
            }
            return sessionEvent;
        }

        private SessionEvent mapWorkflowEventToSessionEvent(WorkflowEventType workflowEventType)
        {
            SessionEvent sessionEvent;
            // ABORTED maps to LOGOUT and PAUSED to WORKFLOW_PAUSED; every other event type maps to
            // NONE.
            if (workflowEventType.equals(WorkflowEventType.ABORTED))
            {
                sessionEvent = SessionEvent.LOGOUT;
            }
            else if (workflowEventType.equals(WorkflowEventType.PAUSED))
            {
                sessionEvent = SessionEvent.WORKFLOW_PAUSED;
            }
            else
            {
                sessionEvent = SessionEvent.NONE;
            }
            return sessionEvent;
        }

        private void executeCallbackWhenWorkflowFinished(Map<String, String> serializedWorkflowResult, SessionEvent sessionEvent) throws IOException
        {
            LOG.debug("Finished login for token {}, now executing callback.", workflowToken);
            // Without a callback the result is never deserialized, so a missing or unknown LABEL
            // goes unnoticed in that case.
            if (callback != null) {
                WorkflowResult workflowResult = deserializeWorkflowResult(serializedWorkflowResult);
                workflowResult.setSessionEvent(sessionEvent);
                callback.onWorkflowFinished(workflowResult);
            }
        }

        /**
         * This and the next two socket-level error hooks share one reporting path with the same
         * log text.
         */
        public void onError(WebSocket websocket, WebSocketException cause) {
            executeErrorCallback(WEBSOCKET_ERROR_TEXT, cause);
        }

        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
            executeErrorCallback(WEBSOCKET_ERROR_TEXT, cause);
        }

        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
            executeErrorCallback(WEBSOCKET_ERROR_TEXT, cause);
        }

        private void executeErrorCallback(String logMessage, Exception cause) {
            // The token fills the pattern's placeholder, and the trailing exception is logged by
            // SLF4J with its stack trace.
            LOG.error(logMessage, workflowToken, cause);
            if (callback != null) {
                callback.onError(cause);
            }
        }

        @Nonnull
        private WorkflowResult deserializeWorkflowResult(@Nonnull Map<String, String> workflowResults) throws IOException {

            WorkflowResult workflowResult = new WorkflowResult();
            // An empty map gives a WorkflowResult with no fields set.
            if (workflowResults.isEmpty())
            {
                return workflowResult;
            }

            String serializedLabel = workflowResults.get(WorkflowPropertiesKeys.LABEL.name());
            // Otherwise LABEL is required: a missing value makes valueOf fail with
            // NullPointerException, and an unknown name makes it fail with
            // IllegalArgumentException.
            WorkflowLabels workflowLabel = WorkflowLabels.valueOf(serializedLabel);
            workflowResult.setWorkflowLabel(workflowLabel);

            // CLIENT_TOKEN, LOGIN_METADATA and OTP_HANDOVER_DATA each hold JSON text nested inside
            // a string value, so each one is parsed a second time.
            if (workflowResults.containsKey(WorkflowPropertiesKeys.CLIENT_TOKEN.name())) {
                String serializedClientToken = workflowResults.get(WorkflowPropertiesKeys.CLIENT_TOKEN.name());
                EncodablePrivateCredential encodablePrivateCredential =
                        mapper.readValue(serializedClientToken, EncodablePrivateCredential.class);
                PrivateCredential clientToken = mapToPrivateCredential(encodablePrivateCredential);
                workflowResult.setClientToken(clientToken);
            }

            if (workflowResults.containsKey(WorkflowPropertiesKeys.FORWARDING_URL.name())) {
                String callbackUrl = workflowResults.get(WorkflowPropertiesKeys.FORWARDING_URL.name());
                workflowResult.setCallbackUrl(callbackUrl);
            }

            if (workflowResults.containsKey(WorkflowPropertiesKeys.LOGIN_METADATA.name())) {
                String serializedMetadata = workflowResults.get(WorkflowPropertiesKeys.LOGIN_METADATA.name());
                Map<String, String> metaData = mapper.readValue(serializedMetadata, TYPE_HASHMAP_STRING_STRING);
                workflowResult.setLoginMetadata(metaData);
            }

            if (workflowResults.containsKey(WorkflowPropertiesKeys.OTP_HANDOVER_DATA.name())) {
                String serializedMetadata = workflowResults.get(WorkflowPropertiesKeys.OTP_HANDOVER_DATA.name());
                Map<String, String> additionalDataPassedViaOTP = mapper.readValue(serializedMetadata, TYPE_HASHMAP_STRING_STRING);
                workflowResult.setOtpHandoverData(additionalDataPassedViaOTP);
            }

            return workflowResult;
        }

        /**
         * The encoded private key bytes are read as a PKCS#8 EC key. A crypto failure is wrapped
         * in IOException so that it follows the same error path as JSON failures, and the other
         * credential fields are copied across unchanged.
         */
        private PrivateCredential mapToPrivateCredential(@Nonnull EncodablePrivateCredential encodablePrivateCredential) throws IOException {
            PrivateCredential credential = new PrivateCredential();
            try {
                ECPrivateKey privateKey = (ECPrivateKey) CryptoEngine.getInstance().createPrivateKey("EC",
                        CryptoEngine.createKeySpec(encodablePrivateCredential.getPrivateKeyEncoded(), "PKCS#8"));
                credential.setPrivateKey(privateKey);
            } catch (GeneralSecurityException exn) {
                throw new IOException("Failed to deserialize ECPrivateKey", exn);
            }

            credential.setAuthenticationKey(encodablePrivateCredential.getAuthenticationKey());
            credential.setCgmNumber(encodablePrivateCredential.getCgmNumber());
            credential.setDerivationKey(encodablePrivateCredential.getDerivationKey());
            credential.setPublicCredential(encodablePrivateCredential.getPublicCredential());

            return credential;
        }
    }
}
