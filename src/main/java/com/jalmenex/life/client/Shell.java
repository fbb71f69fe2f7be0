package com.jalmenex.life.client;

import com.jalmenex.life.analysis.api.CampaignCoverageInfoService;
import com.jalmenex.life.analysis.api.DataAnalysisMaintenanceService;
import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.appointment.AppointmentCryptoService;
import com.jalmenex.life.appointment.AppointmentCryptoServiceImpl;
import com.jalmenex.life.appointment.AppointmentMailSender;
import com.jalmenex.life.appointment.AppointmentStorage;
import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.appointment.api.AppointmentDirectoryService;
import com.jalmenex.life.appointment.api.CalendarAccessService;
import com.jalmenex.life.appointment.api.LocationService;
import com.jalmenex.life.appstore.api.AppPermissionsService;
import com.jalmenex.life.appstore.api.AppService;
import com.jalmenex.life.auditlog.api.AuditlogEntryService;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.catalogs.api.AidAgencyCatalogService;
import com.jalmenex.life.catalogs.api.AidAgencyDirectoryService;
import com.jalmenex.life.catalogs.api.CatalogAdminService;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.api.CountryCatalogService;
import com.jalmenex.life.catalogs.api.InsuranceTypeCatalogService;
import com.jalmenex.life.catalogs.api.SecurityQuestionCatalogService;
import com.jalmenex.life.catalogs.api.StandardAppointmentTypeCatalogService;
import com.jalmenex.life.clearinghouse.api.ClearingHouseDirectoryService;
import com.jalmenex.life.clearinghouse.api.ClearingHouseService;
import com.jalmenex.life.client.data.DocumentDownloadInfo;
import com.jalmenex.life.client.data.participant.CustodianMapping;
import com.jalmenex.life.client.decorators.PracticeServiceAnalyzer;
import com.jalmenex.life.client.util.FeatureTenantUtil;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.communication.api.MessagingTemplateService;
import com.jalmenex.life.contract.api.SupportClientSearchService;
import com.jalmenex.life.core.LifePlatformServiceRegistry;
import com.jalmenex.life.core.LifeServiceRegistry;
import com.jalmenex.life.core.backend.BackendCall;
import com.jalmenex.life.core.backend.BackendProxyFactory;
import com.jalmenex.life.core.backend.RestClientFactory;
import com.jalmenex.life.core.session.LifeSessionService;
import com.jalmenex.life.dialog.api.DialogConfigService;
import com.jalmenex.life.drug.api.DrugMaintenanceService;
import com.jalmenex.life.drug.api.DrugService;
import com.jalmenex.life.drug.api.IfapService;
import com.jalmenex.life.idm.api.UserService;
import com.jalmenex.life.insurance.api.InsuranceDirectoryService;
import com.jalmenex.life.insurance.api.InsuranceService;
import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.medicaldata.api.ActionService;
import com.jalmenex.life.medicaldata.api.EmergencyDataService;
import com.jalmenex.life.medicaldata.api.FHIRDataService;
import com.jalmenex.life.medicaldata.api.MedicalDataPermissionService;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import com.jalmenex.life.medicaldata.api.PreferredViewerService;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.api.SubmissionRightsService;
import com.jalmenex.life.medicalsupply.api.MedicalAidService;
import com.jalmenex.life.medicalsupply.api.MedicalSupplyDirectoryService;
import com.jalmenex.life.medicalsupply.api.MedicalSupplyService;
import com.jalmenex.life.messaging.api.AdvertisingService;
import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.api.MessagingService;
import com.jalmenex.life.messaging.api.NewsletterDirectoryService;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.api.RegistrationReminderService;
import com.jalmenex.life.messaging.api.TemplateService;
import com.jalmenex.life.metrics.api.TrackingService;
import com.jalmenex.life.news.api.ContentService;
import com.jalmenex.life.news.api.HintDirectoryService;
import com.jalmenex.life.news.api.NewsService;
import com.jalmenex.life.oauth2.api.AuthCodeService;
import com.jalmenex.life.participant.api.BlacklistParticipantService;
import com.jalmenex.life.participant.api.ExternalUserIdService;
import com.jalmenex.life.participant.api.IdentificationService;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.api.ParticipantAidAgencyService;
import com.jalmenex.life.participant.api.PostidentService;
import com.jalmenex.life.participant.api.QuotaService;
import com.jalmenex.life.participant.api.TempExternalIdentService;
import com.jalmenex.life.participant.api.TodoService;
import com.jalmenex.life.pharmacy.api.PharmacyDirectoryService;
import com.jalmenex.life.pharmacy.api.PharmacyService;
import com.jalmenex.life.pki.api.ClaimService;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.PracticeGroupShellUtil;
import com.jalmenex.life.practice.api.ContactsGroupService;
import com.jalmenex.life.practice.api.FavoritePracticesService;
import com.jalmenex.life.practice.api.MatchService;
import com.jalmenex.life.practice.api.PracticeConfigService;
import com.jalmenex.life.practice.api.PracticeDirectoryService;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.prescription.api.PrescriptionConfigService;
import com.jalmenex.life.pushnotifications.api.PushNotificationService;
import com.jalmenex.life.pushnotifications.api.WebsocketService;
import com.jalmenex.life.questionnaire.api.QuestionnaireConfigService;
import com.jalmenex.life.recall.api.RecallConfigService;
import com.jalmenex.life.resources.api.ResourcesService;
import com.jalmenex.life.restclient.ClientSession;
import com.jalmenex.life.restclient.HttpExecutor;
import com.jalmenex.life.restclient.OAuthInfo;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.restclient.UrlConnectionExecutor;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.api.ProUserAdminService;
import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.api.TwoFactorAuthCookieService;
import com.jalmenex.life.security.api.WorkflowInstanceService;
import com.jalmenex.life.security.api.WorkflowWebsocketService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.statistics.api.UrlStatisticsService;
import com.jalmenex.life.statistics.api.UsageStatisticsService;
import com.jalmenex.life.survey.api.SurveyConfigService;
import com.jalmenex.life.survey.api.SurveyService;
import com.jalmenex.life.teleconsultation.api.ElViService;
import com.jalmenex.life.versioning.Maven;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to this library.
 */
@SuppressWarnings("deprecation")
public class Shell implements Cloneable {

    /**
     * Logger used in this class only by clone(), to record a relogin that failed on the cloned
     * shell.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Shell.class);
    /**
     * Static, so all Shell instances in the JVM share this one worker thread: tasks from
     * submitAsyncTask run strictly one after another in submission order, and a long-running task
     * delays every task queued after it, whichever shell submitted it.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    /**
     * The single RestClient of this shell. It is final, so setServer, setLocale, setAppId,
     * setApiKey, setDeviceId, setConnectionTimeout and pinCertificate all mutate this one
     * instance. It is also handed to BackendCall and passed directly into several implementations
     * (invoice, medical, questionnaire, dialog, submission, view), so those share its current
     * configuration.
     */
    private final RestClient http;
    /**
     * Looked up once in the constructor from the artifact id and handed to RestClientFactory
     * before the client exists; getVersion returns it unchanged.
     */
    private final String sdkVersion;
    /**
     * Kept here as well as in the RestClient so getLocale and cloneContext can read it back; it
     * stays null until setLocale is called, and clone() does not copy it.
     */
    private String locale;
    /**
     * Mirrors the value given to http by setServer. setLocale decides whether to contact the
     * backend by reading http.getServer(), not this field; the two agree as long as the server is
     * only set through setServer.
     */
    private String server;
    /**
     * A new Shell starts with false; instantiateAnonymousShell forces it to true, while clone and
     * cloneContext leave the new shell at the default.
     */
    private boolean verifySignatures;
    /**
     * Stored as the caller's own set reference; instantiateAnonymousShell fills it from the login
     * features of the parent shell, and nothing else in this class writes it.
     */
    private Set<String> tenants;
    /**
     * Per-shell cache of client-side service implementations keyed by name. Because each Shell
     * constructs its own registry, clones and anonymous or custodian shells start empty and build
     * their own service instances.
     */
    private final LifeServiceRegistry serviceRegistry;
    /**
     * Passed only to BackendCall; no other method of this class reads it.
     */
    private final LifePlatformServiceRegistry platformServiceRegistry;
    /**
     * Initialised with the field declaration, so it already exists when the constructor body
     * passes it to BackendCall. Every login-related method reads and writes the LoginState through
     * this object.
     */
    private final LifeSessionService lifeSessionService = new LifeSessionService();
    /**
     * Built lazily by getAppointmentStorage and then kept in this field rather than in
     * serviceRegistry.
     */
    private AppointmentStorage appointmentStorage;
    /**
     * Built lazily by getPracticeGroupParentShell; hasPracticeGroupParentShell tests this field to
     * tell whether that has happened.
     */
    private Shell practiceGroupParentShell;

    /**
     * Created once in the constructor and shared by every proxy the factory makes, so each backend
     * call sees this shell's current RestClient settings and LoginState rather than a snapshot.
     */
    private final BackendCall backendCall;
    /**
     * Protected so subclasses can create proxies directly; getBackendProxyFactory returns this
     * same instance.
     */
    protected final BackendProxyFactory backendProxyFactory;

    public Shell() {
        // A null executor is passed on to RestClientFactory, which decides what HTTP transport to
        // use in that case; clone and cloneContext use this constructor, so they never inherit a
        // custom executor.
        this(null);
    }

    public Shell(@Nullable final HttpExecutor httpExecutor) {
        // Construction order matters: the version is needed to create the RestClient, the
        // RestClient and both session objects must exist before BackendCall, and BackendCall
        // before the proxy factory. The shell passes itself to BackendCall while still under
        // construction, so locale, server, tenants and the lazy fields are unset at that moment.
        sdkVersion = Maven.getVersion("com.jalmenex.life", getArtifactId());
        http = RestClientFactory.createRestClient(httpExecutor, sdkVersion);
        serviceRegistry = new LifeServiceRegistry();
        platformServiceRegistry = new LifePlatformServiceRegistry();
        backendCall = new BackendCall(platformServiceRegistry, http, lifeSessionService, this);
        backendProxyFactory = new BackendProxyFactory(backendCall);
    }

    @Nonnull
    public static HttpExecutor createDefaultHttpClient(final boolean verifySSL) {
        // The verifySSL flag goes straight into the UrlConnectionExecutor; the result is meant to
        // be passed to Shell(HttpExecutor) or to the anonymous and custodian shell builders that
        // take an executor.
        return new UrlConnectionExecutor(verifySSL);
    }

    public void pinCertificate(@Nonnull final String server, @Nonnull final Collection<String> certificates) {
        // Pins are recorded only on this shell's RestClient. clone, cloneContext and
        // instantiateAnonymousShell construct a new Shell and do not repeat this call, so a
        // derived shell needs its own pins.
        http.pinCertificate(server, certificates);
    }

    <T> Future<T> submitAsyncTask(BackgroundTask<T> task) {
        // Captured as a final local because inside the anonymous Callable below, "this" refers to
        // the Callable rather than to the shell.
        final Shell shell = this;
        // The clone is taken on the worker thread when the task starts, not at submission, so the
        // task sees the shell's server, app identity and login state as they are at that moment.
        // Because clone() may relogin over the network, that cost falls inside the task. An
        // exception thrown by run surfaces through Future.get wrapped in an ExecutionException.
        return EXECUTOR_SERVICE.submit(new Callable<T>() {
            @Override
            public T call() {
                // Each task gets a separate shell with its own RestClient, LoginState copy and
                // service registry, so work on the worker thread does not share session objects or
                // cached services with the caller's shell.
                return task.run(shell.clone());
            }
        });
    }

    /**
     * Checks if analysis of the given {@code cgmId} is enabled.
     *
     * @param cgmId CGM ID
     * @return is analysis enabled
     */
    public boolean isAnalysisEnabled(String cgmId) {
        // A null id is answered false without any lookup or backend call.
        if (cgmId == null) {
            return false;
        }
        // When the id belongs to the logged-in participant, the answer comes from the feature list
        // already held in the login state, with no network call. Example: logged in as participant
        // "p1", isAnalysisEnabled("p1") checks the local "CGM_ANALYSIS" feature, while
        // isAnalysisEnabled("p2") goes to the Contract backend. equals is called on the argument,
        // so a login state whose participant id is null simply takes the remote branch.
        if (cgmId.equals(this.getLoginState().getParticipantId())) {
            return this.getLoginState().hasFeature("CGM_ANALYSIS");
        } else {
            // For any other participant the Contract backend is asked whether that participant has
            // the same feature; a fresh proxy is requested for the call.
            return getBackendProxyFactory()
                    .createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class)
                    .hasFeature(cgmId, "CGM_ANALYSIS");
        }
    }

    /**
     * Creates an anonymous Shell.
     */
    public Shell instantiateAnonymousShell() {
        // Delegates with a null executor, so the new shell uses whatever transport
        // RestClientFactory picks for null.
        return this.instantiateAnonymousShell(null);
    }

    /**
     * Creates an anonymous Shell.
     */
    public Shell instantiateAnonymousShell(@Nullable final HttpExecutor httpExecutor) {
        // The tenant set is derived from this shell's per-service features before the new shell
        // exists, using a ServiceInformation proxy of this shell, so this shell must hold a login
        // state; a failure here aborts before anything is built.
        Set<String> custodianTenants = FeatureTenantUtil.determineTenantsFromServiceFeatures(
                this.getLifeSessionService().getLoginState().getFeaturesPerService(),
                getBackendProxyFactory()
                        .createProxy("ServiceInformation", com.jalmenex.life.serviceinformation.api.ServiceInformationService.class));

        // The new shell gets its own RestClient, session and registries; no login state is copied,
        // so it starts not logged in.
        final Shell newShell = new Shell(httpExecutor);
        // The OAuth information of this shell's client is handed to the new client, and setAppId
        // further down applies the app id, version and platform read from that same object again.
        newShell.http.setOauthInfo(this.http.getOauthInfo());
        // The locale is set before the server: setLocale only informs the backend when the client
        // already has a non-empty server, and setServer does not resend the locale, so whether the
        // backend hears of it depends on the server RestClientFactory configured.
        newShell.setLocale(locale);
        // Anonymous shells always verify signatures, whatever this shell's own flag says.
        newShell.setVerifySignatures(true);
        newShell.setServer(this.getServer());
        // The tenants computed from this shell's features, so calls from the anonymous shell carry
        // the tenant context of the logged-in parent.
        newShell.setTenants(custodianTenants);
        // Read again from this shell's client; it is the same object handed over above.
        final OAuthInfo existingOauthInfo = this.http.getOauthInfo();
        newShell.setAppId(existingOauthInfo.getAppId(), existingOauthInfo.getAppVersion(),
                existingOauthInfo.getAppPlatform());

        return newShell;
    }

    /**
     * Creates and returns a custodian client shell and logs in with the given
     * custodianClientId and custodianKey that must have been installed using
     * {@link CustodianMappingService#storeCustodianKey(String, byte[])}.
     *
     * @param custodianClientId  the Id passed as external user id to
     *                           {@link CustodianMappingService#storeCustodianKey(String, byte[])}
     * @param custodianKey       if null or empty retrieves the key installed with
     *                           {@link CustodianMappingService#storeCustodianKey(String, byte[])}
     *                           from the server. Else, uses the given key.
     * @return the custodian shell that is logged in for custodianClientId.
     * @throws AuthenticationException
     */
    public Shell instantiateCustodianClientShell(@Nonnull String custodianClientId,
                                                 @Nullable byte[] custodianKey)
            throws AuthenticationException {
        // Delegates with a null executor, which reaches the custodian shell through
        // instantiateAnonymousShell.
        return this.instantiateCustodianClientShell(custodianClientId, custodianKey, null);
    }

    /**
     * Creates and returns a custodian client shell and logs in with the given
     * custodianClientId and custodianKey that must have been installed using
     * {@link CustodianMappingService#storeCustodianKey(String, byte[])}.
     *
     * @param custodianClientId  the Id passed as external user id to
     *                           {@link CustodianMappingService#storeCustodianKey(String, byte[])}
     * @param custodianKey       if null or empty retrieves the key installed with
     *                           {@link CustodianMappingService#storeCustodianKey(String, byte[])}
     *                           from the server. Else, uses the given key.
     * @param httpExecutor       passed to the custodian shell when instantiating it via
     *                           {@link Shell#instantiateAnonymousShell(HttpExecutor)}
     * @return the custodian shell that is logged in for custodianClientId.
     * @throws AuthenticationException
     */
    public Shell instantiateCustodianClientShell(@Nonnull String custodianClientId,
            @Nullable byte[] custodianKey,
            @Nullable final HttpExecutor httpExecutor)
            throws AuthenticationException {

        // Step one runs on this already logged-in shell: a challenge is requested for its own
        // claim and claim type, so this shell must hold a login state with those values.
        AuthToken authToken = getBackendProxyFactory()
                .createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class)
                .requestChallengeExtended(getLoginState().getClaim(), getLoginState().getClaimType(), 1);
        // The challenge is signed with this shell's credential, authentication and derivation keys
        // through the cached login service; getToken takes the signed token out of the result. Any
        // authentication failure propagates before a custodian shell is created.
        authToken = getLoginService()
                .signAuthToken(
                        authToken,
                        new CredentialKeys(
                                getLoginState().getCredentialKey(),
                                getLoginState().getAuthenticationKey(),
                                getLoginState().getDerivationKey()))
                .getToken();

        // Only after the signed token exists is the anonymous shell built, so a failed challenge
        // or signature leaves no half-initialised custodian shell behind.
        Shell custodianClientShell = instantiateAnonymousShell(httpExecutor);

        // setCustodian is sent through the new shell's own proxy, carrying the parent's signed
        // token; the returned Participant supplies the custodian id and public key stored next.
        Participant participant = custodianClientShell.getBackendProxyFactory()
                .createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class)
                .setCustodian(authToken);

        // Stored before the key login and read back afterwards for the access-control checks, so
        // the id must survive custodianKeyLogin.
        custodianClientShell.getLoginState().setCustodianId(participant.getId());

        // The custodian's public key is rebuilt with the software crypto engine from the
        // participant's key bytes and declared format, and the result is cast to ECPublicKey.
        CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        ECPublicKey key;
        try {
            key = (ECPublicKey) crypt.createPublicKey(
                    "EC",
                    CryptoEngine.createKeySpec(participant.getPublicKey(), participant.getPublicKeyFormat()));
        } catch (InvalidKeySpecException e) {
            throw new BadArgumentException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new BadArgumentException(e.getMessage());
        }

        // The rebuilt key is stored in the custodian shell's login state before the key login that
        // follows.
        custodianClientShell.getLoginState().setCustodianPublicRC(key);

        // A null array and a zero-length array are treated alike: both make the key come from the
        // server. Example: passing new byte[0] fetches the mapping named "CustodianKey" for
        // custodianClientId through this parent shell's cached CustodianMappingService, while a
        // non-empty array is used exactly as given.
        if (custodianKey == null || custodianKey.length == 0) {
            CustodianMapping custodianMapping = getCustodianMappingService().getCustodianMapping(
                    custodianClientId, "CustodianKey");
            custodianKey = custodianMapping.getCustodianKey();
        }

        // The login runs on the custodian shell, so after it returns that shell's login state
        // holds the custodian session while this shell's state is untouched.
        custodianClientShell.getLoginService().custodianKeyLogin(
                custodianClientId,
                custodianKey);

        // The invoice right is checked through this parent shell's proxy for an INSERT right of
        // the client id toward the custodian id; when it is missing, the custodian shell's cached
        // invoice service initialises the custodian's access control.
        String custodianId = custodianClientShell.getLoginState().getCustodianId();
        if (!getBackendProxyFactory()
                .createProxy("Invoice", com.jalmenex.life.invoice.api.AccessControlService.class)
                .hasAccessControlRight(AccessControlType.INSERT,
                                        custodianClientId,
                                        custodianId)) {
            custodianClientShell.getInvoiceService().initializeAccessControlForCustodian();
        }
        // Unlike the invoice check, the medical-data insert right is checked through the custodian
        // shell's own proxy. When it is missing, insert is granted first and then access, both
        // through the custodian shell's cached MedicalAccessControlService.
        if (!custodianClientShell.getBackendProxyFactory()
                .createProxy("MedicalData", com.jalmenex.life.medicaldata.api.RightsService.class)
                .hasInsertRight(custodianClientId, custodianId)) {
            custodianClientShell.getMedicalAccessControlService().grantInsert(custodianId);
            custodianClientShell.getMedicalAccessControlService().grantAccess(custodianId);
        }

        return custodianClientShell;
    }

    /**
     * Returns the session service.
     */
    public LifeSessionService getLifeSessionService() {
        // The same session object for the whole life of the shell; only the LoginState inside it
        // is replaced by setLoginState and setLoginContext.
        return lifeSessionService;
    }

    @Nonnull
    public LoginState getLoginState() {
        // Many methods chain directly off this result, for example getPermissionsToken,
        // getClassificationKey and the custodian builder, so they rely on a login state being
        // present.
        return lifeSessionService.getLoginState();
    }

    protected void setLoginState(@Nonnull final LoginState value) {
        // Stores the given object itself, unlike the public setLoginContext which stores a clone;
        // clone() passes a state it has already cloned.
        getLifeSessionService().setLoginState(value);
    }

    private boolean relogin() throws AuthenticationException {
        // Tried first: when an admin hash is present the shell relogs in with the claim and that
        // hash and stops, whatever other secrets the state holds.
        if (getLifeSessionService().getLoginState().getAdminHash() != null) {
            // getRawLoginService builds a new LoginServiceImpl on each call, so relogin does not
            // use the cached LoginService from the registry.
            getRawLoginService().internalRelogin(
                    getLifeSessionService().getLoginState().getClaim(),
                    getLifeSessionService().getLoginState().getAdminHash());
            return true;
        }
        // Second: a pro-user id triggers a pro-user relogin with the pro-user claim, key and
        // authentication key.
        if (getLifeSessionService().getLoginState().getProUserId() != null) {
            getRawLoginService().proUserRelogin(
                    getLifeSessionService().getLoginState().getProUserClaim(),
                    getLifeSessionService().getLoginState().getProUserKey(),
                    getLifeSessionService().getLoginState().getProUserAuthenticationKey());
            // If the state also carries a personal credential key, the method continues past this
            // point and performs a second relogin below. Example: a pro user with a credential key
            // causes two relogin calls; without one, the method returns after the first.
            if (getLifeSessionService().getLoginState().getCredentialKey() == null) {
                return true;
            }
        }
        // Third: the credential-key path relogs in with the claim, claim type, credential key and
        // authentication key, passing false as the last argument.
        if (getLifeSessionService().getLoginState().getCredentialKey() != null) {
            getRawLoginService().internalRelogin(
                    getLifeSessionService().getLoginState().getClaim(),
                    getLifeSessionService().getLoginState().getClaimType(),
                    getLifeSessionService().getLoginState().getCredentialKey(),
                    getLifeSessionService().getLoginState().getAuthenticationKey(),
                    false);
            return true;
        }
        // No admin hash, pro-user id or credential key means there is nothing to relogin with;
        // clone() ignores this return value.
        return false;
    }

    private String getArtifactId() {
        // Constant artifact id, used by the constructor to look up the SDK version.
        return "cgm-life-sdk-java";
    }

    /**
     * Get or create classification key of a patient and return it.<br/>
     * This is a convenience method for {@link PatientService#calculateClassificationKey(String)}<br/>
     *
     * @param patientId mdoId of the patient
     * @return byte array of the key
     * @throws GeneralSecurityException
     */
    public byte[] getClassificationKey(String patientId) throws GeneralSecurityException {
        // Cache-then-compute on the login state: the first call for a patient id asks the cached
        // PatientService to calculate the key and stores it; later calls return the stored key
        // with no backend work. A GeneralSecurityException from the calculation propagates and
        // nothing is stored; if the calculation returns null, every call recomputes.
        if (getLifeSessionService().getLoginState().getClassificationKey(patientId) == null) {
            getLifeSessionService().getLoginState().setClassificationKey(
                    patientId, this.getPatientService().calculateClassificationKey(patientId));
        }
        // Read back from the login state rather than from the calculation result, so the caller
        // always gets what the state actually holds.
        return getLifeSessionService().getLoginState().getClassificationKey(patientId);
    }

    /**
     * Sets the client session. If the client session is set, this client will
     * use it to store sensitive data during the session. Note that it is
     * recommended to encrypt the client session and to secure the access to
     * the client session.
     */
    public void setClientSession(ClientSession session) {
        // Passed straight to the RestClient; only this shell's client is affected, and clone and
        // cloneContext do not copy the session.
        http.setClientSession(session);
    }

    public void dispose() {
        // Releases only the RestClient; the service registries, lazily built fields and the static
        // executor are not touched.
        http.dispose();
    }

    /**
     * If false this client will not manage the client session on its own.
     */
    public void setEnableCustomSessionManagement(boolean enableCustomSessionManagement) {
        // A setting of this shell's RestClient only; clone and cloneContext do not carry it over.
        http.setEnableCustomSessionManagement(enableCustomSessionManagement);
    }

    /**
     * Sets the connection timeout in milliseconds.
     *
     * @param connectionTimeout timeout in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
        // Applies to this shell's RestClient only; clone and cloneContext construct new shells
        // without copying the timeout.
        http.setConnectionTimeout(connectionTimeout);
    }

    /**
     * Informs the server about the app id.
     *
     * @param appId identification string
     */
    public void setAppId(String appId, String appVersion, String appPlatform) {
        // getAppId and getAppPlatform read these values back through the RestClient's OAuthInfo,
        // and clone, cloneContext and instantiateAnonymousShell copy them from there.
        http.setAppId(appId, appVersion, appPlatform);
    }

    public void setDeviceId(String deviceId) {
        // Forwarded to the RestClient; clone and cloneContext do not call this method on the new
        // shell.
        http.setDeviceId(deviceId);
    }

    /**
     * Set the API key.
     *
     * @param apiKey
     */
    public void setApiKey(String apiKey) {
        // clone and cloneContext read the API key back from the RestClient's OAuthInfo to give it
        // to the new shell.
        http.setApiKey(apiKey);
    }

    /**
     * Returns the locale.
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Sets the locale.
     */
    public void setLocale(String value) {
        // The field is updated before anything else, so getLocale reflects the new value even if
        // the backend call below fails.
        locale = value;
        http.setLocale(value);
        // Reads the client's server, not this shell's field; setServer keeps the two in step.
        // Example: new Shell() then setLocale("de") makes no remote call; after setServer the
        // backend has still not been told, because setServer does not resend the locale, so
        // setLocale must be called again or after the server is set.
        String sv = http.getServer();
        if (sv != null && !sv.isEmpty()) {
            // The locale is only passed to the backend once a server is set.
            getBackendProxyFactory()
                    .createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class)
                    .setLocale(value);
        }
    }

    /**
     * Returns the server URL.
     */
    public String getServer() {
        return server;
    }

    /**
     * Sets the server URL.
     */
    public void setServer(String value) {
        server = value;
        // Only the server changes; a locale set earlier is not sent to the backend by this method.
        http.setServer(server);
    }

    public String getVersion() {
        // The version looked up once by the constructor.
        return sdkVersion;
    }

    /**
     * Sets the login context to a copy of the given login state.
     */
    public void setLoginContext(@Nonnull final LoginState loginState) {
        // A clone is stored so later changes to the caller's object do not alter this shell's
        // session; how much is shared depends on LoginState.clone.
        lifeSessionService.setLoginState(loginState.clone());
    }

    public Map<String, Map<String, Collection<byte[]>>> getEncryptedClassifications() {
        // Reads straight from the current login state, so the result follows any later login or
        // context change.
        return getLifeSessionService().getLoginState().getEncryptedClassifications();
    }

    public boolean isLoggedIn() {
        // Being logged in means a login state exists and carries a participant id; a state without
        // a participant id counts as not logged in, and clone() uses this test to decide whether
        // to relogin.
        return getLifeSessionService().getLoginState() != null
                && getLifeSessionService().getLoginState().getParticipantId() != null;
    }

    /**
     * Calculates or returns cached pseudonym for the given DssProjectId.
     *
     * @param dssProjectId
     * @return pseudonym
     */
    public byte[] getPseudonym(String dssProjectId) {
        // The shell only supplies a fresh ServiceInformation proxy; the login state decides
        // whether to compute the pseudonym for the project id or return one it already holds.
        return getLifeSessionService().getLoginState().getPseudonym(
                dssProjectId,
                getBackendProxyFactory().createProxy("ServiceInformation", com.jalmenex.life.serviceinformation.api.ServiceInformationService.class));
    }

    /**
     * Returns cached DocumentDownloadInfo for given documentMdoId if the cache is available.
     * Returns null otherwise.
     *
     * @param documentMdoId ID of document to get from cache.
     * @return cached content of given document or null
     */
    public DocumentDownloadInfo getDocumentDownloadInfo(String documentMdoId) {
        // Either a missing login state or a missing cache yields null, the same result as a cache
        // miss, so callers cannot tell the three cases apart.
        if (getLifeSessionService().getLoginState() != null &&
             getLifeSessionService().getLoginState().getDownloadDocumentInfoCache() != null) {

            return getLifeSessionService().getLoginState().getDownloadDocumentInfoCache().get(documentMdoId);
        }
        return null;
    }

    /**
     * Caches DocumentDownloadInfo for given documentMdoId if the cache is available. Does nothing otherwise.
     *
     * @param documentMdoId ID of document to be stored in the cache
     * @param info DocumentDownloadInfo of the given document
     */
    public void keepDocumentDownloadInfo(String documentMdoId, DocumentDownloadInfo info) {
        // Without a login state or cache the info is dropped silently; no error is raised.
        if (getLifeSessionService().getLoginState() != null &&
            getLifeSessionService().getLoginState().getDownloadDocumentInfoCache() != null) {

            getLifeSessionService().getLoginState().getDownloadDocumentInfoCache().put(documentMdoId, info);
        }
    }

    /**
     * Invalidates cached DocumentDownloadInfo for document with given <code>documentMdoId</code>.
     *
     * @param documentMdoId ID of document whose download info should be purged
     */
    public void invalidateDocumentDownloadInfo(String documentMdoId) {
        // Guarded the same way as the other cache methods, so with no login state or cache this
        // does nothing.
        if (getLifeSessionService().getLoginState() != null &&
            getLifeSessionService().getLoginState().getDownloadDocumentInfoCache() != null) {

            getLifeSessionService().getLoginState().getDownloadDocumentInfoCache().remove(documentMdoId);
        }
    }

    /**
     * Returns true if the client signs and verifies the data received
     * from the server.
     */
    public boolean isVerifySignatures() {
        // Only the flag is stored here; nothing else in this class reads it apart from this
        // getter.
        return verifySignatures;
    }

    /**
     * Sets the flag whether the client shall sign and verify data.
     * NOT recommended to use this unless you know what you are doing!
     * Use {@link #instantiateAnonymousShell()} instead!
     */
    public void setVerifySignatures(boolean value) {
        // The value lives only in this shell; clone and cloneContext leave the new shell at false,
        // and instantiateAnonymousShell sets true.
        verifySignatures = value;
    }

    public byte[] getPermissionsToken() {
        // Held in the login state rather than the shell, so setLoginContext or a clone carries or
        // replaces it with the rest of the session.
        return getLifeSessionService().getLoginState().getPermissionsToken();
    }

    /**
     * Sets the permissions token received from setting permissions.
     */
    public void setPermissionsToken(byte[] value) {
        // Writes into the current login state, so the token is lost when that state is replaced.
        getLifeSessionService().getLoginState().setPermissionsToken(value);
    }

    /**
     * @deprecated use {@code getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
     * com.jalmenex.life.analysis.api.DataAnalysisService.class, false)} instead.
     */
    @Deprecated
    public DataAnalysisService getDataAnalysisService() {
        // Passes false, so no token refresh is requested.
        return getDataAnalysisService(false);
    }

    /**
     * @deprecated use {@code getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
     * com.jalmenex.life.analysis.api.DataAnalysisMaintenanceService.class, refreshToken)}
     * instead.
     *
     * @param refreshToken Indicates whether the data analysis token shall be refreshed.
     */
    @Deprecated
    public DataAnalysisMaintenanceService getDataAnalysisMaintenanceService(boolean refreshToken) {
        // The refresh flag is passed through untouched; what refreshing means is handled inside
        // the proxy factory.
        return backendProxyFactory.createProxyForDataAnalysis(
                "Analysis", com.jalmenex.life.analysis.api.DataAnalysisMaintenanceService.class, refreshToken);
    }

    /**
     * @deprecated use {@code getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
     * com.jalmenex.life.analysis.api.DataAnalysisMaintenanceService.class, false)} instead.
     */
    @Deprecated
    public DataAnalysisMaintenanceService getDataAnalysisMaintenanceService() {
        // Passes false, so no token refresh is requested.
        return getDataAnalysisMaintenanceService(false);
    }

    /**
     * @deprecated use {@code getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
     * com.jalmenex.life.analysis.api.DataAnalysisService.class, refreshToken)}
     * instead.
     * @param refreshToken Indicates whether the data analysis token shall be refreshed.
     */
    @Deprecated
    public DataAnalysisService getDataAnalysisService(boolean refreshToken) {
        // Same factory method as the maintenance variant, differing only in the interface
        // requested.
        return backendProxyFactory.createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.DataAnalysisService.class, refreshToken);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Statistics",
     * com.jalmenex.life.statistics.api.LifeClientStatisticsService.class)} instead.
     */
    @Deprecated
    protected com.jalmenex.life.statistics.api.LifeClientStatisticsService getClientStatisticsServiceEncrypted() {
        // Protected, so subclasses and this package can call it; getClientStatisticsService builds
        // its own proxy of the same interface instead of calling this.
        return backendProxyFactory.createProxy("Statistics", com.jalmenex.life.statistics.api.LifeClientStatisticsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * com.jalmenex.life.participant.api.ParticipantLookupService.class)} instead.
     */
    @Deprecated
    protected com.jalmenex.life.participant.api.ParticipantLookupService getParticipantLookupServiceEncrypted() {
        // getParticipantLookupService builds its own proxy of the same interface rather than
        // calling this method.
        return backendProxyFactory.createProxy("Participant", com.jalmenex.life.participant.api.ParticipantLookupService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * com.jalmenex.life.appointment.api.AppointmentService.class)} instead.
     */
    @Deprecated
    protected com.jalmenex.life.appointment.api.AppointmentService getAppointmentServiceEncrypted() {
        // getAppointmentService, getAppointmentCryptoService and getAppointmentStorage each
        // request their own proxy of this same interface.
        return backendProxyFactory.createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class);
    }

    /**
     * @deprecated Use {@link #getPharmacyOrderService()} instead.
     */
    @Deprecated
    protected com.jalmenex.life.pharmacy.api.PharmacyOrderService getPharmacyOrderServiceEncrypted() {
        // The same backend and interface that getPharmacyOrderService wraps in its client
        // implementation.
        return backendProxyFactory.createProxy("Pharmacy", com.jalmenex.life.pharmacy.api.PharmacyOrderService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * AppointmentConfigService.class)} instead.
     */
    @Deprecated
    public AppointmentConfigService getAppointmentConfigService() {
        // getStatisticsService requests its own proxy of this interface when it is first built.
        return backendProxyFactory.createProxy("Appointment", AppointmentConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * com.jalmenex.life.appointment.api.LocationService.class)} instead.
     */
    @Deprecated
    public LocationService getLocationService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Appointment", com.jalmenex.life.appointment.api.LocationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * com.jalmenex.life.appointment.api.CalendarAccessService.class)} instead.
     */
    @Deprecated
    public CalendarAccessService getCalendarAccessService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Appointment", CalendarAccessService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * com.jalmenex.life.appointment.api.AppointmentDirectoryService.class)} instead.
     */
    @Deprecated
    public AppointmentDirectoryService getAppointmentDirectoryService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Appointment", AppointmentDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Teleconsultation", ElViService.class)} instead.
     */
    @Deprecated
    public ElViService getElViService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Teleconsultation", ElViService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("AppStore",
     * com.jalmenex.life.appstore.api.AppPermissionsService.class)} instead.
     */
    @Deprecated
    public AppPermissionsService getAppPermissionsService() {
        return backendProxyFactory.createProxy("AppStore", AppPermissionsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("AppStore",
     * com.jalmenex.life.appstore.api.AppService.class)} instead.
     */
    @Deprecated
    public AppService getAppService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("AppStore", AppService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.CatalogAdminService.class)} instead.
     */
    @Deprecated
    public CatalogAdminService getCatalogAdminService() {
        return backendProxyFactory.createProxy("Catalogs", CatalogAdminService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.CatalogService.class)} instead.
     */
    @Deprecated
    public CatalogService getCatalogService() {
        // getDialogService requests its own Catalogs proxy of this interface when it is first
        // built.
        return backendProxyFactory.createProxy("Catalogs", CatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.CountryCatalogService.class)} instead.
     */
    @Deprecated
    public CountryCatalogService getCountryCatalogService() {
        return backendProxyFactory.createProxy("Catalogs", CountryCatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.SecurityQuestionCatalogService.class)} instead.
     */
    @Deprecated
    public SecurityQuestionCatalogService getSecurityQuestionCatalogService() {
        return backendProxyFactory.createProxy("Catalogs", SecurityQuestionCatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.StandardAppointmentTypeCatalogService.class)} instead.
     */
    @Deprecated
    public StandardAppointmentTypeCatalogService getStandardAppointmentTypeCatalogService() {
        return backendProxyFactory.createProxy("Catalogs", StandardAppointmentTypeCatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.InsuranceTypeCatalogService.class)} instead.
     */
    @Deprecated
    public InsuranceTypeCatalogService getInsuranceTypeCatalogService() {
        return backendProxyFactory.createProxy("Catalogs", InsuranceTypeCatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * com.jalmenex.life.catalogs.api.AidAgencyDirectoryService.class)} instead.
     */
    @Deprecated
    public AidAgencyDirectoryService getAidAgencyDirectoryService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Catalogs", AidAgencyDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Catalogs",
     * AidAgencyCatalogService.class)} instead.
     */
    @Deprecated
    AidAgencyCatalogService getRemoteAidAgencyCatalogService() {
        // Package-private; getRawAidAgencyService uses it to build the client aid agency service.
        return backendProxyFactory.createProxy("Catalogs", AidAgencyCatalogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("ClearingHouse",
     * com.jalmenex.life.clearinghouse.api.ClearingHouseDirectoryService.class)} instead.
     */
    @Deprecated
    public ClearingHouseDirectoryService getClearingHouseDirectoryService() {
        return backendProxyFactory.createProxy("ClearingHouse", ClearingHouseDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("ClearingHouse",
     * com.jalmenex.life.clearinghouse.api.ClearingHouseService.class)} instead.
     */
    @Deprecated
    public ClearingHouseService getClearingHouseService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("ClearingHouse", ClearingHouseService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("AuditLog",
     * com.jalmenex.life.auditlog.api.AuditlogEntryService.class)} instead.
     */
    @Deprecated
    public AuditlogEntryService getAuditlogEntryService() {
        return backendProxyFactory.createProxy("AuditLog", AuditlogEntryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Communication",
     * com.jalmenex.life.communication.api.MessagingTemplateService.class)} instead.
     */
    @Deprecated
    public MessagingTemplateService getMessagingTemplateService() {
        return backendProxyFactory.createProxy("Communication", MessagingTemplateService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Contract",
     * com.jalmenex.life.contract.api.ContractService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.contract.api.ContractService getContractService() {
        // isAnalysisEnabled, getStatisticsService and the contract service implementations request
        // their own proxies of this same interface.
        return backendProxyFactory.createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Survey",
     * com.jalmenex.life.survey.api.SurveyService.class)} instead.
     */
    @Deprecated
    public SurveyService getSurveyService() {
        return backendProxyFactory.createProxy("Survey", SurveyService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Survey",
     * SurveyConfigService.class)} instead.
     */
    @Deprecated
    public SurveyConfigService getSurveyConfigService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Survey", SurveyConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Dialog",
     * com.jalmenex.life.dialog.api.DialogService.class)} instead.
     */
    @Deprecated
    private com.jalmenex.life.dialog.api.DialogService getPlatformDialogService() {
        // Private; getDialogService uses it as the remote half of DialogServiceImpl.
        return backendProxyFactory.createProxy("Dialog", com.jalmenex.life.dialog.api.DialogService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.PracticePatientService.class)} instead.
     */
    @Deprecated
    private com.jalmenex.life.security.api.PracticePatientService getPlatformPracticePatientService() {
        // Private; getPracticePatientService wraps it in PracticePatientServiceImpl.
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.PracticePatientService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Appointment",
     * com.jalmenex.life.appointment.api.LifeClientAppointmentService.class)} instead.
     */
    @Deprecated
    protected com.jalmenex.life.appointment.api.LifeClientAppointmentService getClientAppointmentService() {
        // Protected; getLifeClientAppointmentService wraps it in LifeClientAppointmentServiceImpl.
        return backendProxyFactory.createProxy("Appointment", com.jalmenex.life.appointment.api.LifeClientAppointmentService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Dialog",
     * DialogConfigService.class)} instead.
     */
    @Deprecated
    public DialogConfigService getDialogConfigService() {
        // getStatisticsService calls this getter for one of its collaborators.
        return backendProxyFactory.createProxy("Dialog", DialogConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Drug",
     * DrugMaintenanceService.class)} instead.
     */
    @Deprecated
    public DrugMaintenanceService getDrugMaintenanceService() {
        return backendProxyFactory.createProxy("Drug", DrugMaintenanceService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Drug",
     * DrugService.class)} instead.
     */
    @Deprecated
    public DrugService getDrugService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Drug", DrugService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Drug",
     * IfapService.class)} instead.
     */
    @Deprecated
    public IfapService getIfapService() {
        return backendProxyFactory.createProxy("Drug", IfapService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("IDM",
     * UserService.class)} instead.
     */
    @Deprecated
    public UserService getUserService() {
        return backendProxyFactory.createProxy("IDM", UserService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("News",
     * com.jalmenex.life.news.api.HintService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.news.api.HintService getPlatformHintService() {
        // getHintService wraps this proxy in HintServiceImpl the first time it is built.
        return backendProxyFactory.createProxy("News", com.jalmenex.life.news.api.HintService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Insurance",
     * InsuranceService.class)} instead.
     */
    @Deprecated
    public InsuranceService getInsuranceService() {
        return backendProxyFactory.createProxy("Insurance", InsuranceService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Insurance",
     * com.jalmenex.life.insurance.api.InsuranceDirectoryService.class)} instead.
     */
    @Deprecated
    public InsuranceDirectoryService getInsuranceDirectoryService() {
        return backendProxyFactory.createProxy("Insurance", InsuranceDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Invoice",
     * com.jalmenex.life.invoice.api.InvoiceService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.invoice.api.InvoiceService getPlatformInvoiceService() {
        // getInvoiceService and getRawInvoiceService pass this proxy into InvoiceServiceImpl.
        return backendProxyFactory.createProxy("Invoice", com.jalmenex.life.invoice.api.InvoiceService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Invoice",
     * com.jalmenex.life.invoice.api.InsuredPersonService.class)} instead.
     */
    @Deprecated
    public InsuredPersonService getPlatformInsuredPersonService() {
        return backendProxyFactory.createProxy("Invoice", InsuredPersonService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Invoice",
     * com.jalmenex.life.invoice.api.AccessControlService.class)} instead.
     */
    @Deprecated
    public AccessControlService getAccessControlService() {
        // The custodian builder requests its own proxy of this interface to check invoice INSERT
        // rights.
        return backendProxyFactory.createProxy("Invoice", com.jalmenex.life.invoice.api.AccessControlService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Invoice",
     * com.jalmenex.life.invoice.api.PaymentReminderConfigurationService.class)} instead.
     */
    @Deprecated
    public PaymentReminderConfigurationService getPaymentReminderConfigurationService() {
        return backendProxyFactory.createProxy("Invoice", PaymentReminderConfigurationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Invoice",
     * com.jalmenex.life.invoice.api.RightService.class)} instead.
     */
    @Deprecated
    public RightService getRightService() {
        return backendProxyFactory.createProxy("Invoice", RightService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.MedicalDataPermissionService.class)} instead.
     */
    @Deprecated
    public MedicalDataPermissionService getMedicalDataPermissionService() {
        return backendProxyFactory.createProxy("MedicalData", MedicalDataPermissionService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.MedicalViewService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.medicaldata.api.MedicalViewService getMedicalViewServiceEncrypted() {
        return backendProxyFactory.createProxy("MedicalData", com.jalmenex.life.medicaldata.api.MedicalViewService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.MetaModelService.class)} instead.
     */
    @Deprecated
    public MetaModelService getMetaModelService() {
        return backendProxyFactory.createProxy("MedicalData", MetaModelService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * RightsService.class)} instead.
     */
    @Deprecated
    public RightsService getMedicalRightService() {
        // getPatientService, getMedicalService, getAccountService and the data-sharing services
        // each request their own proxy of this interface.
        return backendProxyFactory.createProxy("MedicalData", RightsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.MedicalDataService.class)} instead.
     */
    @Deprecated
    public MedicalDataService getMedicalDataService() {
        // getMedicalService, getEmergencyService and getPermissionsService each request their own
        // proxy of this interface.
        return backendProxyFactory.createProxy("MedicalData", MedicalDataService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.FHIRDataService.class)} instead.
     */
    @Deprecated
    public FHIRDataService getFHIRDataService() {
        return backendProxyFactory.createProxy("MedicalData", FHIRDataService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.ActionService.class)} instead.
     */
    @Deprecated
    public ActionService getActionService() {
        return backendProxyFactory.createProxy("MedicalData", ActionService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.EmergencyDataService.class)} instead.
     */
    @Deprecated
    public EmergencyDataService getEmergencyDataService() {
        // getEmergencyService requests its own proxy of this interface.
        return backendProxyFactory.createProxy("MedicalData", EmergencyDataService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.PreferredViewerService.class)} instead.
     */
    @Deprecated
    public PreferredViewerService getPreferredViewerService() {
        return backendProxyFactory.createProxy("MedicalData", PreferredViewerService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalSupply",
     * com.jalmenex.life.medicalsupply.api.MedicalAidService.class)} instead.
     */
    @Deprecated
    public MedicalAidService getMedicalAidService() {
        return backendProxyFactory.createProxy("MedicalSupply", MedicalAidService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalSupply",
     * com.jalmenex.life.medicalsupply.api.MedicalSupplyDirectoryService.class)} instead.
     */
    @Deprecated
    public MedicalSupplyDirectoryService getMedicalSupplyDirectoryService() {
        return backendProxyFactory.createProxy("MedicalSupply", MedicalSupplyDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalSupply",
     * com.jalmenex.life.medicalsupply.api.MedicalSupplyService.class)} instead.
     */
    @Deprecated
    public MedicalSupplyService getMedicalSupplyService() {
        return backendProxyFactory.createProxy("MedicalSupply", MedicalSupplyService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Resources",
     * ResourcesService.class)} instead.
     */
    @Deprecated
    public ResourcesService getResourcesService() {
        return backendProxyFactory.createProxy("Resources", ResourcesService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Metrics",
     * com.jalmenex.life.metrics.api.TrackingService.class)} instead.
     */
    @Deprecated
    public TrackingService getTrackingService() {
        return backendProxyFactory.createProxy("Metrics", TrackingService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * com.jalmenex.life.messaging.api.DirectConnectionService.class)} instead.
     */
    @Deprecated
    private com.jalmenex.life.messaging.api.DirectConnectionService getPlatformDirectConnectionService() {
        // Private; getDirectConnectionService passes it into every new
        // DirectConnectionServiceImpl.
        return backendProxyFactory.createProxy("Messaging", com.jalmenex.life.messaging.api.DirectConnectionService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * NotificationService.class)} instead.
     */
    @Deprecated
    public NotificationService getNotificationService() {
        return backendProxyFactory.createProxy("Messaging", NotificationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * TemplateService.class)} instead.
     */
    @Deprecated
    public TemplateService getTemplateService() {
        return backendProxyFactory.createProxy("Messaging", TemplateService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * com.jalmenex.life.messaging.api.NewsletterService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.messaging.api.NewsletterService getPlatformNewsletterService() {
        return backendProxyFactory.createProxy("Messaging", com.jalmenex.life.messaging.api.NewsletterService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * NewsletterDirectoryService.class)} instead.
     */
    @Deprecated
    public NewsletterDirectoryService getNewsletterDirectoryService() {
        return backendProxyFactory.createProxy("Messaging", NewsletterDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * MailingService.class)} instead.
     */
    @Deprecated
    public MailingService getMailingService() {
        return backendProxyFactory.createProxy("Messaging", MailingService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * MessagingService.class)} instead.
     */
    @Deprecated
    public MessagingService getMessagingService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Messaging", MessagingService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * AdvertisingService.class)} instead.
     */
    @Deprecated
    public AdvertisingService getAdvertisingService() {
        return backendProxyFactory.createProxy("Messaging", AdvertisingService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("News",
     * NewsService.class)} instead.
     */
    @Deprecated
    public NewsService getNewsService() {
        return backendProxyFactory.createProxy("News", NewsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("News",
     * HintDirectoryService.class)} instead.
     */
    @Deprecated
    public HintDirectoryService getHintDirectoryService() {
        return backendProxyFactory.createProxy("News", HintDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("News",
     * ContentService.class)} instead.
     */
    @Deprecated
    public ContentService getContentService() {
        return backendProxyFactory.createProxy("News", ContentService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * BlacklistParticipantService.class)} instead.
     */
    @Deprecated
    public BlacklistParticipantService getBlacklistParticipantService() {
        return backendProxyFactory.createProxy("Participant", BlacklistParticipantService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * InstitutionAdminService.class)} instead.
     */
    @Deprecated
    public InstitutionAdminService getInstitutionAdminService() {
        return backendProxyFactory.createProxy("Participant", InstitutionAdminService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * TodoService.class)} instead.
     */
    @Deprecated
    public TodoService getTodoService() {
        return backendProxyFactory.createProxy("Participant", TodoService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * com.jalmenex.life.participant.api.ProfileService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.participant.api.ProfileService getPlatformProfileService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Participant", com.jalmenex.life.participant.api.ProfileService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * IdentificationService.class)} instead.
     */
    @Deprecated
    public IdentificationService getIdentificationService() {
        return backendProxyFactory.createProxy("Participant", IdentificationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Identification",
     * com.jalmenex.is.identification.api.IdentService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.is.identification.api.IdentService getPlatformIdentService() {
        // Served by the "Identification" backend; getIdentService wraps it in IdentServiceImpl.
        return backendProxyFactory.createProxy("Identification", com.jalmenex.is.identification.api.IdentService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * TempExternalIdentService.class)} instead.
     */
    @Deprecated
    public TempExternalIdentService getTempExternalIdentService() {
        return backendProxyFactory.createProxy("Participant", TempExternalIdentService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * ExternalUserIdService.class)} instead.
     */
    @Deprecated
    public ExternalUserIdService getExternalUserIdService() {
        return backendProxyFactory.createProxy("Participant", ExternalUserIdService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * PostidentService.class)} instead.
     */
    @Deprecated
    public PostidentService getPostidentService() {
        return backendProxyFactory.createProxy("Participant", PostidentService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * com.jalmenex.life.participant.api.MatchingRequestService.class)} instead. <br/>This method is used by
     * {@link MatchingRequestService}.
     */
    @Deprecated
    com.jalmenex.life.participant.api.MatchingRequestService getRemoteMatchingRequestService() {
        // Package-private; getMatchingRequestService and getRawMatchingRequestService use it as
        // their remote half.
        return backendProxyFactory.createProxy("Participant", com.jalmenex.life.participant.api.MatchingRequestService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * com.jalmenex.life.participant.api.CustodianMappingService.class)} instead.
     */
    @Deprecated
    com.jalmenex.life.participant.api.CustodianMappingService getRemoteCustodianMappingService() {
        // Package-private; getRawCustodianMappingService requests its own proxy of this interface
        // rather than calling this method.
        return backendProxyFactory.createProxy("Participant", com.jalmenex.life.participant.api.CustodianMappingService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Participant",
     * com.jalmenex.life.participant.api.ParticipantSecretService.class)} instead. <br/>This method is used by
     * {@link ParticipantSecretService}.
     */
    @Deprecated
    com.jalmenex.life.participant.api.ParticipantSecretService getRemoteParticipantSecretService() {
        // Package-private; getRawParticipantSecretService uses it as the remote half of
        // ParticipantSecretServiceImpl.
        return backendProxyFactory.createProxy("Participant", com.jalmenex.life.participant.api.ParticipantSecretService.class);
    }

    /**
     * @deprecated This service should not be used by clients.
     */
    @Deprecated
    ParticipantAidAgencyService getRemoteParticipantAidAgencyService() {
        // Package-private; getRawAidAgencyService passes it to AidAgencyServiceImpl together with
        // the catalog proxy.
        return backendProxyFactory.createProxy("Participant", ParticipantAidAgencyService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Pharmacy",
     * com.jalmenex.life.pharmacy.api.PharmacyService.class)} instead.
     */
    @Deprecated
    public PharmacyService getPharmacyService() {
        return backendProxyFactory.createProxy("Pharmacy", com.jalmenex.life.pharmacy.api.PharmacyService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Pharmacy",
     * com.jalmenex.life.pharmacy.api.PharmacyDirectoryService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.pharmacy.api.PharmacyDirectoryService getPharmacyDirectoryService() {
        return backendProxyFactory.createProxy("Pharmacy", com.jalmenex.life.pharmacy.api.PharmacyDirectoryService.class);
    }

    /**
     * @return The cached pharmacy order service of the client.
     */
    public PharmacyOrderService getPharmacyOrderService() {
        // The registry key has no "Legacy" prefix; the cast relies on whatever is stored under
        // that key being a PharmacyOrderService.
        PharmacyOrderService result = (PharmacyOrderService) serviceRegistry.getService("PharmacyOrderService");
        if (result == null) {
            // Built once per shell around a fresh Pharmacy proxy and this shell; the registration
            // below makes later calls return this same instance.
            result = new PharmacyOrderServiceImpl(getBackendProxyFactory().createProxy("Pharmacy", com.jalmenex.life.pharmacy.api.PharmacyOrderService.class), this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Analysis",
     * com.jalmenex.life.analysis.api.CampaignCoverageInfoService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.analysis.api.CampaignCoverageInfoService getCampaignCoverageInfoService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Analysis", com.jalmenex.life.analysis.api.CampaignCoverageInfoService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Pki",
     * com.jalmenex.life.pki.api.CredentialService.class)} instead.
     */
    @Deprecated
    public CredentialService getCredentialService() {
        return backendProxyFactory.createProxy("Pki", CredentialService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Pki",
     * com.jalmenex.life.pki.api.ClaimService.class)} instead.
     */
    @Deprecated
    public ClaimService getClaimService() {
        return backendProxyFactory.createProxy("Pki", ClaimService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Pki",
     * com.jalmenex.life.pki.api.ParticipantService.class)} instead.
     */
    @Deprecated
    private ParticipantService getPlatformParticipantService() {
        // Private; getRawParticipantService wraps it in CachedParticipantServiceImpl.
        return backendProxyFactory.createProxy("Pki", ParticipantService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * PracticeService.class, http, false, new PracticeService[]{new
     * PracticeServiceAnalyzer(this)});} instead.
     */
    @Deprecated
    public PracticeService getPracticeService() {
        // Uses the longer factory overload with this shell's RestClient, false and a one-element
        // array holding a PracticeServiceAnalyzer built around this shell; each call creates a new
        // analyzer and proxy. getContactService and getRawContactService take their practice proxy
        // from here.
        return backendProxyFactory.createProxy("Practice", PracticeService.class, http, false, new PracticeService[] {new PracticeServiceAnalyzer(this)});
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * FavoritePracticesService.class, http, false, new FavoritePracticesService[0]);} instead.
     */
    @Deprecated
    public FavoritePracticesService getFavoritePracticesService() {
        // Same overload as getPracticeService but with an empty array, so no extra object is
        // attached.
        return backendProxyFactory.createProxy("Practice", FavoritePracticesService.class, http, false, new FavoritePracticesService[] {});
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * ContactsGroupService.class, http, false, new ContactsGroupService[0]);} instead.
     */
    @Deprecated
    public ContactsGroupService getContactsGroupService() {
        // Same overload as getPracticeService but with an empty array, so no extra object is
        // attached.
        return backendProxyFactory.createProxy("Practice", ContactsGroupService.class, http, false, new ContactsGroupService[] {});
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * PracticeDirectoryService.class);} instead.
     */
    @Deprecated
    public PracticeDirectoryService getPracticeDirectoryService() {
        return backendProxyFactory.createProxy("Practice", PracticeDirectoryService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * MatchService.class);} instead.
     */
    @Deprecated
    public MatchService getMatchService() {
        return backendProxyFactory.createProxy("Practice", MatchService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * com.jalmenex.life.practice.api.PracticeGroupService.class)} instead. <br/>For the
     * client implementation of {@link PracticeGroupService} use
     * {@link #getClientPracticeGroupService()}.
     */
    @Deprecated
    public com.jalmenex.life.practice.api.PracticeGroupService getPracticeGroupService() {
        // Returns the bare remote proxy; getClientPracticeGroupService and
        // getLifeClientPracticeGroupService wrap proxies of this same interface in client
        // implementations.
        return backendProxyFactory.createProxy("Practice", com.jalmenex.life.practice.api.PracticeGroupService.class);
    }

    /**
     * @return The practice group service implementation for the client.
     */
    public PracticeGroupService getClientPracticeGroupService() {
        PracticeGroupService result = (PracticeGroupService) serviceRegistry.getService("PracticeGroupService");
        if (result == null) {
            // Wraps a Practice proxy together with this shell; cached under
            // "PracticeGroupService", separate from the life-client variant.
            result = new PracticeGroupServiceImpl(this, getBackendProxyFactory().createProxy("Practice", com.jalmenex.life.practice.api.PracticeGroupService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The life client practice group service implementation.
     */
    public LifeClientPracticeGroupService getLifeClientPracticeGroupService() {
        LifeClientPracticeGroupService result = (LifeClientPracticeGroupService) serviceRegistry.getService("LifeClientPracticeGroupService");
        if (result == null) {
            // A separate implementation with its own registry key and its own proxy of the same
            // remote interface, so it does not share an instance with
            // getClientPracticeGroupService.
            result = new LifeClientPracticeGroupServiceImpl(this, getBackendProxyFactory().createProxy("Practice",
                    com.jalmenex.life.practice.api.PracticeGroupService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Practice",
     * PracticeConfigService.class);} instead.
     */
    @Deprecated
    public PracticeConfigService getPracticeConfigService() {
        return backendProxyFactory.createProxy("Practice", PracticeConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Prescription",
     * PrescriptionConfigService.class);} instead.
     */
    @Deprecated
    public PrescriptionConfigService getPrescriptionConfigService() {
        // getStatisticsService requests its own proxy of this interface.
        return backendProxyFactory.createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Prescription",
     * com.jalmenex.life.prescription.api.PrescriptionService.class);} instead.
     */
    @Deprecated
    public com.jalmenex.life.prescription.api.PrescriptionService getPrescriptionServiceEncrypted() {
        return backendProxyFactory.createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("ProStorage",
     * com.jalmenex.life.prostorage.api.PatientManagementService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.prostorage.api.PatientManagementService getPatientManagementServiceEncrypted() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("ProStorage",
     * com.jalmenex.life.prostorage.api.PatientGroupService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.prostorage.api.PatientGroupService getPlatformPatientGroupService() {
        return backendProxyFactory.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Questionnaire",
     * QuestionnaireConfigService.class)} instead.
     */
    @Deprecated
    public QuestionnaireConfigService getQuestionnaireConfigService() {
        return backendProxyFactory.createProxy("Questionnaire", QuestionnaireConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Questionnaire",
     * com.jalmenex.life.questionnaire.api.QuestionnaireService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.questionnaire.api.QuestionnaireService getQuestionnaireServiceEncrypted() {
        return backendProxyFactory.createProxy("Questionnaire", com.jalmenex.life.questionnaire.api.QuestionnaireService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Recall",
     * com.jalmenex.life.recall.api.RecallService.class)} instead.
     */
    @Deprecated
    com.jalmenex.life.recall.api.RecallService getRecallServiceEncrypted() {
        return backendProxyFactory.createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Recall",
     * RecallConfigService.class)} instead.
     */
    @Deprecated
    public RecallConfigService getRecallConfigService() {
        return backendProxyFactory.createProxy("Recall", RecallConfigService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.TwoFactorAuthService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.security.api.TwoFactorAuthService getPlatformTwoFactorAuthService() {
        // getTwoFactorAuthService and getRawTwoFactorAuthService wrap this proxy in
        // TwoFactorAuthServiceImpl.
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.TwoFactorAuthService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * ProUserAdminService.class)} instead.
     */
    @Deprecated
    public ProUserAdminService getProUserAdminService() {
        return backendProxyFactory.createProxy("Security", ProUserAdminService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * ProUserRoleService.class)} instead.
     */
    @Deprecated
    public ProUserRoleService getProUserRoleService() {
        // getRawRegistrationService passes this proxy into RegistrationServiceImpl.
        return backendProxyFactory.createProxy("Security", ProUserRoleService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.AuthenticationService.class)} instead
     */
    @Deprecated
    public com.jalmenex.life.security.api.AuthenticationService getAuthenticationService() {
        // Several builders here, including getLoginService, getRawLoginService,
        // getEmergencyService, setLocale and the custodian builder, request their own proxies of
        // this interface.
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.AccountService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.security.api.AccountService getPlatformAccountService() {
        // getRawRegistrationService, getAccountService, getHcpService and getOrganizationService
        // each take a proxy from this getter.
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.AccountService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * TokenService.class)} instead.
     */
    @Deprecated
    public TokenService getTokenService() {
        // getCustomizedHintService requests its own proxy of this interface.
        return backendProxyFactory.createProxy("Security", TokenService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * TwoFactorAuthCookieService.class)} instead.
     */
    @Deprecated
    public TwoFactorAuthCookieService getTwoFactorAuthCookieService() {
        return backendProxyFactory.createProxy("Security", TwoFactorAuthCookieService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * ProUserService.class)} instead.
     */
    @Deprecated
    public ProUserService getProUserService() {
        return backendProxyFactory.createProxy("Security", ProUserService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("ServiceInformation",
     * com.jalmenex.life.serviceinformation.api.ServiceInformationService.class)} instead.
     */
    @Deprecated
    public ServiceInformationService getServiceInformationService() {
        // instantiateAnonymousShell and getPseudonym request their own proxies of this interface.
        return backendProxyFactory.createProxy("ServiceInformation", ServiceInformationService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("PushNotifications",
     * com.jalmenex.life.pushnotifications.api.WebsocketService.class)} instead.
     */
    @Deprecated
    public WebsocketService getWebsocketService() {
        return backendProxyFactory.createProxy("PushNotifications", WebsocketService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("PushNotifications",
     * com.jalmenex.life.pushnotifications.api.PushNotificationService.class)} instead.
     */
    @Deprecated
    public PushNotificationService getPushNotificationService() {
        return backendProxyFactory.createProxy("PushNotifications", PushNotificationService.class);
    }

    /**
     * The only getter of this group with no explanatory doc; like the others it returns a new
     * factory proxy on each call.
     */
    @Deprecated
    public com.jalmenex.life.contract.api.SupportClientSearchService getSupportClientSearchService() {
        return backendProxyFactory.createProxy("Contract", SupportClientSearchService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Statistics",
     * com.jalmenex.life.statistics.api.UsageStatisticsService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.statistics.api.UsageStatisticsService getUsageStatisticsService() {
        return backendProxyFactory.createProxy("Statistics", UsageStatisticsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Statistics",
     * com.jalmenex.life.statistics.api.UrlStatisticsService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.statistics.api.UrlStatisticsService getUrlStatisticsService() {
        return backendProxyFactory.createProxy("Statistics", UrlStatisticsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Messaging",
     * RegistrationReminderService.class)} instead.
     */
    @Deprecated
    public RegistrationReminderService getRegistrationReminderService() {
        return backendProxyFactory.createProxy("Messaging", RegistrationReminderService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.WorkflowWebsocketService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.security.api.WorkflowWebsocketService getPlatformWebsocketService() {
        // getRawRemoteWorkflowService passes this proxy into RemoteWorkflowServiceImpl.
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.WorkflowWebsocketService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("Security",
     * com.jalmenex.life.security.api.WorkflowInstanceService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.security.api.WorkflowInstanceService getWorkflowInstanceService() {
        return backendProxyFactory.createProxy("Security", com.jalmenex.life.security.api.WorkflowInstanceService.class);
    }

    /**
     * @return The cached patient group service of the client.
     */
    public PatientGroupService getPatientGroupService() {
        // Registry key "LegacyPatientGroupService"; the implementation is built from this shell
        // alone.
        PatientGroupService result = (PatientGroupService) serviceRegistry.getService("LegacyPatientGroupService");
        if (result == null) {
            result = new PatientGroupServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * Returns a new direct connection service. <b>Not cached.</b>
     */
    public DirectConnectionService getDirectConnectionService() {
        // A new implementation on every call, so any state it keeps is lost between calls.
        return new DirectConnectionServiceImpl(this, getPlatformDirectConnectionService());
    }

    private PatientServiceImpl getRawPatientService() {
        // Builds the same thing as getPatientService but without caching, so each call gets a
        // separate instance.
        return new PatientServiceImpl(this, getBackendProxyFactory().createProxy("MedicalData", RightsService.class));
    }

    private MedicalAccessControlServiceImpl getRawAccessControlService() {
        // A new implementation on every call, without the registry lookup that
        // getMedicalAccessControlService performs.
        return new MedicalAccessControlServiceImpl(this);
    }

    /**
     * Access to G3 Connectivity service.
     */
    public G3ConnectivityService getG3ConnectivityService() {
        // A new implementation around this shell on every call; nothing is cached.
        return new G3ConnectivityServiceImpl(this);
    }

    /**
     * Access to G3 Connectivity service.
     *
     * @deprecated Use {@link #getG3ConnectivityService()} instead.
     */
    @Deprecated
    protected com.jalmenex.life.prostorage.api.G3ConnectivityService getG3ConnectivityServiceEncrypted() {
        // Protected; the shell keeps no reference to the proxy.
        return backendProxyFactory.createProxy("ProStorage", com.jalmenex.life.prostorage.api.G3ConnectivityService.class);
    }

    private TwoFactorAuthServiceImpl getRawTwoFactorAuthService() {
        // Same construction as getTwoFactorAuthService but uncached.
        return new TwoFactorAuthServiceImpl(getPlatformTwoFactorAuthService(), this);
    }

    private InvoiceServiceImpl getRawInvoiceService() {
        // Same construction as getInvoiceService but uncached, sharing this shell's RestClient.
        return new InvoiceServiceImpl(this, http, getPlatformInvoiceService(),
                getBackendProxyFactory().createProxy("Invoice", InsuredPersonService.class));
    }

    MedicalServiceImpl getRawMedicalService() {
        // Same construction as getMedicalService but uncached; getRawContactService builds on it,
        // so a raw contact service never shares a medical service with the cached one.
        return new MedicalServiceImpl(this,
                getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class),
                getBackendProxyFactory().createProxy("MedicalData", RightsService.class),
                http,
                getBackendProxyFactory().createProxy("MedicalData", MetaModelService.class));
    }

    MedicalDataSharingService getRawMedicalDataSharingService() {
        // The sharing service itself is new, but its access-control collaborator is the cached one
        // from the registry.
        return new MedicalDataSharingServiceImpl(
                getBackendProxyFactory().createProxy("MedicalData", RightsService.class),
                getMedicalAccessControlService());
    }

    DataAnalysisInitialServiceImpl getRawDataAnalysisInitialService() {
        // New instance, but built on the cached medical service.
        return new DataAnalysisInitialServiceImpl(getMedicalService());
    }

    QuestionnaireServiceImpl getRawQuestionnaireService() {
        // Same construction as getQuestionnaireService but uncached.
        return new QuestionnaireServiceImpl(
                this,
                getBackendProxyFactory().createProxy("Questionnaire", com.jalmenex.life.questionnaire.api.QuestionnaireService.class),
                http);
    }

    private RecallServiceImpl getRawRecallService() {
        // A new implementation built from this shell alone.
        return new RecallServiceImpl(this);
    }

    ContactServiceImpl getRawContactService() {
        // Unlike getContactService, this wires a fresh MedicalServiceImpl, while the participant
        // lookup service comes from the registry and the practice proxy is new.
        return new ContactServiceImpl(getRawMedicalService(), getParticipantLookupService(), getPracticeService());
    }

    public LoginServiceImpl getRawLoginService() {
        // Public and uncached; relogin uses it. The LoginServiceImpl is new each time, but its
        // registration and remote workflow collaborators come from the registry, so they are
        // shared with the cached login service.
        return new LoginServiceImpl(this,
                getBackendProxyFactory().createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class),
                getRegistrationService(),
                getRemoteWorkflowService());
    }

    ContractServiceImpl getRawContractService() {
        // Same construction as getClientContractService but uncached.
        return new ContractServiceImpl(
                this,
                getBackendProxyFactory().createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class));
    }

    ProfileServiceImpl getRawProfileService() {
        // A new implementation built from this shell alone.
        return new ProfileServiceImpl(this);
    }

    private MatchingRequestServiceImpl getRawMatchingRequestService() {
        // New implementation around a new remote proxy; getMatchingRequestService builds its
        // cached instance the same way.
        return new MatchingRequestServiceImpl(this, getRemoteMatchingRequestService());
    }

    private CustodianMappingServiceImpl getRawCustodianMappingService() {
        // Used by getCustodianMappingService to fill its registry slot; it requests its own proxy
        // instead of calling getRemoteCustodianMappingService.
        return new CustodianMappingServiceImpl(this, getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.CustodianMappingService.class));
    }

    private RemoteWorkflowServiceImpl getRawRemoteWorkflowService() {
        // Used by getRemoteWorkflowService, which is in turn a collaborator of both login service
        // builders.
        return new RemoteWorkflowServiceImpl(this, getPlatformWebsocketService());
    }

    private RegistrationServiceImpl getRawRegistrationService() {
        // Wires the platform account proxy plus ProUserService and ProUserRoleService proxies;
        // getRegistrationService caches the result.
        return new RegistrationServiceImpl(this,
                getPlatformAccountService(),
                getBackendProxyFactory().createProxy("Security", ProUserService.class),
                getProUserRoleService());
    }

    private AidAgencyServiceImpl getRawAidAgencyService() {
        // Combines the aid agency catalog proxy and the participant aid agency proxy with this
        // shell.
        return new AidAgencyServiceImpl(this, getRemoteAidAgencyCatalogService(), getRemoteParticipantAidAgencyService());
    }

    /**
     * Returns a new participant service instance that is not registered. <b>Should not be cached.</b>
     */
    public CachedParticipantServiceImpl getRawParticipantService() {
        // Public and uncached; getParticipantService stores the result of this builder in the
        // registry.
        return new CachedParticipantServiceImpl(this, getPlatformParticipantService());
    }

    private ParticipantSecretService getRawParticipantSecretService() {
        // Used by getParticipantSecretService to fill its registry slot.
        return new ParticipantSecretServiceImpl(this, getRemoteParticipantSecretService());
    }

    private MdoLabelService getRawMdoLabelService() {
        // Pulls in the cached medical service and cached MedicalViewService next to a fresh remote
        // view proxy, so building it can trigger creation of those cached services and of the
        // PatientService they need.
        return new MdoLabelServiceImpl(this,
                getMedicalService(),
                getBackendProxyFactory().createProxy("MedicalData", com.jalmenex.life.medicaldata.api.MedicalViewService.class),
                getMedicalViewService());
    }

    private MedicalViewService getRawMedicalViewService() {
        // Wires a fresh remote view proxy, this shell's RestClient and the cached PatientService.
        return new MedicalViewServiceImpl(
                this,
                getBackendProxyFactory().createProxy("MedicalData", com.jalmenex.life.medicaldata.api.MedicalViewService.class),
                http,
                getPatientService());
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.SubmissionService.class)} instead.
     */
    @Deprecated
    public com.jalmenex.life.medicaldata.api.SubmissionService getPlatformSubmissionService() {
        // getRawSubmissionService passes this proxy into SubmissionServiceImpl.
        return backendProxyFactory.createProxy("MedicalData", com.jalmenex.life.medicaldata.api.SubmissionService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("MedicalData",
     * com.jalmenex.life.medicaldata.api.SubmissionRightsService.class)} instead.
     */
    @Deprecated
    public SubmissionRightsService getPlatformSubmissionRightsService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("MedicalData", com.jalmenex.life.medicaldata.api.SubmissionRightsService.class);
    }

    /**
     * @deprecated Use {@code getBackendProxyFactory().createProxy("oauth2",
     * com.jalmenex.life.oauth2.api.AuthCodeService.class)} instead.
     */
    @Deprecated
    public AuthCodeService getPlatformAuthCodeService() {
        // getOAuthService requests its own proxy of this interface.
        return backendProxyFactory.createProxy("oauth2", com.jalmenex.life.oauth2.api.AuthCodeService.class);
    }

    private SubmissionService getRawSubmissionService() {
        // Combines the cached medical service, a fresh remote submission proxy, the cached
        // submission right service, this shell and its RestClient.
        return new SubmissionServiceImpl(getMedicalService(), getPlatformSubmissionService(),
                getSubmissionRightService(), this, http);
    }

    private SubmissionRightService getRawSubmissionRightService() {
        // Used by getSubmissionRightService to fill its registry slot.
        return new SubmissionRightServiceImpl(this,
                getBackendProxyFactory().createProxy("MedicalData", SubmissionRightsService.class));
    }

    /**
     * @return The cached newsletter service of the client.
     */
    public NewsletterService getNewsletterService() {
        // Registry key "LegacyNewsletterService"; the implementation is built from this shell
        // alone.
        NewsletterService result = (NewsletterService) serviceRegistry.getService("LegacyNewsletterService");
        if (result == null) {
            result = new NewsletterServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * Returns a new customized hint service. <b>Not cached.</b>
     */
    public CustomizedHintService getCustomizedHintService() {
        // A new implementation on every call, paired with a fresh Security token proxy.
        return new CustomizedHintServiceImpl(this,
                getBackendProxyFactory().createProxy("Security", com.jalmenex.life.security.api.TokenService.class));
    }

    public MedicalAccessControlService getMedicalAccessControlService() {
        // The custodian builder and both data-sharing builders use this cached instance, so
        // access-control grants made through them share one implementation per shell.
        MedicalAccessControlService result = (MedicalAccessControlService) serviceRegistry.getService("LegacyMedicalAccessControlService");
        if (result == null) {
            result = new MedicalAccessControlServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public PatientService getPatientService() {
        // getClassificationKey and getRawMedicalViewService depend on this cached instance.
        PatientService result = (PatientService) serviceRegistry.getService("LegacyPatientService");
        if (result == null) {
            result = new PatientServiceImpl(this, getBackendProxyFactory().createProxy("MedicalData", RightsService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public PatientManagementService getPatientManagementService() {
        // Registry key "LegacyPatientManagementService"; built from this shell alone.
        PatientManagementService result = (PatientManagementService) serviceRegistry.getService("LegacyPatientManagementService");
        if (result == null) {
            result = new PatientManagementServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public TwoFactorAuthService getTwoFactorAuthService() {
        // Registry key "LegacyTwoFactorAuthService"; wraps the platform two-factor proxy.
        TwoFactorAuthService result = (TwoFactorAuthService) serviceRegistry.getService("LegacyTwoFactorAuthService");
        if (result == null) {
            result = new TwoFactorAuthServiceImpl(getPlatformTwoFactorAuthService(), this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public IdentService getIdentService() {
        // Registry key "LegacyIdentService"; wraps the proxy from the "Identification" backend.
        IdentService result = (IdentService) serviceRegistry.getService("LegacyIdentService");
        if (result == null) {
            result = new IdentServiceImpl(getPlatformIdentService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public InvoiceService getInvoiceService() {
        // The custodian builder calls this on the custodian shell, so the instance lives in that
        // shell's registry.
        InvoiceService result = (InvoiceService) serviceRegistry.getService("LegacyInvoiceService");
        if (result == null) {
            result = new InvoiceServiceImpl(
                    this,
                    http,
                    getPlatformInvoiceService(),
                    getBackendProxyFactory().createProxy("Invoice", InsuredPersonService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public MedicalService getMedicalService() {
        // Many builders depend on this cached instance (contact, data analysis, permissions,
        // submission, label), so they share one medical service per shell.
        MedicalService result = (MedicalService) serviceRegistry.getService("LegacyMedicalService");
        if (result == null) {
            result = new MedicalServiceImpl(this,
                    getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class),
                    getBackendProxyFactory().createProxy("MedicalData", RightsService.class),
                    http,
                    getBackendProxyFactory().createProxy("MedicalData", MetaModelService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * The only synchronized getter here: concurrent first calls on the same shell run the lookup
     * and registration one at a time, so they share one implementation.
     */
    public synchronized MedicalDataSharingService getMedicalDataSharingService() {
        MedicalDataSharingService result = (MedicalDataSharingService) serviceRegistry.getService("LegacyMedicalDataSharingService");
        if (result == null) {
            result = new MedicalDataSharingServiceImpl(
                    getBackendProxyFactory().createProxy("MedicalData", RightsService.class),
                    getMedicalAccessControlService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public DataAnalysisInitialService getDataAnalysisInitialService() {
        // Registry key "LegacyDataAnalysisInitialService"; wraps the cached medical service.
        DataAnalysisInitialService result = (DataAnalysisInitialService) serviceRegistry.getService("LegacyDataAnalysisInitialService");
        if (result == null) {
            result = new DataAnalysisInitialServiceImpl(getMedicalService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public EmergencyService getEmergencyService() {
        EmergencyService result = (EmergencyService) serviceRegistry.getService("LegacyEmergencyService");
        if (result == null) {
            // Wires three proxies from two backends: Security for authentication, MedicalData for
            // emergency data and medical data.
            result = new EmergencyServiceImpl(
                    this,
                    getBackendProxyFactory().createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class),
                    getBackendProxyFactory().createProxy("MedicalData", EmergencyDataService.class),
                    getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public PrescriptionService getPrescriptionService() {
        PrescriptionService result = (PrescriptionService) serviceRegistry.getService("LegacyPrescriptionService");
        if (result == null) {
            // Registry key "LegacyPrescriptionService"; getInstitutionStatusService depends on it.
            result = new PrescriptionServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public LifeClientStatisticsService getClientStatisticsService() {
        LifeClientStatisticsService result = (LifeClientStatisticsService) serviceRegistry.getService("LegacyLifeClientStatisticsService");
        if (result == null) {
            // Wraps a Statistics proxy; this does not call getClientStatisticsServiceEncrypted.
            result = new LifeClientStatisticsServiceImpl(getBackendProxyFactory().createProxy("Statistics", com.jalmenex.life.statistics.api.LifeClientStatisticsService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public ParticipantLookupService getParticipantLookupService() {
        ParticipantLookupService result = (ParticipantLookupService) serviceRegistry.getService("LegacyParticipantLookupService");
        if (result == null) {
            // Cached here and reused by both contact service builders.
            result = new ParticipantLookupServiceImpl(getBackendProxyFactory()
                    .createProxy("Participant", com.jalmenex.life.participant.api.ParticipantLookupService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public AppointmentService getAppointmentService() {
        AppointmentService result = (AppointmentService) serviceRegistry.getService("LegacyAppointmentService");
        if (result == null) {
            // The mail sender is created once together with the cached service and reused for its
            // lifetime.
            result = new AppointmentServiceImpl(
                    this,
                    getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class),
                    new AppointmentMailSender(this));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public AppointmentCryptoService getAppointmentCryptoService() {
        AppointmentCryptoService result = (AppointmentCryptoService) serviceRegistry.getService("AppointmentCryptoService");
        if (result == null) {
            // Stored under a key without the "Legacy" prefix and backed by its own proxy, separate
            // from the appointment service's proxy.
            result = new AppointmentCryptoServiceImpl(
                    this,
                    getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public AppointmentNotificationService getAppointmentNotificationService() {
        AppointmentNotificationService result = (AppointmentNotificationService) serviceRegistry.getService("LegacyAppointmentNotificationService");
        if (result == null) {
            // Registry key "LegacyAppointmentNotificationService"; built from this shell alone.
            result = new AppointmentNotificationServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * Calling this service is only advised for users, who are in the context of a patient!
     */
    public QuestionnaireService getQuestionnaireService() {
        QuestionnaireService result = (QuestionnaireService) serviceRegistry.getService("LegacyQuestionnaireService");
        if (result == null) {
            // Shares this shell's RestClient with the implementation; getInstitutionStatusService
            // depends on this cached instance.
            result = new QuestionnaireServiceImpl(
                    this,
                    getBackendProxyFactory().createProxy("Questionnaire", com.jalmenex.life.questionnaire.api.QuestionnaireService.class),
                    http);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public RecallService getRecallService() {
        RecallService result = (RecallService) serviceRegistry.getService("LegacyRecallService");
        if (result == null) {
            // Registry key "LegacyRecallService"; built from this shell alone.
            result = new RecallServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public StatisticsService getStatisticsService() {
        StatisticsService result = (StatisticsService) serviceRegistry.getService("LegacyStatisticsService");
        if (result == null) {
            // All four collaborators are fixed when the service is first built; three are
            // requested directly from the factory and the dialog config proxy comes from its
            // deprecated getter.
            result = new StatisticsServiceImpl(
                    getBackendProxyFactory().createProxy("Appointment", AppointmentConfigService.class),
                    getBackendProxyFactory().createProxy("Prescription", PrescriptionConfigService.class),
                    getDialogConfigService(),
                    getBackendProxyFactory().createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public ContactService getContactService() {
        ContactService result = (ContactService) serviceRegistry.getService("LegacyContactService");
        if (result == null) {
            // The practice proxy, with its analyzer, is taken once at creation and kept for the
            // life of the cached contact service.
            result = new ContactServiceImpl(getMedicalService(), getParticipantLookupService(), getPracticeService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public LoginService getLoginService() {
        LoginService result = (LoginService) serviceRegistry.getService("LegacyLoginService");
        if (result == null) {
            // Same wiring as getRawLoginService; the custodian builder uses this cached instance
            // on both the parent and the custodian shell.
            result = new LoginServiceImpl(this,
                    getBackendProxyFactory().createProxy("Security", com.jalmenex.life.security.api.AuthenticationService.class),
                    getRegistrationService(), getRemoteWorkflowService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public ContractService getClientContractService() {
        ContractService result = (ContractService) serviceRegistry.getService("LegacyContractService");
        if (result == null) {
            // Registry key "LegacyContractService"; wraps a Contract proxy together with this
            // shell.
            result = new ContractServiceImpl(this, getBackendProxyFactory().createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public AccountService getAccountService() {
        AccountService result = (AccountService) serviceRegistry.getService("LegacyAccountService");
        if (result == null) {
            // Wires five collaborators: the platform account proxy, a MedicalData rights proxy,
            // the cached registration service and a custodian mapping proxy, plus this shell.
            result = new AccountServiceImpl(this,
                    getPlatformAccountService(),
                    getBackendProxyFactory().createProxy("MedicalData", RightsService.class),
                    getRegistrationService(),
                    getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.CustodianMappingService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public HcpService getHcpService() {
        HcpService result = (HcpService) serviceRegistry.getService("HcpService");
        if (result == null) {
            // Stored under "HcpService" with no prefix; wraps its own platform account proxy.
            result = new HcpServiceImpl(getPlatformAccountService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public OrganizationService getOrganizationService() {
        OrganizationService result = (OrganizationService) serviceRegistry.getService("OrganizationService");
        if (result == null) {
            // Stored under "OrganizationService" with no prefix; wraps its own platform account
            // proxy.
            result = new OrganizationServiceImpl(getPlatformAccountService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The dialog service.
     */
    public DialogService getDialogService() {
        DialogService result = (DialogService) serviceRegistry.getService("LegacyDialogService");
        if (result == null) {
            // Combines the private dialog proxy, a Catalogs proxy and this shell's RestClient;
            // getInstitutionStatusService depends on it.
            result = new DialogServiceImpl(this, getPlatformDialogService(), getBackendProxyFactory().createProxy("Catalogs", CatalogService.class), http);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The practice patient service.
     */
    public PracticePatientService getPracticePatientService() {
        PracticePatientService result = (PracticePatientService) serviceRegistry.getService("LegacyPracticePatientService");
        if (result == null) {
            // Registry key "LegacyPracticePatientService"; wraps the private practice patient
            // proxy.
            result = new PracticePatientServiceImpl(getPlatformPracticePatientService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The appointment handling for life client (as contrary to practice)
     */
    public LifeClientAppointmentService getLifeClientAppointmentService() {
        LifeClientAppointmentService result = (LifeClientAppointmentService) serviceRegistry.getService("LifeClientAppointmentService");
        if (result == null) {
            // Stored under "LifeClientAppointmentService"; wraps the protected client appointment
            // proxy.
            result = new LifeClientAppointmentServiceImpl(getClientAppointmentService());
            serviceRegistry.registerService(result);
        }
        return result;

    }


    /**
     * @return Service providing access to the life client user's profile
     */
    public ProfileService getProfileService() {
        ProfileService profileService = (ProfileService) serviceRegistry.getService("LegacyProfileService");
        if (profileService == null) {
            // Registry key "LegacyProfileService"; built from this shell alone.
            profileService = new ProfileServiceImpl(this);
            serviceRegistry.registerService(profileService);
        }
        return profileService;
    }

    /**
     * @return Service providing access to the permissions of the current user.
     */
    public PermissionsService getPermissionsService() {
        PermissionsService permissionsService = (PermissionsService) serviceRegistry.getService("LegacyPermissionsService");
        if (permissionsService == null) {
            // Uses the cached medical service plus its own MedicalData proxy.
            permissionsService = new PermissionsServiceImpl(this, getMedicalService(), getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class));
            serviceRegistry.registerService(permissionsService);
        }
        return permissionsService;
    }

    /**
     * Matching request service.
     */
    public MatchingRequestService getMatchingRequestService() {
        MatchingRequestService matchingRequestService = (MatchingRequestService) serviceRegistry.getService("LegacyMatchingRequestService");
        if (matchingRequestService == null) {
            // Registry key "LegacyMatchingRequestService"; built the same way as
            // getRawMatchingRequestService.
            matchingRequestService = new MatchingRequestServiceImpl(this, getRemoteMatchingRequestService());
            serviceRegistry.registerService(matchingRequestService);
        }
        return matchingRequestService;
    }

    /**
     * Use this one to get access to the custodian mapping service.
     */
    public CustodianMappingService getCustodianMappingService() {
        CustodianMappingService result = (CustodianMappingService) serviceRegistry.getService("LegacyCustodianMappingService");
        if (result == null) {
            // The custodian builder uses this cached instance on the parent shell to fetch a
            // stored custodian key.
            result = getRawCustodianMappingService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The registration service.
     */
    public RegistrationService getRegistrationService() {
        RegistrationService result = (RegistrationService) serviceRegistry.getService("LegacyRegistrationService");
        if (result == null) {
            // Shared by both login service builders and by getAccountService.
            result = getRawRegistrationService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The aid agency service for the client.
     */
    public AidAgencyService getAidAgencyService() {
        AidAgencyService result = (AidAgencyService) serviceRegistry.getService("LegacyAidAgencyService");
        if (result == null) {
            // Registry key "LegacyAidAgencyService"; filled from the raw builder.
            result = getRawAidAgencyService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return caching participant service
     */
    public ParticipantService getParticipantService() {
        // The lookup casts to CachedParticipantService while the method returns
        // ParticipantService; the raw builder's CachedParticipantServiceImpl is what gets stored.
        CachedParticipantService result = (CachedParticipantService) serviceRegistry.getService("LegacyCachedParticipantService");
        if (result == null) {
            result = getRawParticipantService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The participant secret service.
     */
    public ParticipantSecretService getParticipantSecretService() {
        ParticipantSecretService result = (ParticipantSecretService) serviceRegistry.getService("LegacyParticipantSecretService");
        if (result == null) {
            // Registry key "LegacyParticipantSecretService"; filled from the raw builder.
            result = getRawParticipantSecretService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The MdoLabelService implementation.
     */
    public MdoLabelService getMdoLabelService() {
        MdoLabelService result = (MdoLabelService) serviceRegistry.getService("LegacyMdoLabelService");
        if (result == null) {
            // Building it on first use can also create and register the medical, view and patient
            // services it needs.
            result = getRawMdoLabelService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The MedicalViewService implementation.
     */
    public MedicalViewService getMedicalViewService() {
        MedicalViewService result = (MedicalViewService) serviceRegistry.getService("LegacyMedicalViewService");
        if (result == null) {
            // Registry key "LegacyMedicalViewService"; also a collaborator of the label service.
            result = getRawMedicalViewService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * Service to submit a MDO Data to the server.
     */
    public SubmissionService getMdoSubmissionService() {
        SubmissionService result = (SubmissionService) serviceRegistry.getService("LegacySubmissionService");
        if (result == null) {
            // Registry key "LegacySubmissionService"; building it may also create the cached
            // medical and submission right services.
            result = getRawSubmissionService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    public SubmissionRightService getSubmissionRightService() {
        SubmissionRightService result = (SubmissionRightService) serviceRegistry.getService("LegacySubmissionRightService");
        if (result == null) {
            // Registry key "LegacySubmissionRightService"; the submission service uses this cached
            // instance.
            result = getRawSubmissionRightService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The {@link OAuthService} to exchange an authentication code.
     */
    public OAuthService getOAuthService() {
        OAuthService result = (OAuthService) serviceRegistry.getService("LegacyOAuthService");
        if (result == null) {
            // Wraps a proxy from the "oauth2" backend.
            result = new OAuthServiceImpl(getBackendProxyFactory().createProxy("oauth2", com.jalmenex.life.oauth2.api.AuthCodeService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The {@link RemoteWorkflowService} for workflow initiation and communication.
     */
    public RemoteWorkflowService getRemoteWorkflowService() {
        RemoteWorkflowService result = (RemoteWorkflowService) serviceRegistry.getService("LegacyRemoteWorkflowService");
        if (result == null) {
            // Shared by both login service builders through the registry.
            result = getRawRemoteWorkflowService();
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @param token token passed to the data analysis proxy
     * @return Customized Hint Service proxy of the analysis backend
     * @deprecated use {@code getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
     * com.jalmenex.life.analysis.api.CustomizedHintService.class, false, token)}
     * instead.
     */
    @Deprecated
    public com.jalmenex.life.analysis.api.CustomizedHintService getBlindstoreCustomizedHintService(String token) {
        // The token goes to the factory's four-argument overload together with false for the
        // refresh flag.
        return backendProxyFactory.createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, token);
    }

    /**
     * @return The {@link InstitutionStatusService} to get statistics about relevant institution objects.
     */
    public InstitutionStatusService getInstitutionStatusService() {
        InstitutionStatusService result = (InstitutionStatusService) serviceRegistry.getService("LegacyInstitutionStatusService");
        if (result == null) {
            // Building it on first use creates and registers the appointment, prescription, dialog
            // and questionnaire services if they are not cached yet.
            result = new InstitutionStatusServiceImpl(this, getAppointmentService(), getPrescriptionService(),
                    getDialogService(), getQuestionnaireService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The {@link StripeService} to manage payment with the Stripe API
     */
    public StripeService getStripeService() {
        StripeService result = (StripeService) serviceRegistry.getService("LegacyStripeService");
        if (result == null) {
            // Registry key "LegacyStripeService"; built from this shell alone.
            result = new StripeServiceImpl(this);
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated Service for backends only. Use SDK unless you know what you are doing!
     */
    @Deprecated
    public com.jalmenex.life.onlinepayment.api.StripeService getPlatformStripeService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("OnlinePayment", com.jalmenex.life.onlinepayment.api.StripeService.class);
    }

    /**
     * @return The {@link com.jalmenex.life.client.SupportService}.
     */
    public SupportService getSupportService() {
        SupportService result = (SupportService) serviceRegistry.getService("SupportService");
        if (result == null) {
            // Stored under "SupportService"; wraps a Participant identification proxy.
            result = new SupportServiceImpl(getBackendProxyFactory().createProxy("Participant", IdentificationService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @return The {@link com.jalmenex.life.client.HintService}.
     */
    public HintService getHintService() {
        HintService result = (HintService) serviceRegistry.getService("HintService");
        if (result == null) {
            // Stored under "HintService"; wraps the platform hint proxy.
            result = new HintServiceImpl(getPlatformHintService());
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated To be used from backend implementations only.
     */
    @Deprecated
    public QuotaService getQuotaService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Participant", QuotaService.class);
    }

    public String getAppId() {
        // Read live from the RestClient's OAuthInfo, so it reflects the latest setAppId call.
        return http.getOauthInfo().getAppId();
    }

    public String getAppPlatform() {
        // Read live from the RestClient's OAuthInfo, like getAppId.
        return http.getOauthInfo().getAppPlatform();
    }

    /**
     * @return Shell Instance with the same configuration and a copy of the login state, logged in again if
     * the original shell is logged in
     */
    @Override
    public Shell clone() {
        // Uses the no-argument constructor, so the clone gets a new RestClient with the default
        // transport. Locale, device id, timeout, pins, tenants, the signature flag and any custom
        // executor are not copied; only server, app identity, API key and the login state are.
        Shell cloned = new Shell();
        // The server is set before the login state and relogin so that relogin reaches the same
        // backend.
        cloned.setServer(this.getServer());
        cloned.setAppId(
                this.http.getOauthInfo().getAppId(),
                this.http.getOauthInfo().getAppVersion(),
                this.http.getOauthInfo().getAppPlatform());
        cloned.setApiKey(this.http.getOauthInfo().getApiKey());
        // The login state must be in place first because relogin reads the claim and keys from the
        // clone's own state.
        cloned.setLoginState(this.getLoginState().clone());
        // The test is made on the source shell; a source that is not logged in yields a clone that
        // never contacts the backend here.
        if (this.isLoggedIn()) {
            try {
                cloned.relogin();
            } catch (AuthenticationException e) {
                // A failed relogin is only logged; the clone is still returned, carrying the
                // copied login state without a fresh server session.
                LOG.error("Error when performing relogin for cloned shell.", e);
            }
        }
        return cloned;
    }

    /**
     * @return A clone with only configuration context (no login context).
     */
    public Shell cloneContext() {
        // Same configuration copy as clone() plus the locale, but no login state, so the result
        // starts not logged in.
        Shell cloned = new Shell();
        cloned.setServer(this.getServer());
        cloned.setAppId(
                this.http.getOauthInfo().getAppId(),
                this.http.getOauthInfo().getAppVersion(),
                this.http.getOauthInfo().getAppPlatform());
        cloned.setApiKey(this.http.getOauthInfo().getApiKey());
        cloned.setLocale(this.getLocale());
        return cloned;
    }

    public Set<String> getTenants() {
        // Returns the stored reference, so changes to the returned set are visible to this shell.
        return tenants;
    }

    public void setTenants(Set<String> tenants) {
        // Stores the reference as given; no copy is made.
        this.tenants = tenants;
    }

    /**
     * @return The cached client {@link AppointmentTypeChainService}.
     */
    public AppointmentTypeChainService getAppointmentTypeChainService() {
        AppointmentTypeChainService result = (AppointmentTypeChainService) serviceRegistry.getService("AppointmentTypeChainService");
        if (result == null) {
            // Stored under "AppointmentTypeChainService"; wraps its own Appointment proxy.
            result = new AppointmentTypeChainServiceImpl(getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentTypeChainService.class));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated Service for backends only. Use SDK unless you know what you are doing!
     */
    @Deprecated
    protected com.jalmenex.life.appointment.api.AppointmentTypeChainService getPlatformAppointmentTypeChainService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentTypeChainService.class);
    }

    /**
     * @return {@link AppointmentChainService}.
     */
    public AppointmentChainService getAppointmentChainService() {
        AppointmentChainService result = (AppointmentChainService) serviceRegistry.getService("AppointmentChainService");
        if (result == null) {
            // Gets its own AppointmentMailSender, separate from the one held by the cached
            // appointment service.
            result = new AppointmentChainServiceImpl(
                    getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentChainService.class),
                    this, new AppointmentMailSender(this));
            serviceRegistry.registerService(result);
        }
        return result;
    }

    /**
     * @deprecated Service for backends only. Use SDK unless you know what you are doing!
     */
    @Deprecated
    protected com.jalmenex.life.appointment.api.AppointmentChainService getPlatformAppointmentChainService() {
        // The shell keeps no reference; every call goes back to the proxy factory.
        return backendProxyFactory.createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentChainService.class);
    }

    /**
     * @return The {@link AppointmentStorage}, created on first use.
     */
    public AppointmentStorage getAppointmentStorage() {
        // Cached in a field rather than the registry; the null check and assignment are not
        // synchronized.
        if (appointmentStorage == null) {
            appointmentStorage = new AppointmentStorage(
                    this,
                    getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class));
        }
        return appointmentStorage;
    }

    /**
     * @return A shell for the practice group parent, created on first use.
     */
    public Shell getPracticeGroupParentShell() {
        if (practiceGroupParentShell == null) {
            // Created by PracticeGroupShellUtil from this shell on the first call and reused
            // afterwards.
            practiceGroupParentShell = PracticeGroupShellUtil.createParentShell(this);
        }
        return practiceGroupParentShell;
    }

    /**
     * @return true if {@link #getPracticeGroupParentShell()} has been called before.
     */
    public boolean hasPracticeGroupParentShell() {
        // Lets callers check for the parent shell without triggering its creation.
        return practiceGroupParentShell != null;
    }

    public BackendProxyFactory getBackendProxyFactory() {
        // The same factory the constructor built; proxies it creates use this shell's BackendCall.
        return backendProxyFactory;
    }

    public RestClient getHttp() {
        // The live client, not a copy, so changes made through it affect this shell and every
        // implementation that was given it.
        return http;
    }
}
