/*
 * Stores, reads, updates and deletes encrypted medical data objects (MDOs) through a remote
 * medical data service, with all key handling, encryption and signing done on the client. Reads
 * turn type names into classification IDs encrypted with the owner's or a medical view's
 * classification key and fetch matching encrypted objects. They then unwrap each object key,
 * decrypt the metadata and payload, check signatures and decode the payload into a target class;
 * any symmetric keys or HMACs found missing are sent back to the server afterwards. Writes
 * validate the JSON, split binary content and thumbnails into separately encrypted blobs, and
 * encrypt and sign the payload under a random 32-byte key. They then register access rights,
 * mirror an analysable copy to the analysis backend, and may send email or text notifications.
 * Classification maps are cached per server in fields, while the permissions token and the
 * encrypted-classification cache live on the shell.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.appstore.api.AppService;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MdoDelta;
import com.jalmenex.life.client.data.MdoFilter;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.data.MetaData;
import com.jalmenex.life.client.util.AnalyzableParseUtils;
import com.jalmenex.life.client.util.ClickdocLocaleUtils;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.Hex;
import com.jalmenex.life.client.util.JsonValidator;
import com.jalmenex.life.client.util.MdoDecoder;
import com.jalmenex.life.client.util.MdoKeyExtractor;
import com.jalmenex.life.client.util.MdoKeyHandler;
import com.jalmenex.life.client.util.MdoTypeMapping;
import com.jalmenex.life.client.util.MdoTypeMappingResult;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.Triple;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.common.dto.DataFilter;
import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.AuthorizationExpiredException;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.common.exceptions.OperationFailedException;
import com.jalmenex.life.communication.dto.EmailAddress;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.medicaldata.api.ActionService;
import com.jalmenex.life.medicaldata.api.MedicalDataPermissionService;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.medicaldata.dto.MedicalDataFilter;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.medicaldata.dto.MedicalDataSynchronization;
import com.jalmenex.life.medicaldata.dto.SymmetricKeyAndSignature;
import com.jalmenex.life.medicaldata.exceptions.PermissionsNotGrantedException;
import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.api.MessagingService;
import com.jalmenex.life.messaging.api.TemplateService;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.messaging.dto.Message;
import com.jalmenex.life.messaging.helper.FillerHelper;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.phr.AccessRightFactory;
import com.jalmenex.life.phr.MdoReceiptStorage;
import com.jalmenex.life.phr.MedicalDataFilterFactory;
import com.jalmenex.life.phr.MedicalDataUtils;
import com.jalmenex.life.phr.MedicalOperation;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Telecom;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything session-related (login state, keys, backend proxies, locale and the shared caches)
 * comes from the shell. The cached maps and the lazily built helpers are plain fields assigned
 * without any locking.
 */
public class MedicalServiceImpl implements MedicalService {

	private static final Logger LOG = LoggerFactory.getLogger(MedicalServiceImpl.class);
    
    /**
     * Used in two ways: as the JSON property that holds thumbnail objects, and as the middle path
     * segment of thumbnail document IDs built in getMdoThumbnailContent.
     */
    private static final String THUMBNAILS_DIRECTORY = "thumbnails";
    /**
     * Compared with the output of JsonValidator.convertTypeIdentifier for the MDO type, to pick
     * the e-prescription variant of the ad-hoc notification template.
     */
    private static final String CORE_PRESCRIPTION_EREZEPT = "/core/prescription/ERezept";
    
    /**
     * The type list that getMyFindings passes as its type filter. Like any other types argument it
     * is normalised and expanded before classification IDs are encrypted for it.
     */
    private static final String[] TYPES_FINDINGS = new String[] { 
    	// Diagnostic Entries
        "core.allergy",
        "core.diagnosis",
        "core.operation",
        "core.laboratoryresult",
        "core.riskfactor",
        "core.document",
        // Freetext & Documents
        "core.freetext.laboratory",
        "core.document.laboratory",
        "core.freetext.anamnesis",
        "core.document.anamnesis",
        "core.freetext.findings",
        "core.document.findings",
        "core.freetext.treatment",
        "core.document.treatment",
        "core.freetext.symptoms",
        "core.document.symptoms",
        "core.freetext.diagnosis",
        "core.document.diagnosis",
        "core.freetext.allergy",
        "core.document.allergy" 
    };
    
    /**
     * Compiled patterns for getXmlElement, keyed by element name. Two callers racing on the same
     * new element may each compile it, and the later put simply replaces an equal pattern.
     */
    private static final Map<String, Pattern> xmlPatterns = new ConcurrentHashMap<>();

	public static final String FAILED_TO_COMPUTE_CLASSIFICATIONS_MESSAGE = "Failed to compute classifications";

	/**
	 * Namespace expected at the start of type classification paths. getClassification and
	 * encryptClassifications prepend it unless a type already starts with "type.", "internal.",
	 * "*." or "settings.".
	 */
	public static final String TYPE_PREFIX = "type.";

	/**
	 * Core types are looked up both under their full name and with this prefix removed.
	 * decryptMetaData also prepends it to namespace-less legacy type names.
	 */
	public static final String CORE_PREFIX = "core.";

	/**
	 * Formatted with the MDO ID and thrown as a SignatureException when both the credential key
	 * and the owner key fail to verify the payload.
	 */
	public static final String SIGNATURE_VERIFICATION_OF_MDOS_FAILED_MESSAGE = "Signature verification of MDO %s failed";

	public static final String CONTENT_PATH_NAME = "content";

	public static final String CONTENT_SIZE = "contentSize";

	public static final String UTF_8 = "UTF-8";

	public static final String FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE = "Failed to decrypt MDO %s";

    /**
     * Object type passed to the download service. It also forms the "MDO/<id>" key under which
     * cached download information is invalidated after a content update.
     */
    protected static final String OBJECT_TYPE_MDO = "MDO";
    
    /**
     * Name of the app property that holds the link placed in findings notification emails. When it
     * is empty for the current app, no findings email is sent.
     */
    public static final String FINDINGS_NOTIFICATION_REDIRECT_URL = "FINDINGS_NOTIFICATION_REDIRECT_URL";
	
    private Shell shell;
    private MedicalDataService medicalDataService;
    
    private AnalyzableParseUtils parseUtils;
    private RightsService rightsService;
    private CryptoEngine crypt;

    private JsonValidator jsonValidator;
    
    private DownloadServiceImpl downloadService;
    /**
     * Server the class-level caches were last filled from. It is null until checkCurrentServer
     * first runs.
     */
    private String currentServer;
    /**
     * Classification UUID string mapped to its path segments, for the TYPE, INTERNAL and SETTINGS
     * categories. Null means not loaded yet, or dropped after a server change.
     */
    private Map<String, String[]> classifications;
    /**
     * The same shape of map as classifications, but for the ACTIONCONTEXT category. It follows the
     * same reload and invalidation rules.
     */
    private Map<String, String[]> actionContexts;
    private final MetaModelService metaModelService;
    private final MedicalDataFilterFactory medicalDataFilterFactory;
	private final MdoReceiptStorage mdoReceiptStorage;
	private final AccessRightFactory accessRightFactory;
    
    /**
     * Most helpers are built here from the shell, while the JSON validator and the parse utils are
     * created on first use. The receipt storage gets this service itself, so batch saves can call
     * back into it.
     */
    public MedicalServiceImpl(Shell shell, MedicalDataService medicalDataService, RightsService rightsService, 
    		RestClient http, MetaModelService metaModelService) {
		super();
		this.shell = shell;
        this.medicalDataService = medicalDataService;
        this.rightsService = rightsService;
        this.metaModelService = metaModelService;
        this.crypt = CryptoEngine.getSoftwareCrypt();
        downloadService = new DownloadServiceImpl(shell, http, new MdoKeyExtractor(shell)); 
    	this.accessRightFactory = new AccessRightFactory(shell);
    	this.mdoReceiptStorage = new MdoReceiptStorage(medicalDataService, accessRightFactory, rightsService, this);
		medicalDataFilterFactory = new MedicalDataFilterFactory(shell);
    }
    
	/**
	 * @param path          The path to match
	 * @param classification the classification state against which to match. May be more specific than the path.
	 * @return whether classification supports the path
	 */
	protected static boolean matches(String[] path, String[] classification, boolean exact) {
        // the classification may be more specific than the wanted path, but not less specific
        boolean match = path.length <= classification.length;
        // Each step overwrites match, and the loop stops at the first false, so a single
        // mismatching segment decides the result. For example, path ["type","allergy"] against
        // classification ["type","allergy","x"] matches when exact is false. With exact set, the
        // non-empty third segment makes it fail. A "*" in the path matches any segment, and a path
        // longer than the classification fails before the loop starts.
        for (int i=0; i < classification.length && match; i++) {
        	if (i >= path.length) {
        		if(exact && classification[i] != null && !classification[i].isEmpty()) {
                	// the classification goes below the level of the path, so it does not match exactly
                    match = false;
        		}
        	} else if (classification[i].equalsIgnoreCase(path[i]) || path[i].equals("*")) {
                match = true;
            } else {
                match = false;
            }
        }
        return match;
    }
	
	/**
	 * Returns the text between the tags, or null when the element is absent. The leading ".*" is
	 * greedy, so it picks the last opening tag that still has a closing tag after it. For
	 * "<a>1</a><a>2</a>" and element "a" the result is "2". DOTALL lets the content span line
	 * breaks.
	 */
	private static String getXmlElement(String xml, String element) {
		Pattern pattern = xmlPatterns.get(element);
		if (pattern == null) {
			pattern = Pattern.compile(".*<" + element + ">(.*)</" + element + ">.*", Pattern.DOTALL);
			xmlPatterns.put(element, pattern);
		}
		Matcher matcher = pattern.matcher(xml);
		if (matcher.matches())
			return matcher.group(1);
		return null;
	}
	
	@Nonnull
	static MetaData readMetaXML(@Nonnull byte[] encoded) {
		MetaData meta = new MetaData();
		
		String xml = EncodingTools.newStringUtf8(encoded);
		meta.setClassName(getXmlElement(xml, "class"));
		
		String date = getXmlElement(xml, "date");
		// Only the first 19 characters are used, with the space between date and time turned into
		// 'T' so the ISO parser of DateTime accepts them. A shorter date string throws
		// StringIndexOutOfBoundsException.
		if (date != null) {
			meta.setDate(new DateTime(date.substring(0, 19).replace(' ', 'T')));
		}
		
		meta.setDescription(getXmlElement(xml, "desc"));
		meta.setEncoding(getXmlElement(xml, "encoding"));
		meta.setType(getXmlElement(xml, "type"));
		
		return meta;
	}
    
	/**
	 * A new handler is built on every call. A null view makes it work with the logged-in user's
	 * own keys.
	 */
	private MdoKeyHandler getMdoKeyHandler(@Nullable MedicalView medicalView){
    	return new MdoKeyHandler(medicalView, shell);
    }
    
	@Nonnull
	public Collection<MDO> getAllEntries(@Nullable String[] types, @Nonnull ListPage page) {
        Collection<byte[]> encryptedClassifications = getEncryptedClassifications(types);
        Collection<MedicalDataObject> entries = medicalDataService.getAllEntries(encryptedClassifications, page);
        // create mapping with every class at every position
        Map<String,Class<?>> typeMapping = new HashMap<>();
        typeMapping.put("*", Object.class);
    	return decrypt(entries, typeMapping, null);
	}

	/**
	 * Returns null rather than an empty collection when no types are given. Otherwise it always
	 * encrypts for the logged-in participant as owner, and a crypto failure becomes a
	 * BadStateException.
	 */
	private Collection<byte[]> getEncryptedClassifications(@Nullable String[] types) {
		Collection<byte[]> encryptedClassifications = null;
        if(types != null && types.length > 0) {
        	types = MedicalDataUtils.normalizeTypes(types);
	        try {
				encryptedClassifications = getEncryptedClassifications(shell.getLoginState().getParticipantId(), null, types);
			} catch (GeneralSecurityException exn) {
				throw new BadStateException(FAILED_TO_COMPUTE_CLASSIFICATIONS_MESSAGE, exn);
			}
        }
		return encryptedClassifications;
	}
	
	@Override
	@Nonnull
	public Collection<MDO> getEntriesForTargetClass(@Nullable LocalDate from, @Nullable LocalDate until, @Nullable String[] types, 
			@Nullable Collection<String> actionContexts, @Nullable Collection<String> owners, Class<?> targetClass) {
    	Map<String,Class<?>> typeMapping = new HashMap<>(); 
    	if(targetClass != null) {
			typeMapping.put("*", targetClass);
    	}
		return getEntries(from, until, types, actionContexts, null, owners, typeMapping, null);
	}

    @Nonnull
    public Collection<MDO> getEntriesByMdoFilter(Collection<MdoFilter> mdoFilters, Class<?> targetClass) {
        Map<String,Class<?>> typeMapping = new HashMap<>();
        if (targetClass != null) {
            typeMapping.put("*", targetClass);
        }
        return getEntriesByMdoFilter(mdoFilters, typeMapping);
    }

    @Nonnull
    public Collection<MDO> getEntriesByMdoFilter(@Nonnull Collection<MdoFilter> mdoFilters, Map<String, Class<?>> typeMapping) {
        return getEntriesByFilterImpl(mdoFilters, typeMapping, null, getPermissionsToken());
    }

    @Nonnull
    public Collection<MDO> getEntryInformation(@Nonnull Collection<MdoFilter> mdoFilters) {
        DataFilter dataFilter = new DataFilter();
        dataFilter.setExcludes(Collections.singletonList("data"));
        return getEntriesByFilterImpl(mdoFilters, null, dataFilter, getPermissionsToken());
    }

	@Override
	@Nonnull
	public Collection<MDO> getEntries(@Nullable LocalDate from, @Nullable LocalDate until, @Nullable String[] types, @Nullable Collection<String> actionContexts,
    		@Nullable Collection<String> creators, @Nullable Collection<String> owners, @Nullable Map<String,Class<?>> typeMapping, 
    		@Nullable MedicalView medicalView) {
        // Throws NotLoggedInException when logged out. It yields null for non-patient users, and
        // in that case the filters carry no token.
        byte[] permissionsToken = getPermissionsToken();
        types = MedicalDataUtils.normalizeTypes(types);
        typeMapping = normalizeTypeMapping(typeMapping);
        
        // construct a filter for every owner specified
        Collection<MedicalDataFilter> filters = new ArrayList<>();
        boolean filterValid = true;
        if (owners != null && !owners.isEmpty()) {
            for (String owner : owners) {
                filterValid &= createMedicalDataFilter(from, until, types, actionContexts, creators, permissionsToken, filters, owner, medicalView);
            }
        } else {
            // no owner specified, perhaps we are the owner ourselves
            filterValid = createMedicalDataFilter(from, until, types, actionContexts, creators, permissionsToken, filters, null, medicalView);
        }
        
        if(filterValid) {
    		return getEntries(filters, typeMapping, null, medicalView);
        } else {
        	return new ArrayList<>();
        }
    }

	@Override
	@Nonnull
	public MdoDelta getDeltaForTargetClass(@Nonnull DateTime after, @Nullable String[] types, @Nullable Class<?> targetClass, 
			@Nullable String owner, @Nullable ListPage page) {
    	Map<String,Class<?>> typeMapping = new HashMap<>(); 
    	if(targetClass != null) {
    		typeMapping.put("*", targetClass);
    	}
		return getDelta(after, types, typeMapping, owner, page);
	}

    @Nonnull
    public MdoDelta getDelta(@Nonnull DateTime after, @Nullable String[] types, @Nullable Map<String, Class<?>> typeMapping, 
    		@Nullable String owner, @Nullable ListPage page) {
        byte[] permissionsToken = getPermissionsToken();
        
		types = MedicalDataUtils.normalizeTypes(types);
        typeMapping = normalizeTypeMapping(typeMapping);
        
        MedicalDataFilter filter = new MedicalDataFilter();
        if (types != null && types.length > 0) {
        	try {
				filter.setClassifications(getEncryptedClassifications(owner != null ? owner : shell.getLoginState().getParticipantId(), null, types));
			} catch (GeneralSecurityException exn) {
				throw new BadStateException(FAILED_TO_COMPUTE_CLASSIFICATIONS_MESSAGE, exn);
			}
        }
        filter.setPermissionsToken(permissionsToken);
        filter.setOwner(owner);
        MedicalDataSynchronization delta = medicalDataService.synchronize(after, filter, null, page);
        MdoDelta result = new MdoDelta();
        result.setCurrentTimestamp(delta.getCurrentTimestamp());
        result.setNewOrUpdated(decrypt(delta.getNewOrChangedMdos(), typeMapping, null));
        result.setDeleted(delta.getDeletedMdos());
        return result;
    }
    
    /**
     * Narrows the given institution UIDs to those the backend reports as identified for the
     * current participant. It then uses them as the creator filter over the fixed findings types
     * for the caller's own record.
     */
    public Collection<MDO> getMyFindings(@Nonnull Collection<String> institutionUids, @Nullable LocalDate from, @Nullable LocalDate until) {
		InstitutionAdminService service = shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class);
    	Collection<String> identifiedUids = service.getIdentifiedInstitutionUids(shell.getLoginState().getParticipantId(), institutionUids);
    	return getEntries(from, until, TYPES_FINDINGS, null, identifiedUids, null, null, null);
    }
    
    @Nonnull
    public Collection<GrantedRight> getGrantedRights() {
        if (UserType.PATIENT == shell.getLoginState().getUserType()) {
            return rightsService.getGrantedRightsByOwner(shell.getLoginState().getParticipantId());
        } else {
            // for the current UserType.PRACTICE this is how we use the service
            return rightsService.getGrantedRightsByRecipient(shell.getLoginState().getParticipantId());
        }
    }
    
    public boolean hasInsertRight(@Nonnull String ownerId, @Nonnull String recipientId) {
        return rightsService.hasInsertRight(ownerId, recipientId);
    }
    
	@Override
	@Nonnull
	public MDO createEntryWithReceipt(@Nonnull String type, @Nullable String exId, @Nonnull Object medical, @Nonnull DateTime date) throws IOException {
		String ownerId = shell.getLoginState().getParticipantId();
		return createEntryWithReceipt(type, ownerId, exId, medical, date);
	}
	
	@Override
	public String createEntry(@Nonnull String type, @Nullable String exId, @Nonnull Object medical, @Nonnull DateTime date) throws IOException {
		String ownerId = shell.getLoginState().getParticipantId();
		return createEntry(type, ownerId, exId, medical, date);
	}
	
	@Override
    @Nullable
    public byte[] getPermissionsToken() {
    	if(!shell.isLoggedIn()) {
			shell.setPermissionsToken(null);
    		throw new NotLoggedInException("");
    	}
        if (UserType.PATIENT != shell.getLoginState().getUserType()) {
            return null;
        }
        if (shell.getPermissionsToken() == null) {
        	MedicalDataPermissionService service = shell.getBackendProxyFactory().createProxy("MedicalData", MedicalDataPermissionService.class);
        	byte[] encryptedToken = service.retrieveMedicalDataPermissionsToken(shell.getPseudonym("System.MdoPermissions"), null, null, null);
            if (encryptedToken == null) {
                throw new PermissionsNotGrantedException("App not authorized for medical data of patient");
            }
            byte[] token;
            try {
            	token = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), new byte[][] {encryptedToken});
    		} catch (GeneralSecurityException e) {
    			throw new BadStateException("the medical data permissions token could not be decrypted");
    		}
            shell.setPermissionsToken(token);
        }
        return shell.getPermissionsToken(); 
    }

	/**
	 * A null owner means the logged-in participant. Context names are encrypted with that owner's
	 * classification key, and unknown names are rejected by getEncryptedActionContexts before
	 * anything is removed.
	 */
	public void removeEntryActions(@Nonnull Collection<String> mdoIds, @Nonnull Collection<String> actionContexts, @Nullable String owner) {
		if(owner == null) {
			owner = shell.getLoginState().getParticipantId();
		}
		try {
			Collection<byte[]> contexts = getEncryptedActionContexts(actionContexts, owner, null);
			shell.getBackendProxyFactory().createProxy("MedicalData", ActionService.class).
					removeAction(mdoIds, contexts);
		} catch (GeneralSecurityException e) {
			throw new BadStateException("Error encrypting action context");
		}
	}

    /**
     * The first call only records the server. A later call that sees a different server drops both
     * classification caches, so the next getClassifications or getActionContexts reloads them from
     * the new server.
     */
    private void checkCurrentServer() {
    	String nextServer = shell.getServer();
		if (currentServer != null && !currentServer.equals(nextServer)) {
    		// server has changed, get rid of the cached information
    		classifications = null;
    		actionContexts = null;
    	}
    	currentServer = nextServer;
    }
    
    @Nonnull
    private JsonValidator getJsonValidator() {
    	if(jsonValidator==null) {
    		jsonValidator = new JsonValidator(shell);
    	}
    	return jsonValidator;
    }
    
    @Nonnull
    private AnalyzableParseUtils getAnalyzableParseUtils() {
    	if(parseUtils==null) {
    		parseUtils = new AnalyzableParseUtils(metaModelService);
    	}
    	return parseUtils;
    }

    @Override
	public void deleteEntry(String id) {
    	deleteEntry(id, null);
	}
    
    /**
     * Reads the entry before deleting it, because its ID and owner are needed afterwards to derive
     * the ID of the analysis copy. Failures in the analysis deletion are only logged.
     */
    public void deleteEntry(String id, @Nullable Boolean withHistory) {
    	MedicalDataObject entry = medicalDataService.getEntry(id);
    	medicalDataService.deleteEntry(id, withHistory);
    	deleteAnalysisEntries(Collections.singleton(entry));
    }

	public void deleteEntries(Collection<String> ids) {
		deleteEntries(ids, null);
	}
	
	/**
	 * Null or empty ID lists do nothing. The IDs are first resolved on the server using the token
	 * currently cached on the shell, which may be null. Only the IDs the server returns are
	 * deleted, so unknown or inaccessible IDs are silently dropped.
	 */
	public void deleteEntries(Collection<String> ids, @Nullable Boolean withHistory) {
		if (ids != null && !ids.isEmpty()) {
			// Need to load mdos to be deleted
	    	MedicalDataFilter filter = new MedicalDataFilter();
	    	filter.setMdoIds(ids);
	    	filter.setPermissionsToken(shell.getPermissionsToken());
	    	Collection<MedicalDataObject> mdos = medicalDataService.getEntries(filter, null);
	    	Set<String> mdoIds = new HashSet<>(mdos.size());
	    	for (MedicalDataObject mdo : mdos)
	    		mdoIds.add(mdo.getId());
	    	medicalDataService.deleteEntries(mdoIds, withHistory);
	    	deleteAnalysisEntries(mdos);
			}
		}
	
	/**
	 * For each MDO it derives the same analysis ID that saveToBlindstore used and looks up the
	 * owner's pseudonym. It adds the type when the MDO can be decrypted; the collection decrypt
	 * returns an empty list on failure, so the type then stays unset. Everything is deleted in one
	 * call, and any exception aborts the whole batch with only a log entry.
	 */
	private void deleteAnalysisEntries(@Nonnull Collection<MedicalDataObject> mdos) {
		if (mdos.isEmpty())
			return;
		Set<MedicalData> medicalDatas = new HashSet<>(mdos.size());
		try {
			for (MedicalDataObject mdo : mdos) {
				List<MDO> decrypted = new ArrayList<>(decrypt(Collections.singletonList(mdo), null, null));
				MedicalData medicalData = new MedicalData();
				medicalData.setId(deriveAnalysisMdoId(mdo.getId(), mdo.getOwner()));
				byte[] ownerPseudonym = shell.getLoginState().getPatientPseudonymsCache(
						"CGM.Analysis",
						mdo.getOwner(), 
						shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
						shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class)
						);
				medicalData.setOwner(EncodingTools.encodeBase64String(ownerPseudonym));
				if (decrypted.size() == 1) {
					medicalData.setType(decrypted.get(0).getType());
				}
				medicalDatas.add(medicalData);
			}
			shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, false)
				.deleteMedicalDatas(medicalDatas);
		}
		catch (Exception e) {
			LOG.error("Exception trying to delete mdos in Data Analysis backend: " + e.toString());
		}
	}
	
	/**
	 * Deletes without an explicit history flag, leaving that choice to the server.
	 */
	public void deleteEntriesByExId(Collection<String> exIds, String creator, String owner) {
		deleteEntriesByExId(exIds, creator, owner, null);
	}
    
	/**
	 * Unlike deleteEntry, the analysis copies are removed before the server entries, using the
	 * MDOs looked up by external ID, creator and owner.
	 */
	public void deleteEntriesByExId(Collection<String> exIds, String creator, String owner, @Nullable Boolean withHistory) {
		Collection<MedicalDataObject> mdos = medicalDataService.getMdosByExId(exIds, creator, owner);
		deleteAnalysisEntries(mdos);
		medicalDataService.deleteEntriesByExId(exIds, creator, owner, withHistory);
    }
    
    @Override
	public Collection<byte[]> getEncryptedClassifications(String ownerId, @Nullable MedicalView medicalView, String... types) throws GeneralSecurityException {
    	Map<String, String[]> classifications = getClassifications();
    	// calculate classification ID combinations
		Collection<String> fullTypes = getFullTypes(types);
		
		String ownerOrMedicalViewId = ownerId;
        if (medicalView != null) {
        	ownerOrMedicalViewId = medicalView.getId();
        }
        Map<String,Collection<byte[]>> classificationsByOwner = getClassificationsByOwner(ownerOrMedicalViewId, shell.getEncryptedClassifications());

		byte[] classificationKey;
		if (medicalView != null) {
			// if medicalView != null, we need to encrypt the classifications with the key of the medicalView
			classificationKey = medicalView.getClassificationKey();
		} else {
			// Otherwise, we encrypt with the default classificationKey
			classificationKey = shell.getClassificationKey(ownerOrMedicalViewId);
		}

		return encryptClassifications(classifications, fullTypes, classificationsByOwner,
										classificationKey);
	}

	/**
	 * Types outside the four recognised namespaces get "type." prepended. Each matching
	 * classification UUID is encrypted as one deterministic AES block, so equal inputs give equal
	 * bytes the server can compare. The list is cached even when empty, so a type with no match is
	 * not re-evaluated for that owner. An exception for one type drops only that type.
	 */
	private Collection<byte[]> encryptClassifications(Map<String, String[]> classifications,
													  Collection<String> fullTypes,
													  Map<String, Collection<byte[]>> classificationsByOwner,
													  byte[] classificationKey) {

		Collection<byte[]> result;
		result = new ArrayList<>();
		for (String type : fullTypes) {
			try {
				String usedType = type;
				if (!usedType.startsWith(TYPE_PREFIX) && !usedType.startsWith("internal.") && !usedType.startsWith("*.") && !usedType.startsWith("settings.")) {
					usedType = TYPE_PREFIX + usedType;
				}
				Collection<byte[]> r = classificationsByOwner.get(usedType);
				if (r == null) {
					r = new ArrayList<>();
					final String[] path = usedType.split("\\.");
					for (Map.Entry<String, String[]> classification : classifications.entrySet()) {
						if (matches(path, classification.getValue(), false)) {
							final UUID id = UUID.fromString(classification.getKey());
							r.add(crypt.aesEncryptSingleBlock(classificationKey, UUIDTools.toBytes(id)));
						}
					}
					classificationsByOwner.put(usedType, r);
				}
				result.addAll(r);
			} catch (Exception ignored) {
				// ignore exceptions here, so that we still get the results for correct classification
			}
		}
		return result;
	}

	/**
	 * On first use it creates and stores a concurrent inner map for the owner or view. Later calls
	 * share that map, so cached results carry over between calls.
	 */
	private Map<String,Collection<byte[]>> getClassificationsByOwner(String ownerOrMedicalViewId, Map<String,Map<String,Collection<byte[]>>> col) {
		Map<String,Collection<byte[]>> classificationsByOwner = col.get(ownerOrMedicalViewId);
		if (classificationsByOwner == null) {
			classificationsByOwner = new ConcurrentHashMap<>();
			col.put(ownerOrMedicalViewId, classificationsByOwner);
		}
		return classificationsByOwner;
	}

	/**
	 * Lowercases each type. A type beginning with "core" is added a second time with as many
	 * leading characters removed as the "core." prefix is long. For "core.allergy" the result is
	 * "core.allergy" and "allergy".
	 */
	private Collection<String> getFullTypes(String[] types) {
		Collection<String> fullTypes = new ArrayList<>();
		for (String type : types) {
			// convert to small because data in blindstore are saved also with small
			String lowercaseType = type.toLowerCase(Locale.ROOT);
			fullTypes.add(lowercaseType);
			// also add the type without the "core." prefix if it is a core type
			if(lowercaseType.startsWith("core")) {
				fullTypes.add(lowercaseType.substring(CORE_PREFIX.length()));
			}
		}
		return fullTypes;
	}
    
    /**
     * Checks for a server change before reading the cache, then loads the three categories at most
     * once per server.
     */
    protected Map<String, String[]> getClassifications() {
    	checkCurrentServer();
    	Map<String, String[]> result = classifications;
		if (result == null) {
			result = medicalDataService.getClassificationsByCategory(Arrays.asList("TYPE", "INTERNAL", "SETTINGS"));
			classifications = result;
		}
		return result;
    }

    /**
     * Loaded separately from the type classifications, and dropped together with them on a server
     * change.
     */
    private Map<String, String[]> getActionContexts() {
    	checkCurrentServer();
		Map<String, String[]> result = actionContexts;
		if (result == null) {
			result = medicalDataService.getClassificationsByCategory(Collections.singletonList("ACTIONCONTEXT"));
			actionContexts = result;
		}
		return result;
    }
    
    /**
     * Needs an exact match, so exactly one classification is meant. A core type is tried first as
     * "type."+rest and then as "type.core.rest"; for example, "core.allergy" tries "type.allergy"
     * and then "type.core.allergy". The first classification that matches in map iteration order
     * is encrypted with the owner's classification key. When nothing matches, BadStateException
     * names the type.
     */
    protected byte[] getClassification(@Nonnull String type, String ownerId) throws GeneralSecurityException {
    	Map<String, String[]> classifications = getClassifications();
		// convert to small because data in blindstore are saved also with small
        type = type.toLowerCase(Locale.ROOT);
		// determine the potential full names of the type and add them to a list 
		final Collection<String> fullTypes = new ArrayList<>();
		// for core types, add the name with the core prefix replaced by the type prefix
		if (type.startsWith(CORE_PREFIX)) {
			fullTypes.add(TYPE_PREFIX + type.substring(CORE_PREFIX.length()));
		}
		// add the full name with the type prefix, in case it doesn't have one
		String fullType = type;
		if (!type.startsWith(TYPE_PREFIX) && !type.startsWith("internal.") && !type.startsWith("*.") && !type.startsWith("settings.")) {
			fullType = TYPE_PREFIX + fullType;
		}
		fullTypes.add(fullType);
		for (String t : fullTypes) {
			String[] path = t.split("\\.");
	    	for (Map.Entry<String, String[]> classification : classifications.entrySet()) {
					// true means an exact match is required
					if (matches(path, classification.getValue(), true)) {
						UUID id = UUID.fromString(classification.getKey());
					return crypt.aesEncryptSingleBlock (shell.getClassificationKey(ownerId), UUIDTools.toBytes(id));
					// there is only one match that can make sense
		    		}
	    		}
	    	}
		throw new BadStateException("Unsupported object type \"" + type + '"');
    }

    /**
     * Names are prefixed with "actioncontext." when needed and matched exactly. Each match is
     * encrypted with the view's key or the owner's key. The final check compares only the number
     * of encrypted entries with the number of names requested; fewer entries raise
     * BadArgumentException.
     */
    private Collection<byte[]> getEncryptedActionContexts(@Nonnull Collection<String> actionContexts, String ownerId, @Nullable MedicalView medicalView) throws GeneralSecurityException {
    	Map<String, String[]> contexts = getActionContexts();
    	final Collection<byte[]> encryptedContexts = new ArrayList<>(actionContexts.size());
    	final byte[] classificationKey = (medicalView != null) ? medicalView.getClassificationKey() 
    			: shell.getClassificationKey(ownerId);
    	for (String actionContext : actionContexts) {
    		if (!actionContext.startsWith("actioncontext.")) {
    			actionContext = "actioncontext." + actionContext;
    		}
    		String[] path = actionContext.split("\\.");
    		for (Map.Entry<String, String[]> context : contexts.entrySet()) {
    			// true means an exact match is required
    			if (matches(path, context.getValue(), true)) {
    				UUID id = UUID.fromString(context.getKey());
    				encryptedContexts.add(crypt.aesEncryptSingleBlock(classificationKey, UUIDTools.toBytes(id)));
    			}
    		}
    	}
    	// did we recognize all of the specified types?
    	if (encryptedContexts.size() < actionContexts.size()) {
    		throw new BadArgumentException("One or more unsupported action context types");
    	}
    	return encryptedContexts;
    }
    
    @Nonnull
    private Collection<MDO> decryptSubmittedMdos(@Nonnull Collection<MedicalDataObject> mdos, @Nullable Map<String,Class<?>> typeMapping, 
    		@Nullable MedicalView medicalView) {
    	Collection<MDO> result = new ArrayList<>();
    	for(MedicalDataObject mdo : mdos){
    		try {
    			SymmetricKeyAndSignature newKeyAndSignature = new SymmetricKeyAndSignature();
    			newKeyAndSignature.setMdoId(mdo.getId());
    			result.add(decrypt(mdo, typeMapping, newKeyAndSignature, medicalView));
    		} catch (Exception exn) {
	    		throw new BadStateException("You don't have the rights to retrieve MDO", exn);
			}
    	}
		return result;
	}
	
    @Nonnull
    public Collection<MDO> decrypt(@Nonnull Collection<MedicalDataObject> mdos, @Nullable Map<String,Class<?>> typeMapping, 
    		@Nullable MedicalView medicalView) {
    	Collection<MDO> result = new ArrayList<>();
    	Set<SymmetricKeyAndSignature> supplementaryInfo = new HashSet<>();
		for (MedicalDataObject mdo : mdos) {
			try {
				if("EmergencyPin".equals(shell.getLoginState().getClaimType())){
					result.add(decrypt(mdo, typeMapping, null, medicalView));
				} else {
					SymmetricKeyAndSignature newKeyAndSignature = new SymmetricKeyAndSignature();
					newKeyAndSignature.setMdoId(mdo.getId());
					result.add(decrypt(mdo, typeMapping, newKeyAndSignature, medicalView));
					// Only entries for which decrypt actually filled a key or a signature are
					// worth sending back.
					if(newKeyAndSignature.getKey()!=null || newKeyAndSignature.getSignature()!=null){
						String mdoId = newKeyAndSignature.getMdoId();
						boolean found = false;
						for(SymmetricKeyAndSignature s : supplementaryInfo){
							if(s.getMdoId().equals(mdoId)){
								found = true;
								break;
							}
						}
						if(!found){
							supplementaryInfo.add(newKeyAndSignature);
						}
					}
				}
			} catch (Exception ignored) {
				// do not throw in this case, otherwise whole results are omitted
			}
		}
		if(!supplementaryInfo.isEmpty()){
			medicalDataService.supplementSymmetricMdoInfo(supplementaryInfo);
		}
		return result;
	}
    
    @Nonnull
    public MetaData decryptMetaData(@Nonnull MedicalDataObject mdo, @Nonnull byte[] mdoKey) throws GeneralSecurityException, IOException {
    	byte[] meta = crypt.aesDecrypt(mdoKey, new byte[][] { mdo.getMetaData() });
    	MetaData metaData;
		if(meta.length > 0 && meta[0] == '{'){
			metaData = JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), meta, MetaData.class);
		} else {
			// metaData is old xml structure
			metaData = readMetaXML(meta);
		}
		// support outdated value by mapping old or wrong types
        if(metaData.getType()!=null) {
        	String fixedType = MdoTypeMapping.getLegacyTypeNames().get(metaData.getType().toLowerCase(Locale.ROOT));
        	if(fixedType!=null) {
        		metaData.setType(fixedType);
        	} else if(metaData.getType().indexOf('.') < 0) {
        		// types without a namespace, i.e. without '.'
        		fixedType = (CORE_PREFIX+metaData.getType()).toLowerCase(Locale.ROOT);
        		if(MdoTypeMapping.getDefaultTypeMapping().containsKey(fixedType)) {
        			metaData.setType(fixedType);
        		}
        	}
        }
    	return metaData;
    }
    
    /**
     * The caller's mapping is tried first. When it is null, empty or yields no result, the default
     * mapping decides the type and target class.
     */
    public MdoTypeMappingResult determineMdoType(MetaData metaData, Map<String, Class<?>> typeMapping) {
    	MdoTypeMappingResult typeMappingResult = null;
    	if(typeMapping!=null && !typeMapping.isEmpty()) {
    		typeMappingResult = MdoTypeMapping.determineDefaultClass(metaData.getType(), metaData.getClassName(), typeMapping);
    	}
		if(typeMappingResult==null) {
    		// fallback to default mapping
    		typeMappingResult = MdoTypeMapping.determineDefaultClass(metaData.getType(), metaData.getClassName(), MdoTypeMapping.getDefaultTypeMapping());
    	}
    	return typeMappingResult;
    }
	
    @Nonnull
    protected MDO decrypt(@Nonnull MedicalDataObject mdo, @Nullable Map<String,Class<?>> typeMapping, 
    		@Nullable SymmetricKeyAndSignature symmetricKeyAndSignature, @Nullable MedicalView medicalView) 
    				throws GeneralSecurityException, IOException {
    	// supplement SymmetricKeyAndSignature if requested and no MedicalView is used
    	boolean supplementSymmetricKeyAndSignature = symmetricKeyAndSignature != null && medicalView == null;
    	
    	final byte[] key;
    	if(shell.getLoginState().getUserType() == UserType.ADHOC){
    		key = getMdoKeyHandler(medicalView).decryptAdHocKey(mdo);
    	} else {
    		key = getMdoKeyHandler(medicalView).decryptKey(mdo);
    	}

    	// The key is wrapped with the user's private symmetric key only when the stored MDO has no
    	// owner symmetric key, so later reads can skip the slower asymmetric unwrap.
    	if(supplementSymmetricKeyAndSignature 
    			&& (mdo.getSymmetricKeyOwner() == null || mdo.getSymmetricKeyOwner().length==0)){
    		symmetricKeyAndSignature.setKey(crypt.aesEncrypt(shell.getLoginState().getPrivateSymRC(), new byte[][] { key }));
		}
    	
    	MetaData metaData = decryptMetaData(mdo, key);
    	
    	MdoTypeMappingResult typeMappingResult = determineMdoType(metaData, typeMapping);

        MDO result = new MDO();
		result.setId(mdo.getId());
		result.setExId(mdo.getExId());
		result.setObjVersion(mdo.getObjVersion());
		result.setCreator(mdo.getCreator());
		result.setOwner(mdo.getOwner());
		result.setKey(key);
		result.setSize(mdo.getSize());
		result.setDate(metaData.getDate());
		result.setType(typeMappingResult.getType());
		result.setAppId(metaData.getAppId());
		result.setAdHocSecret(metaData.getAdHocSecret());
		result.setAdHocToken(metaData.getAdHocToken());
		result.setViewed(mdo.getViewed());
		// The payload is absent when a data filter excluded it. The value then stays null and no
		// signature is checked.
		if (mdo.getData() != null) {
			byte[] decrypted = crypt.aesDecrypt(key, new byte[][]{mdo.getData()});
	    	// Three cases apply. Without a stored owner HMAC, the ECDSA signature must verify, and
	    	// an HMAC may then be supplemented. With a stored HMAC and supplementing, a matching
	    	// HMAC is accepted on its own, while a mismatch falls back to ECDSA and supplements
	    	// the new HMAC. Without supplementing, ECDSA is always required.
	    	if (shell.isVerifySignatures()) {
				if (mdo.getSymmetricSignatureOwner() == null) {
		    		if (!verifySignature(mdo, decrypted))
		    			throw new SignatureException(String.format(SIGNATURE_VERIFICATION_OF_MDOS_FAILED_MESSAGE, mdo.getId()));
					if (supplementSymmetricKeyAndSignature) {
						symmetricKeyAndSignature.setSignature(
								crypt.hmac256(shell.getLoginState().getPrivateSymRC(), new byte[][] { decrypted }));
					}
				} else if (supplementSymmetricKeyAndSignature){
					byte[] hmac = crypt.hmac256(shell.getLoginState().getPrivateSymRC(), new byte[][] { decrypted });
					if (!Arrays.equals(mdo.getSymmetricSignatureOwner(), hmac)) {
						if (!verifySignature(mdo, decrypted))
			    			throw new SignatureException(String.format(SIGNATURE_VERIFICATION_OF_MDOS_FAILED_MESSAGE, mdo.getId()));
						symmetricKeyAndSignature.setSignature(hmac);
					}
				} else if (!verifySignature(mdo, decrypted)) {
					// don't supplement the signature
					throw new SignatureException(String.format(SIGNATURE_VERIFICATION_OF_MDOS_FAILED_MESSAGE, mdo.getId()));
				}
			}
	        // The stream is closed in finally even when decoding throws, so the exception reaches
	        // the caller after cleanup.
	        InputStream data = new ByteArrayInputStream(decrypted);
			try {
		        result.setValue(MdoDecoder.decodeMdo(data, metaData.getEncoding(), metaData.getClassName(), typeMappingResult.getTargetClass()));
			} finally {
				data.close();
		    }
		}
		return result;
    }

	/**
	 * Checks the ECDSA signature first against the credential recorded on the MDO. If that fails,
	 * it checks against the owner's participant public key.
	 */
	private boolean verifySignature(MedicalDataObject mdo, byte[] data)
			throws GeneralSecurityException {
		ParticipantService participantService = shell.getRawParticipantService();
		//verify the signature
		final PublicCredential credential = participantService.getCredential(mdo.getSignatureCredentials());
		ECPublicKey publicKey = (ECPublicKey) crypt.createPublicKey("EC", 
				CryptoEngine.createKeySpec(credential.getPublicKey(), credential.getPublicKeyFormat()));
		boolean verified = crypt.ecdsaVerify(mdo.getSignature(), publicKey, new byte[][] { data });
		if (!verified) {
			// Legacy: if not verified with the signatureCredentials used, try the public key of the owner
			final Participant creator = participantService.getParticipant(mdo.getOwner()); 
			publicKey = (ECPublicKey) crypt.createPublicKey("EC", 
					CryptoEngine.createKeySpec(creator.getPublicKey(), creator.getPublicKeyFormat()));
			verified = crypt.ecdsaVerify(mdo.getSignature(), publicKey, new byte[][] { data });
		}
		return verified;
	}
	
	@Nonnull
	protected byte[] getMdoKey(@Nonnull MedicalDataObject mdo) throws GeneralSecurityException {
        byte[] key;
        if (mdo.getCurrentUserSymmetricKey() != null && mdo.getCurrentUserSymmetricKey().length > 0) {
            key = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(), new byte[][] { mdo.getCurrentUserSymmetricKey() });
        } else if (mdo.getCurrentUserKey() != null && mdo.getCurrentUserKey().length > 0) {
            key = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), new byte[][] { mdo.getCurrentUserKey() });
        } else {
            throw new BadArgumentException("Server returned an MDO without any encrypted keys");
        }
        return key;
	}
	
	/**
	 * Reads a byte range of the MDO's main content. The null document ID selects the main content
	 * rather than a thumbnail.
	 */
	public byte[] getPartialMdoContent(String mdoId, int from, int to, int totalLength) throws OperationFailedException {
		return downloadService.getPartialDocumentContent(OBJECT_TYPE_MDO, mdoId, from, to, totalLength, null);
	}
	
	/**
	 * Rejects a null or empty MDO ID up front. Key decryption failures inside the download service
	 * become OperationFailedException.
	 */
	@Nonnull
	public String getDocumentDownloadUrl(@Nonnull String mdoId, @Nullable String documentId) {
		LifePreconditions.checkNotNullOrEmpty(mdoId, "mdoId should not be null or empty.");
		try {
			return downloadService.getDownloadInfo(OBJECT_TYPE_MDO, mdoId, documentId).getUrl();
		} catch (GeneralSecurityException e) {
			throw new OperationFailedException("Could not decrypt the document content", e);
		}
	}

	/**
	 * Thumbnail document IDs have the form "<mdoId>/thumbnails/<thumbnailId>", so MDO "m1" and
	 * thumbnail "t1" give "m1/thumbnails/t1".
	 */
	public byte[] getMdoThumbnailContent(@Nonnull String mdoId, @Nonnull String thumbnailId, int from, int to, int totalLength) throws OperationFailedException {
		String documentId = mdoId + "/" + THUMBNAILS_DIRECTORY + "/" + thumbnailId;
		return downloadService.getPartialDocumentContent(OBJECT_TYPE_MDO, mdoId, from, to, totalLength, documentId);
	}

	@Nullable
	private Map<String, Class<?>> normalizeTypeMapping(@Nullable Map<String, Class<?>> typeMapping) {
		if(typeMapping==null) {
			return null;
		}
		Map<String, Class<?>> result = new HashMap<>();
		for(Map.Entry<String, Class<?>> stringClassEntry : typeMapping.entrySet()) {
			result.put(stringClassEntry.getKey().toLowerCase(Locale.ROOT), stringClassEntry.getValue());
		}
		return result;
	}
	
	private boolean validateMedicalJson(String medicalJson, String type) throws IOException {
		return getJsonValidator().validate(medicalJson, type);
	}
	
	/**
	 * The view ID is written into the caller's filters. Filters are then grouped by their
	 * from/until pair, so each distinct range costs one server call. Each group's decrypted
	 * results are trimmed to that range, because the server may return entries outside it.
	 */
	public Collection<MDO> getEntries(@Nonnull Collection<MedicalDataFilter> mdoFilters, Map<String, Class<?>> typeMapping, 
			DataFilter dataFilter, @Nullable MedicalView medicalView) {
    	LifePreconditions.checkNotNull(mdoFilters, "mdoFilters must not be null.");
    	
    	String medicalViewId = validateMedicalView(medicalView);
    	for (MedicalDataFilter mdoFilter : mdoFilters) {
    		mdoFilter.setMedicalViewId(medicalViewId);
		 }
    	
    	// group mdo filters per time range
    	Map<Pair<LocalDate, LocalDate>, List<MedicalDataFilter>> filterSets = new HashMap<>();
    	for (MedicalDataFilter mdoFilter : mdoFilters) {
    		Pair<LocalDate, LocalDate> timeRange = new Pair<>(mdoFilter.getFrom(), mdoFilter.getUntil());
    		List<MedicalDataFilter> medicalDataFilters = filterSets.get(timeRange);
    		if (medicalDataFilters == null) {
    			medicalDataFilters = new ArrayList<>();
    			filterSets.put(timeRange, medicalDataFilters);
    		}
    		medicalDataFilters.add(mdoFilter);
    	}
    	 
    	 // load entries for each filter set
    	 Collection<MDO> result = new ArrayList<>();
    	 for (Pair<LocalDate, LocalDate> timeRangePair : filterSets.keySet()) {
    		 Collection<MedicalDataObject> entries = medicalDataService.getEntriesByMultipleFilters(filterSets.get(timeRangePair), dataFilter);
    		 Collection<MDO> decryptedMdos = decrypt(entries, typeMapping, medicalView);
    		 result.addAll(postFilterMdos(decryptedMdos, timeRangePair.getA(), timeRangePair.getB()));
    	 }

    	 return result;
	}

	/**
	 * A null view yields a null ID, meaning no view. A view given without ID, owner ID or
	 * symmetric root key is rejected with BadArgumentException.
	 */
	private String validateMedicalView(MedicalView medicalView) {
		if (medicalView == null){
			return null;
		}
		if (medicalView.getId() == null || medicalView.getId().isEmpty()) {
			throw new BadArgumentException("MedicalView id must not be empty.");
		} else if (medicalView.getCgmId() == null || medicalView.getCgmId().isEmpty()) {
			throw new BadArgumentException("MedicalView cgmId must not be empty.");
		} else if (medicalView.getSymmetricRootKey() == null || medicalView.getSymmetricRootKey().length == 0) {
			throw new BadArgumentException("MedicalView symmetricRootKey must not be empty.");
		}
		return medicalView.getId();
	}

	/**
	 * Both bounds are inclusive whole days. The lower bound is the start of the from day, and the
	 * upper bound is the start of the day after until. So for a given until day, an entry timed
	 * late on that day is kept and one at midnight after it is removed. Removal happens in place,
	 * so the collection must be mutable.
	 */
	private Collection<MDO> postFilterMdos(@Nonnull Collection<MDO> mdos,
										   @Nullable LocalDate from,
										   @Nullable LocalDate until) {

		DateTime fromDateTime = from != null ? from.toDateTimeAtStartOfDay() : null;
		DateTime untilDateTime = until != null ? until.plusDays(1).toDateTimeAtStartOfDay() : null;
		Iterator<MDO> iter = mdos.iterator();
		while (iter.hasNext()) {
			MDO mdo = iter.next();
			DateTime date = mdo.getDate();
			if (fromDateTime != null && fromDateTime.isAfter(date)) {
				iter.remove();
			} else if (untilDateTime != null && !untilDateTime.isAfter(date)) {
				iter.remove();
			}
		}
		return mdos;
	}
	
	/**
	 * The factory fills filterSets with time-range groups and returns the submission filters
	 * separately. Grouped results are decrypted leniently and trimmed to their range. Submission
	 * results are decrypted strictly and are not trimmed by time.
	 */
	@Nonnull
    private Collection<MDO> getEntriesByFilterImpl(@Nonnull Collection<MdoFilter> mdoFilters, Map<String, Class<?>> typeMapping,
                                                      DataFilter dataFilter, byte[] permissions){
		typeMapping = normalizeTypeMapping(typeMapping);

		Map<Pair<LocalDate, LocalDate>, List<MedicalDataFilter>> filterSets = new HashMap<>();
		List<MedicalDataFilter> submissionFilters = medicalDataFilterFactory.createMedicalDataFilters(mdoFilters, typeMapping, permissions, filterSets);

    	Collection<MDO> result = new ArrayList<>();
    	for (Pair<LocalDate, LocalDate> timeRange : filterSets.keySet()) {
			List<MedicalDataFilter> filters = filterSets.get(timeRange);
    		if(!filters.isEmpty()) {
				Collection<MedicalDataObject> entries = medicalDataService.getEntriesByMultipleFilters(filters, dataFilter);
				Collection<MDO> mdos = decrypt(entries, typeMapping, null);
				result.addAll(postFilterMdos(mdos, timeRange.getA(), timeRange.getB()));
    		}
    	}

		// load all submission mdos
    	if(!submissionFilters.isEmpty()) {
			Collection<MedicalDataObject> submissionMdos = medicalDataService.getEntriesByMultipleFilters(submissionFilters, dataFilter);
			Collection<MDO> mdos = decryptSubmittedMdos(submissionMdos, typeMapping, null);
			result.addAll(mdos);
		}

    	return result;
	}
    
	/**
	 * Returns the encrypted MDO, the encrypted main content (or null), and the thumbnails
	 * encrypted by ID. isNew adds key wrapping, ad-hoc keys, key signature, owner, creator and app
	 * ID. Updates omit these and keep what the server already holds. A given mdoEncrypted makes
	 * the result reuse its creator, creator keys and creator HMAC.
	 */
	Triple<MedicalDataObject, byte[], Map<String, byte[]>> buildMdo(@Nonnull String type, @Nullable String ownerId,
                                                                    @Nullable String exId, @Nonnull DateTime date,
                                                                    @Nonnull byte[] mdoKey, @Nonnull String medicalJson, boolean isNew,
                                                                    @Nullable MedicalDataObject mdoEncrypted, @Nullable MetaData metaData) 
                                                                    		throws GeneralSecurityException, IOException {
		Map<String, byte[]> encryptedThumbnails = null;
		if (!shell.isLoggedIn()) {
			throw new NotAuthorizedException();
		}
		
		// Perform JSON Schema validation
		validateMedicalJson(medicalJson, type);
		
		byte[] content = null;
		// Only types with binary properties are parsed into a node. Their binary fields are moved
		// out of the JSON into separately encrypted blobs.
		Collection<String> binaryDataProperties = getJsonValidator().getBinaryDataProperties(type);
		if (!binaryDataProperties.isEmpty()) {
			ObjectNode node = (ObjectNode) JsonMapper.rawFromJson(JsonMappingFactory.tolerantFactory(), medicalJson);
			boolean anyContentNodeFound = false;
			// retrieve encrypted content
			content = retrieveEncryptedContentForContentNode(binaryDataProperties, node, mdoKey);
			if (content != null)
				anyContentNodeFound = true;
			JsonNode thumbnailsNode = node.path(THUMBNAILS_DIRECTORY);
			if (!thumbnailsNode.isMissingNode()) {
				// retrieve encrypted thumbnails
				encryptedThumbnails = getEncryptedThumbnails(mdoKey, thumbnailsNode);
			}
			// The JSON is re-serialised only when main content was found. Thumbnail fields
			// stripped above reach the payload only through this step. A new MDO of a document
			// type without content is rejected, while an update may omit it.
			if (anyContentNodeFound) {
				// The Json is used to generate the MDO payload: the binary data was removed from it above
				medicalJson = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), node);
			} else if (isNew) {
				throw new BadArgumentException("Cannot create a document oriented MDO without content.");
			}
		}

		byte[] data = medicalJson.getBytes(Charset.forName(UTF_8));
		byte[] encryptedData = crypt.aesEncrypt(mdoKey, new byte[][] { data });

		if (metaData == null) {
			metaData = new MetaData();
		}

		metaData.setEncoding("JSON");
		metaData.setType(type);
		metaData.setDate(date);
		if(isNew) {
			metaData.setAppId(shell.getAppId());
		}
		
		MedicalDataObject mdo = new MedicalDataObject();
		mdo.setExId(exId);
		// The year times 10000 plus the month times 100, so the day digits are always 00 and
		// values sort by year and then month. Month 12 of a year adds 1200 to the year times
		// 10000.
		mdo.setFuzzyTime(date.getYear() * 10000 + date.getMonthOfYear() * 100);
		// For a new MDO the key is wrapped through the key handler for the caller and, when an
		// owner ID is given, for that participant. Ad-hoc MDOs, which carry both secret and token,
		// also store the key wrapped with the ad-hoc key plus the IDs needed to find it again. The
		// raw key is ECDSA-signed with the caller's credential.
		if(isNew) {
        	Participant other = null;
			if(ownerId!=null) {
				other = shell.getParticipantService().getParticipant(ownerId);
			}
			getMdoKeyHandler(null).encryptKey(mdo, mdoKey, other);

			if(metaData.getAdHocSecret() != null && metaData.getAdHocToken() != null){
				byte[] adHocKey = AdHocUtils.generateAdHocKey(metaData.getAdHocSecret(), metaData.getAdHocToken());
				byte[] adHocId = AdHocUtils.generateAdHocId(adHocKey);
				byte[] adHocTokenId = AdHocUtils.generateAdHocTokenId(metaData.getAdHocToken());
				mdo.setAdHocId(adHocId);
				mdo.setAdHocTokenId(adHocTokenId);
				mdo.setKeyAdHoc(crypt.aesEncrypt(adHocKey, new byte[][] { mdoKey }));
			}

			mdo.setKeySignature(crypt.ecdsaSign(shell.getLoginState().getCredentialKey(), new byte[][] { mdoKey }));
			mdo.setKeySignatureCredentials(shell.getLoginState().getCredentialId());
			mdo.setOwner(ownerId);
			mdo.setCreator(shell.getLoginState().getParticipantId());
		}
		// Metadata is always written as JSON, so the XML branch in decryptMetaData applies only to
		// objects written in that older form.
		mdo.setMetaData(crypt.aesEncrypt(mdoKey,
				new byte[][] { JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), metaData).getBytes(Charset.forName(UTF_8)) }));

		mdo.setData(encryptedData);
		// The signature covers the plaintext JSON bytes, not the ciphertext. This is why decrypt
		// checks it only after decrypting.
		mdo.setSignature(crypt.ecdsaSign(shell.getLoginState().getCredentialKey(), new byte[][] { data }));
		mdo.setSignatureCredentials(shell.getLoginState().getCredentialId());
		// The owner HMAC can only be made by the owner, so it is filled only when the caller owns
		// the MDO. Otherwise it is left empty, and the creator HMAC is always set.
		if(shell.getLoginState().getParticipantId().equals(ownerId)) {
			mdo.setSymmetricSignatureOwner(crypt.hmac256(shell.getLoginState().getPrivateSymRC(), new byte[][]{data}));
			mdo.setSymmetricSignatureCreator(mdo.getSymmetricSignatureOwner());
		} else {
			mdo.setSymmetricSignatureOwner(new byte[0]); // owner signature is set to EMPTY if user is not the owner
			mdo.setSymmetricSignatureCreator(crypt.hmac256(shell.getLoginState().getPrivateSymRC(), new byte[][]{data}));
		}

		if(mdoEncrypted!=null) {
			mdo.setCreator(mdoEncrypted.getCreator());
			mdo.setSymmetricKeyCreator(mdoEncrypted.getSymmetricKeyCreator());
			mdo.setAsymmetricKeyCreator(mdoEncrypted.getAsymmetricKeyCreator());
			mdo.setSymmetricSignatureCreator(mdoEncrypted.getSymmetricSignatureCreator());
		}
		return new Triple<>(mdo, content, encryptedThumbnails);
	}

	/**
	 * For each thumbnail object and each binary property of the thumbnail type: a present value
	 * gets an ID (generated and written back when missing), is encrypted, and is replaced by a
	 * "<field>Size" length. A thumbnail without that value but with an ID maps to an empty array.
	 * Non-object entries are ignored.
	 */
	private Map<String, byte[]> getEncryptedThumbnails(@Nonnull byte[] mdoKey, JsonNode thumbnailsNode) throws IOException, GeneralSecurityException {
		Map<String, byte[]> encryptedThumbnails = new HashMap<>();
		Collection<String> thumbnailBinaryDataProperties = getJsonValidator().getBinaryDataProperties("core.Thumbnail");
		for (JsonNode thumbnailNode : thumbnailsNode) {
			if (thumbnailNode.isObject()) {
				for (String field : thumbnailBinaryDataProperties) {
					JsonNode thumbnailContentNode = thumbnailNode.path(field);
					JsonNode thumbnailIdNode = thumbnailNode.path("id");
					if (!thumbnailContentNode.isMissingNode()) {
						byte[] thumbnailData = thumbnailContentNode.binaryValue();
						String id;
						if (thumbnailIdNode.isMissingNode()) {
							// generate a random UUID for the thumbnail
							id = UUID.randomUUID().toString();
							((ObjectNode)thumbnailNode).set("id", new TextNode(id));
						} else {
							id = thumbnailNode.path("id").asText();
						}
						byte[] thumbnailContent = crypt.aesEncrypt(mdoKey, new byte[][] { thumbnailData });
						((ObjectNode)thumbnailNode).remove(field);
						((ObjectNode)thumbnailNode).set(field+"Size", new IntNode(thumbnailData.length));
						encryptedThumbnails.put(id, thumbnailContent);
					} else if (!thumbnailIdNode.isMissingNode()) {
						encryptedThumbnails.put(thumbnailIdNode.asText(), new byte[0]);
					}
				}
			}
		}
		return encryptedThumbnails;
	}

	/**
	 * Every binary field present is removed and replaced by its byte length under "<field>Size".
	 * When several are present, only the encryption of the last one in iteration order is
	 * returned. Null means none was present.
	 */
	private byte[] retrieveEncryptedContentForContentNode(Collection<String> binaryDataProperties, ObjectNode node, byte[] mdoKey)
			throws IOException, GeneralSecurityException {
		byte[] content = null;
		for (String field : binaryDataProperties) {
			JsonNode contentNode = node.path(field);
			if (!contentNode.isMissingNode()) {
				byte[] data = contentNode.binaryValue();
				node.remove(field);
				content = crypt.aesEncrypt(mdoKey, new byte[][] { data });
				node.set(field+"Size", new IntNode(data.length));
			}
		}
		return content;
	}
    
    /**
     * A String value is taken as the JSON itself, and any other value is serialised first. A
     * missing date defaults to now.
     */
    private Triple<MedicalDataObject, byte[], Map<String, byte[]>> buildMdo(MDO mdo, byte[] mdoKey, @Nullable String ownerId, boolean isNew) 
    		throws GeneralSecurityException, IOException {
		Object value = mdo.getValue();
		if (!(value instanceof String)) {
			value = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), value);
		}
		return buildMdo(mdo.getType(), ownerId, mdo.getExId(), mdo.getDate() == null ? DateTime.now() : mdo.getDate(), mdoKey, (String) value, isNew, null, null);
	}

	/**
	* Returns new MdoReceipt
	* @param id ID of MDO to update
	* @param medical The new medical object
	* @param date time for the medical event this MDO will represent
	*/
	@Override
	public MdoReceipt updateEntry(@Nonnull String id, @Nonnull Object medical, @Nonnull DateTime date) throws IOException {
		// Serialises the object to JSON and updates without an object version check.
		return updateEntry(id, date, JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), medical));
	}
	
	/**
	* Returns new MdoReceipt
	* @param id ID of MDO to update
	* @param medical The new medical object
	* @param date time for the medical event this MDO will represent
	* @param expectedObjectVersion The object version that is expected to be valid on the server for the passed object
	*/
	public MdoReceipt updateEntry(@Nonnull String id, @Nonnull Object medical, @Nonnull DateTime date, @Nullable Integer expectedObjectVersion) throws IOException {
		// Serialises the object to JSON. It fails when the server's object version differs from
		// the expected one.
		return updateEntry(id, date, JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), medical), expectedObjectVersion);
	}
	
	/**
	 * Returns new MdoReceipt
	 * @param medicalJson - MDO content in Json
	 * @param id ID of MDO to update
	 * @param date time for the medical event this MDO will represent
	 */
	public MdoReceipt updateEntry(@Nonnull String id, @Nonnull DateTime date, @Nonnull String medicalJson)
		throws IOException {
		// Updates from JSON without an object version check.
		return updateEntry(id, date, medicalJson, null);
	}

	/**
	 * Returns new MdoReceipt
	 * @param medicalJson - MDO content in Json
	 * @param id ID of MDO to update
	 * @param date time for the medical event this MDO will represent
	 * @param expectedObjectVersion The object version that is expected to be valid on the server for the passed object
	 */
	public MdoReceipt updateEntry(@Nonnull String id, @Nonnull DateTime date, @Nonnull String medicalJson, @Nullable Integer expectedObjectVersion)
		throws IOException {
		LifePreconditions.checkNotNull(id, "id must not be null.");
		LifePreconditions.checkNotNull(date, "date must not be null.");
		LifePreconditions.checkNotNull(medicalJson, "medicalJson must not be null.");
		
		boolean deleteS3Documents = false;
		boolean contentUpdated = false;
		
		MedicalDataObject mdo = medicalDataService.getEntry(id);
		if (expectedObjectVersion != null) {
			// Compares against the version just read from the server. A null expectation skips the
			// check.
			LifePreconditions.checkTrue(expectedObjectVersion.equals(mdo.getObjVersion()), String.format("The object version passed to this method (%s) differes from the one stored on the server (%s)", expectedObjectVersion, mdo.getObjVersion()));
		}
		
		try {
			// get the encryption key from the MDO
			byte[] key = getMdoKeyHandler(null).decryptKey(mdo);
			
			MetaData metaData = decryptMetaData(mdo, key);
			MdoTypeMappingResult typeMappingResult = MdoTypeMapping.determineDefaultClass(metaData.getType(), metaData.getClassName(), MdoTypeMapping.getDefaultTypeMapping());
			String type = typeMappingResult.getType();
			
			Collection<String> fieldsToKeep = new ArrayList<>();
			
			Collection<String> binaryDataProperties = getJsonValidator().getBinaryDataProperties(type);
			if (!binaryDataProperties.isEmpty()) {
				ObjectNode node = (ObjectNode) JsonMapper.rawFromJson(JsonMappingFactory.tolerantFactory(), medicalJson);
				
				// collect the size fields of binary properties that are not updated
				for (String field : binaryDataProperties) {
					JsonNode contentNode = node.path(field);
					// keep the size field
					if (contentNode.isMissingNode()) {
						fieldsToKeep.add(field+"Size");
					}
					else {
						contentUpdated = true;
					}
				}
				// decide whether the stored documents are replaced or the old thumbnails are kept
				deleteS3Documents = shouldS3DocumentsBeDeleted(deleteS3Documents, contentUpdated, node, fieldsToKeep);
				if (!fieldsToKeep.isEmpty()) {
					// The old payload is decoded as a raw JSON tree so the kept fields can be
					// copied across unchanged.
					MDO decrypted = decrypt(mdo, Collections.singletonMap("*", JsonNode.class), null, null);
					JsonNode oldValue = (JsonNode) decrypted.getValue();
					for (String field : fieldsToKeep) {
						JsonNode oldFieldValue = oldValue.get(field);
						if (oldFieldValue != null) {
							node.set(field, oldFieldValue);
						}
					}
					medicalJson = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), node);
				}
			}
		
			// cleanup the cached S3 documents
			if (contentUpdated) {
				// After new content, cached download URLs for this MDO would point at the old
				// document, so they are invalidated.
				shell.invalidateDocumentDownloadInfo(OBJECT_TYPE_MDO + "/" + id);
			} 
			
			// Rebuild the received MDO by using new encrypted content
			Triple<MedicalDataObject, byte[], Map<String, byte[]>> updatedMdoTriple = buildMdo(type, mdo.getOwner(), mdo.getExId(), date, key, medicalJson, false, null, null);
			MedicalDataObject updatedMdo = updatedMdoTriple.getA();
			updatedMdo.setId(id);
			updatedMdo.setObjVersion(mdo.getObjVersion());
			
			MdoReceipt mdoReceipt = medicalDataService.updateEntry(updatedMdo, updatedMdoTriple.getB(), updatedMdoTriple.getC(), deleteS3Documents);
			// The analysis copy is refreshed only for owned MDOs, since saveToBlindstore requires
			// an owner.
			if(null != mdo.getOwner()){
				saveToBlindstore(id, mdo.getOwner(), type, medicalJson, true);
			}
			// send email notifications in case of findings on update
			sendMdoFindingsNotifications(Collections.singletonList(mdoReceipt), mdo.getOwner());
			return mdoReceipt;
			
		} catch (GeneralSecurityException exn) {
			throw new IOException(exn);
		} 
	}

	/**
	 * Thumbnails present in the new JSON always replace stored documents. Without thumbnails, new
	 * content still replaces them. Otherwise the old thumbnails are kept by adding them to
	 * fieldsToKeep, and the passed flag is returned unchanged.
	 */
	private boolean shouldS3DocumentsBeDeleted(boolean deleteS3Documents, boolean contentUpdated, ObjectNode node,
			Collection<String> fieldsToKeep) {
		JsonNode thumbnails = node.path(THUMBNAILS_DIRECTORY);
		if (thumbnails.isMissingNode()) {
			if (contentUpdated) {
				deleteS3Documents = true;
			} else {
				fieldsToKeep.add(THUMBNAILS_DIRECTORY);
			}
		} else {
			deleteS3Documents = true;
		}
		return deleteS3Documents;
	}

	/**
	 * Returns plain MDO including the decrypted value
	 * @param id ID of the medical object
	 * @return the decrypted MDO, its value mapped to the target class if one is given
	 */
	@Override
	@Nonnull
	public MDO getEntry(@Nonnull String id, @Nullable Class<?> targetClass) {
		LifePreconditions.checkNotNull(id, "id must not be null.");
		MedicalDataObject entry = medicalDataService.getEntry(id);
		
		try {
			Map<String,Class<?>> typeMapping = new HashMap<>();
        	if(targetClass != null) {
    			typeMapping.put("*", targetClass);
        	}
        	
        	if(shell.getLoginState().getClaimType().equals("EmergencyPin")){
        		return decrypt(entry, typeMapping, null, null);
        	} else {
        		SymmetricKeyAndSignature newKeyAndSignature = new SymmetricKeyAndSignature();
        		newKeyAndSignature.setMdoId(entry.getId());
        		MDO result = decrypt(entry, typeMapping, newKeyAndSignature, null);
        		if(newKeyAndSignature.getKey()!=null || newKeyAndSignature.getSignature()!=null){
        			medicalDataService.supplementSymmetricMdoInfo(Collections.singleton(newKeyAndSignature));
        		}
        		return result;
        	}
		} catch (Exception exn) {
    		throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, id), exn);
		}
	}
	
	/**
	 * Returns plain MDO with substitution of the data portion of the MDO with the by
	 * passed in typeMapping specified data object. The type of the data object is read from the
	 * meta information.
	 * @param id ID of the medical object
	 * @param typeMapping The type mapping to be used for the DataObject.
	 * @return Entry described by id
	 */
	@Nonnull
	public MDO getEntry(@Nonnull String id, @Nullable Map<String, Class<?>> typeMapping) {
		LifePreconditions.checkNotNull(id, "id must not be null.");
		MedicalDataObject entry = medicalDataService.getEntry(id);
        try {
	       	if(shell.getLoginState().getClaimType().equals("EmergencyPin")){
	       		return decrypt(entry, typeMapping, null, null);
	       	} else {
	       		SymmetricKeyAndSignature newKeyAndSignature = new SymmetricKeyAndSignature();
	       		newKeyAndSignature.setMdoId(entry.getId());
	       		MDO result = decrypt(entry, typeMapping, newKeyAndSignature, null);
	       		if(newKeyAndSignature.getKey()!=null || newKeyAndSignature.getSignature()!=null){
	       			medicalDataService.supplementSymmetricMdoInfo(Collections.singleton(newKeyAndSignature));
	       		}
	       		return result;
			}
        } catch (Exception exn) {
    		throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, id), exn);
		}
	}
	
	/**
	 * Returns the MDOs with the given external IDs, created by creatorId and owned by ownerId, with substitution
	 * of the data portion of the MDO with the by passed in typeMapping specified data object. The type of the
	 * data object is read from the meta information.
	 * @param exIds  The external IDs of the MDOs that should be retrieved.
	 * @param creatorId The ID of the creator of the MDOs.
	 * @param ownerId The ID of the owner of the MDOs.
	 * @param typeMapping The type mapping to be used for the DataObject.
	 * @return the decrypted MDOs. Multiple MDO types can be returned for one external MDO id.
	 */
	@Nonnull
	public Collection<MDO> getEntriesByExId(@Nonnull Collection<String> exIds, 
											@Nonnull String creatorId, 
											@Nonnull String ownerId,
											@Nullable Map<String,Class<?>> typeMapping) {
		LifePreconditions.checkNotNull(exIds, "exIds must not be null");
		LifePreconditions.checkNotNull(creatorId, "creatorId must not be null");
		LifePreconditions.checkNotNull(ownerId, "ownerId must not be null");
		Collection<MedicalDataObject> entries = medicalDataService.getMdosByExId(exIds, creatorId, ownerId);
		return decrypt(entries, typeMapping, null);
	}
	
	
    /**
     * Upload a medical object
     * @param medicalJson The JSON representation of the object. The actual type should match the type argument.
     * @param type        The actual medical object type.
     * @param ownerId              Id of MDO owner, must not be null
     * @param  date      The specified date and time for the inserted object
     * @param actionContexts Action contexts which shall be associated with the MDO
     * @return The new entry ID
	 */
	@Nonnull
	public String createEntry(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull DateTime date, @Nonnull String medicalJson,
			@Nullable Collection<String> actionContexts) throws IOException {
		return createEntryWithReceipt(type, ownerId, exId, date, medicalJson, actionContexts, null).getId();
	}
	
	/**
     * Upload a medical object
     * @param medicalJson The JSON representation of the object. The actual type should match the type argument.
     * @param type        The actual medical object type.
     * @param ownerId              Id of MDO owner, must not be null
     * @param  date      The specified date and time for the inserted object
     * @return The new entry ID
	 */
	@Nonnull
	public String createEntry(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull DateTime date, @Nonnull String medicalJson) throws IOException {
		return createEntryWithReceipt(type, ownerId, exId, date, medicalJson).getId();
	}
    
    /**
     * Upload a medical object
     * @param medical The medical Object
     * @param type        The actual medical object type.
     * @param ownerId              Id of MDO owner, must not be null
     * @param  date      The specified date and time for the inserted object
     * @param actionContexts Action contexts which shall be associated with the MDO
     * @return The new MDO
	 */
    @Nonnull
	public MDO createEntryWithReceipt(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull Object medical, @Nonnull DateTime date,
			@Nullable Collection<String> actionContexts) throws IOException {
		return createEntryWithReceipt(type, ownerId, exId, date, JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), medical), actionContexts, null);
	}
    
	/**
     * Upload a medical object
     * @param medical The medical Object
     * @param type        The actual medical object type.
     * @param ownerId              Id of MDO owner, must not be null
     * @param  date      The specified date and time for the inserted object
     * @return The new MDO
	 */
	@Nonnull
	public MDO createEntryWithReceipt(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull Object medical, @Nonnull DateTime date) throws IOException {
		return createEntryWithReceipt(type, ownerId, exId, date, JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), medical));
	}

	@Nonnull
	public MDO createEntryWithReceipt(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull DateTime date, @Nonnull String medicalJson) throws IOException {
		return createEntryWithReceipt(type, ownerId, exId, date, medicalJson, null, null);
	}

	/**
	 * Upload a medical object
	 * @param medicalJson The JSON representation of the object. The actual type should match the type argument.
	 * @param type        The actual medical object type.
	 * @param ownerId              Id of MDO owner, must not be null
	 * @param  date      The specified date and time for the inserted object
	 * @param actionContexts Action contexts which shall be associated with the MDO
	 * @param mdoEncrypted MdoEncrypted to be used to retrieve mdoKey and users
	 * @return The new MDO
	 */
	@Nonnull
	public MDO createEntryWithReceipt(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId,
									  @Nonnull DateTime date, @Nonnull String medicalJson, @Nullable Collection<String> actionContexts,
									  @Nullable MedicalDataObject mdoEncrypted) throws IOException {
		LifePreconditions.checkNotNull(type, "type must not be null.");
		LifePreconditions.checkNotNull(ownerId, "ownerId must not be null.");
		LifePreconditions.checkNotNull(date, "date must not be null.");
		LifePreconditions.checkNotNull(medicalJson, "medicalJson must not be null.");

		byte[] permissionsToken = getPermissionsToken();
		try {
			// Reusing the existing key lets changeMdoOwner recreate an object under a new owner
			// without re-encrypting stored documents with a different key.
			byte[] mdoKey = mdoEncrypted == null ? crypt.random(32) : getMdoKey(mdoEncrypted);
			Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(type, ownerId, exId, date, mdoKey,
					medicalJson, true, mdoEncrypted, null);

			MedicalDataObject mdo = mdoTriple.getA();
			Collection<byte[]> encryptedActionContexts = null;
			if (actionContexts != null) {
				encryptedActionContexts = getEncryptedActionContexts(actionContexts, ownerId, null);
			}
			MdoReceipt receipt = medicalDataService.createEntry(mdo, Collections.singleton(getClassification(type, ownerId)),
					permissionsToken, mdoTriple.getB(), encryptedActionContexts, mdoTriple.getC());

			Collection<AccessRight> rights = accessRightFactory.prepareRightsFromTakeRights(mdoKey, receipt, ownerId);
			if (!rights.isEmpty()) {
				rightsService.addLegacyRights(rights);
			}

			MDO result = new MDO();
			result.setId(receipt.getId());
			result.setExId(exId);
			result.setObjVersion(receipt.getObjVersion());
			result.setCreator(mdo.getCreator());
			result.setOwner(mdo.getOwner());
			result.setDate(date);
			result.setKey(mdoKey);
			result.setType(type);

			saveToBlindstore(receipt.getId(), mdo.getOwner(), type, medicalJson, true);
			// send email notifications in case of findings on create
			sendMdoFindingsNotifications(Collections.singletonList(receipt), result.getOwner());
			return result;
		} catch (GeneralSecurityException exn) {
			throw new IOException("Failed to encrypt MDO", exn);
		}
	}

	@Nonnull
    public MDO createAdHocMdo(@Nonnull Patient patient, @Nonnull String type, @Nullable String exId,
							  @Nonnull DateTime date, @Nonnull String medicalJson, @Nullable String refToken) throws GeneralSecurityException, IOException {

    	LifePreconditions.checkNotNull(patient, "Patient could not be null");
    	LifePreconditions.checkNotNull(AdHocUtils.getAdHocSecret(patient), "Patient.birthdate could not be null");
    	LifePreconditions.checkNotNull(AppointmentUtils.getMobilePhoneAddress(patient.getPersonalData()), "Patient.phoneNumber could not be null");
    	LifePreconditions.checkNotNull(type, "Type could not be null");
    	LifePreconditions.checkNotNull(date, "Date could not be null");
    	LifePreconditions.checkNotNull(medicalJson, "MedicalJson could not be null");

		if (shell.getLoginState().getUserType() != UserType.PRACTICE) {
			throw new NotAuthorizedException();
		}

		byte[] mdoKey = crypt.random(32);

		MetaData metaData = new MetaData();
		metaData.setAdHocSecret(AdHocUtils.getAdHocSecret(patient));
		metaData.setAdHocToken(AdHocUtils.generateAdHocToken());
		Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(type, null, exId, date, mdoKey, medicalJson, true, null,
				metaData);

		MedicalDataObject mdo = mdoTriple.getA();
		MdoReceipt receipt = medicalDataService.createEntry(mdo, null, null, mdoTriple.getB(), null, mdoTriple.getC());

		MessagingTemplateUseCase medicationDataNotificationUseCase = MessagingTemplateUseCase.MEDICATION_DATA_NOTIFICATION;
		// E-prescription types get their own template. Every other type uses the general
		// medication-data template taken from the receipt.
		if (JsonValidator.convertTypeIdentifier(type).equals(CORE_PRESCRIPTION_EREZEPT)) {
			medicationDataNotificationUseCase = MessagingTemplateUseCase.MEDICATION_DATA_NOTIFICATION_E_REZEPT;
		}
		sendAdHocMdoNotification(metaData.getAdHocToken(), refToken, receipt.getTemplates().get(medicationDataNotificationUseCase), AppointmentUtils.getMobilePhoneAddress(patient.getPersonalData()));

		Collection<AccessRight> rights = accessRightFactory.prepareRightsFromTakeRights(mdoKey, receipt, null);
		if (!rights.isEmpty()) {
			rightsService.addLegacyRights(rights);
		}

		MDO result = new MDO();
		result.setId(receipt.getId());
		result.setExId(exId);
		result.setObjVersion(receipt.getObjVersion());
		result.setCreator(mdo.getCreator());
		result.setOwner(mdo.getOwner());
		result.setDate(date);
		result.setKey(mdoKey);
		result.setType(type);
		result.setAdHocSecret(metaData.getAdHocSecret());
		result.setAdHocToken(metaData.getAdHocToken());
		return result;
	}

	/**
	 * The token is Base64-encoded and put into the link. The message is sent from the current app
	 * and institution, in the shell's locale, to the mobile number.
	 */
	private void sendAdHocMdoNotification(byte[] token, String refToken, Template template, String mobileNumber) {
		String adHocLink = getAdHocLink(CryptoEngine.toBase64(token, true), refToken);
		Message message = new Message();
		message.setTemplateFillers(new HashMap<String, FillerEntry>());
		message.setToken(template.getToken());
		message.setAppId(shell.getAppId());
		message.setLocale(shell.getLocale());
		message.setInstitutionId(shell.getLoginState().getParticipantId());
		message.getTemplateFillers().put(MessagingTemplateVariable.LINK.getValue(), new FillerString(adHocLink));
		message.setMobileRecipient(mobileNumber);
		shell.getBackendProxyFactory().createProxy("Messaging", MessagingService.class).sendTokenMessages(Collections.singletonList(message));
	}

	/**
	 * The country is the part of the locale after the first underscore, so "de_DE" gives "DE". A
	 * locale without an underscore throws ArrayIndexOutOfBoundsException. The token replaces the
	 * placeholder in the generated URL, and a non-blank refToken is appended as "&ref=<refToken>".
	 */
	private String getAdHocLink(String token, String refToken) {
		String country = shell.getLocale().split("_")[1];
		String serverName = shell.getBackendProxyFactory().createProxy("ServiceInformation",
				ServiceInformationService.class).getCustomization(country, null).getServerName();
		String link = shell.getBackendProxyFactory().createProxy("Messaging", TemplateService.class).createTokenUrl(null, null,
				serverName, null, ClickdocLocaleUtils.getLocaleClickdocAppId(country, null),
				"HTML5", null, "AD_HOC_MDO_DISPLAY");

		link = link.replace("${AD_HOC_TOKEN}", token);
		link = link + (StringUtils.isNotBlank(refToken) ? "&ref=" + refToken : "");
		return link;
	}
    
    /**
     * A hex-encoded HMAC-SHA256 of the MDO ID under the owner's classification key, which always
     * gives 64 hex characters. Because it is deterministic per owner, create, update and delete
     * all reach the same analysis record.
     */
    private String deriveAnalysisMdoId(@Nonnull String mdoId, @Nonnull String ownerId) throws GeneralSecurityException {
    	byte[] classificationKey = shell.getClassificationKey(ownerId);
		return Hex.encodeHexString(crypt.hmac256(classificationKey, new byte[][]{mdoId.getBytes(Charset.forName(UTF_8))}));
    }

	@Override
	public void saveToBlindstore(@Nonnull String id, @Nonnull String ownerId, @Nonnull String type, @Nonnull String medicalJson, boolean validateSchema) {
		LifePreconditions.checkNotNull(id, "id must not be null.");
		LifePreconditions.checkNotNull(ownerId, "ownerId must not be null.");
		LifePreconditions.checkNotNull(type, "type must not be null.");
		LifePreconditions.checkNotNull(medicalJson, "medicalJson must not be null.");

		if(!shell.isAnalysisEnabled(ownerId)){
			return;
		}
		MedicalData medicalData = new MedicalData();
		try {
			Object object = getAnalyzableParseUtils().convert(medicalJson, type, validateSchema);
			if(object == null){
				LOG.debug("no properties are allowed to save to blindstore with type={}", type);
				return;
			}
			
			byte[] creatorPseudonym = shell.getPseudonym("CGM.Analysis");
			byte[] ownerPseudonym = null;
			if(ownerId.equals(shell.getLoginState().getParticipantId())){
				ownerPseudonym = creatorPseudonym;
			} else {
				ownerPseudonym = shell.getLoginState().getPatientPseudonymsCache(
						"CGM.Analysis",
						ownerId,
						shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
						shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class)
						);
			}
			
			medicalData.setId(deriveAnalysisMdoId(id, ownerId));
			medicalData.setCreator(EncodingTools.encodeBase64String(creatorPseudonym));
			medicalData.setOwner(EncodingTools.encodeBase64String(ownerPseudonym));
			medicalData.setType(type);
			medicalData.setData(object);
			shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, false)
				.createMedicalDatas(Collections.singletonList(medicalData));
		} catch(AuthorizationExpiredException e){
			// if the authorization expired, retry with the alternative data analysis proxy
			shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, true)
			.createMedicalDatas(Collections.singleton(medicalData));
		} catch (Exception e) {
			LOG.error(String.format("Medical data (%s) could not be saved in Data Analysis backend: %s", medicalData.getType(), e.toString()));
		}
	}
	
	@Nonnull
	public Collection<MDO> getMdosByHierarchy(@Nonnull String rootMdoId, boolean deep) {
		LifePreconditions.checkNotNull(rootMdoId, "rootMdoId must not be null.");
		Collection<MDO> result = new ArrayList<>();
		Collection<MedicalDataObject> mdos = medicalDataService.getMdosByHierarchy(rootMdoId, deep);
		Iterator<MedicalDataObject> iter = mdos.iterator();
		while (iter.hasNext()) {
			MedicalDataObject current = iter.next();
			try {
				MDO mdo = decrypt(current, null, null, null);
				result.add(mdo);
			} catch (Exception exn) {
				throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, current.getId()), exn);
			}
		}
		return result;
	}
	
	@Nonnull
	public Map<String, Collection<MDO>> getParentMdosForChildren(@Nonnull Collection<String> childMdoId) {
		LifePreconditions.checkNotNull(childMdoId, "childMdoId must not be null.");
		Map<String, Collection<MedicalDataObject>> mdosEncrypted = medicalDataService.getParentMdosForChildren(childMdoId);
		Map<String, Collection<MDO>> resultset = new HashMap<>();
		for (Map.Entry<String, Collection<MedicalDataObject>> entry : mdosEncrypted.entrySet()) {
			String childId = entry.getKey();
			Collection<MedicalDataObject> parents = entry.getValue();
			Collection<MDO> result = new ArrayList<>();
			Iterator<MedicalDataObject> iter = parents.iterator();
			while (iter.hasNext()) {
				MedicalDataObject current = iter.next();
				try {
					MDO mdo = decrypt(current, null, null, null);
					result.add(mdo);
				} catch (Exception exn) {
					throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, current.getId()), exn);
				}
			}
			resultset.put(childId, result);
		}
		return resultset;
	}

	/**
	 * @param type   An MDO type from the Common Information Model of the CGM LIFE system
	 * @param medical A medical Object to store as this Entry
	 * @param ownerId    ID of the owner for the created MDO
	 * @param  date  Time and Date for the new object
	 * @return ID of the created entry
	 */
	@Nonnull
	public String createEntry(@Nonnull String type, @Nonnull String ownerId, @Nullable String exId, @Nonnull Object medical, @Nonnull DateTime date) throws IOException {
		LifePreconditions.checkNotNull(type, "type must not be null.");
		LifePreconditions.checkNotNull(ownerId, "ownerId must not be null.");
		LifePreconditions.checkNotNull(medical, "medical must not be null.");
		LifePreconditions.checkNotNull(date, "date must not be null.");
		return createEntryWithReceipt(type, ownerId, exId, medical, date).getId();
	}
	
    /**
     * Decodes with the default mapping. It returns null whenever the decoded value is not a
     * Document.
     */
    public Document getDocumentData(String mdoId) {
		MDO mdo = getEntry(mdoId, (Map<String, Class<?>>)null);
		if (mdo.getValue() instanceof Document) {
			return (Document)mdo.getValue();
		}
        return null;
    }
	
	/**
	 * Resolves a missing owner to the view's owner or the current user. It adds a filter and
	 * returns true only when the owner is known, a given view is complete and belongs to that
	 * owner, and any requested types or contexts produced encrypted IDs. Unknown context names
	 * throw instead of returning false.
	 */
	private boolean createMedicalDataFilter(@Nullable LocalDate from, @Nullable LocalDate until,
			@Nullable String[] types, @Nullable Collection<String> actionContexts, 
			@Nullable Collection<String> creators, @Nullable byte[] permissionsToken, 
			@Nonnull Collection<MedicalDataFilter> filters, @Nullable String owner, @Nullable MedicalView medicalView) {
		if(owner==null){
			if(medicalView != null){
				owner = medicalView.getCgmId();
			} else {
				owner = shell.getLoginState().getParticipantId();
			}
			if(owner == null) {
				return false;
			}
		}
		
		// Check medicalView validity
		if(medicalView != null && (medicalView.getCgmId() == null 
				|| !owner.equals(medicalView.getCgmId()) 
				|| medicalView.getClassificationKey() == null || medicalView.getClassificationKey().length == 0
				|| medicalView.getSymmetricRootKey() == null || medicalView.getSymmetricRootKey().length == 0
				|| medicalView.getId() == null || medicalView.getId().length() == 0)) {
			return false;
		}

		MedicalDataFilter filter = new MedicalDataFilter();
		filter.setFrom(from);
		filter.setUntil(until);
		filter.setCreators(creators);
		filter.setOwner(owner);
		if(types != null && types.length > 0) {
			try {
				Collection<byte[]> encryptedClassifications = getEncryptedClassifications(owner, medicalView, types); 
				if(encryptedClassifications.isEmpty()){
					return false;
				} else {
					filter.setClassifications(encryptedClassifications);
				}
			} catch (GeneralSecurityException exn) {
				throw new BadStateException(FAILED_TO_COMPUTE_CLASSIFICATIONS_MESSAGE, exn);
			}
		}
		if(actionContexts != null && !actionContexts.isEmpty()){
			try {
				Collection<byte[]> encryptedActionContexts = getEncryptedActionContexts(actionContexts, owner, medicalView);
				if(encryptedActionContexts.isEmpty()) {
					return false;
				} else {
					filter.setActionContexts(encryptedActionContexts);
				}
			} catch (GeneralSecurityException exn) {
				throw new BadStateException("Failed to compute action contexts", exn);
			}
		}
		filter.setPermissionsToken(permissionsToken);

		filters.add(filter);

		return true;
	}
	
	@Nonnull
	public List<MDO> createOrUpdateEntries(@Nonnull List<MDO> mdos) throws IOException {
    	return createOrUpdateEntries(mdos, true, new MdoNotificationOptionsBuilder().skipAllNotifications().createMdoNotificationOptions());
	}
	
	@Nonnull
	public List<MDO> createOrUpdateEntries(@Nonnull List<MDO> mdos, boolean useBatches,
			@Nullable MdoNotificationOptions mdoNotificationOptions) throws IOException {
		LifePreconditions.checkNotNullOrEmpty(mdos, "mdos must be specified.");
		if (mdoNotificationOptions == null)
			mdoNotificationOptions = new MdoNotificationOptionsBuilder().createMdoNotificationOptions();

		byte[] permissionsToken = getPermissionsToken();
		try {

			List<MedicalOperation> creates = new ArrayList<>();
			List<MedicalOperation> updates = new ArrayList<>();
			List<String> removes = new ArrayList<>();	
			Map<String, MedicalOperation> idMap = new HashMap<>();
			Map<String, Collection<MedicalOperation>> exIdMap = new HashMap<>();
			// Also enforces that all MDOs have one owner, and returns that owner as the
			// notification recipient.
			String recipient = prepareIDMapsToCategorize(mdos, creates, idMap, exIdMap);
			if (!idMap.isEmpty() || !exIdMap.isEmpty()) {
				categorizeMDOsByOperation(mdos, creates, updates, removes, idMap, exIdMap);
			}
			// Pre-filled with nulls so that each operation can set its own input position.
			List<MDO> result = new ArrayList<>(mdos.size());
			for (int i = 0; i < mdos.size(); ++i) {
				result.add(null);
			}
			List<MdoReceipt> receipts = new ArrayList<>();
			if (useBatches) {
				receipts = mdoReceiptStorage.saveOrUpdateWithBatches(permissionsToken, creates, updates, result);
			} else {
				// Update receipts are gathered only when not every notification except those for
				// new entries is skipped. This affects which receipts the findings check below
				// sees.
				createOneByOne(permissionsToken, creates, result, receipts);
				if (mdoNotificationOptions.isSkipAllExceptNew()) {
					updateOneByOne(updates, result, null);
				} else {
					updateOneByOne(updates, result, receipts);
				}	
			}
			// Deletes the objects that share an external ID with the batch but matched no MDO in
			// it.
			deleteEntries(removes, null);

			// The owner of the first MDO is the recipient, and all MDOs share one owner by this
			// point.
			if (!mdoNotificationOptions.isSkipFindingsNotification() && !receipts.isEmpty()
					&& (shouldSendFindingsNotification(creates) || shouldSendFindingsNotification(updates)))
				sendMdoFindingsNotifications(receipts, mdos.iterator().next().getOwner());

			if (!mdoNotificationOptions.isSkipMedicationPlanNotification() 
					&& shouldSendMedicationPlanNotification(creates, recipient)) 
				sendMedicationPlanNotification(getMatchingTemplate(receipts, MessagingTemplateUseCase.MEDICATION_PLAN_NOTIFICATION), recipient);
			
			return result;
			
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		
	}
	
	/**
	 * Only practice users notify, and only when there is a recipient and the app has a findings
	 * redirect URL configured. The template comes from the first receipt.
	 */
	private void sendMdoFindingsNotifications(List<MdoReceipt> receipts, String recipient) {
		if (UserType.PRACTICE.equals(shell.getLoginState().getUserType())) {
			if (StringUtils.isNotEmpty(recipient)) {	
				String emailLink = determineEmailUrl();	
				if (StringUtils.isNotEmpty(emailLink)) {
					sendFindingsNotification(getMatchingTemplate(receipts, MessagingTemplateUseCase.FINDINGS_NOTIFICATION), recipient, emailLink);
				}		
			}
		}
	}

	/**
	 * Stored documents are replaced only for the generic "medicalDataObject" type. A null receipts
	 * list keeps these receipts out of notifications. Each result holds only ID, external ID and
	 * new version, and the analysis copy is rebuilt from the caller's value.
	 */
	private void updateOneByOne(List<MedicalOperation> updates, List<MDO> result, List<MdoReceipt> receipts)
			throws GeneralSecurityException, IOException {
		for (MedicalOperation update : updates) {
			MetaData metaData = decryptMetaData(update.getMedicalDataObject(), update.getMdoKey());
			String mdoType = determineMdoType(metaData, null).getType();
			boolean deleteS3Documents = false;
			if (mdoType.equals("medicalDataObject")) {
				deleteS3Documents = true;
			}
			MdoReceipt receipt = medicalDataService.updateEntry(update.getMedicalDataObject(), 
					update.getContent(),update.getEncryptedThumbnails(),
					deleteS3Documents);
			
			if (receipts != null) {
				receipts.add(receipt);
			}
			
			MDO mdo = new MDO();
			mdo.setId(update.getMedicalDataObject().getId());
			mdo.setExId(update.getMedicalDataObject().getExId());
			mdo.setObjVersion(receipt.getObjVersion());
			result.set(update.getPosition(), mdo);
			
			saveToBlindstore(receipt.getId(), update.getMdo().getOwner(), update.getMdo().getType(),
					JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), update.getMdo().getValue()), true);
		}
	}

	/**
	 * Each object is stored with its classification and without action contexts. Legacy rights are
	 * registered per receipt, and each result holds only ID, external ID and version.
	 */
	private void createOneByOne(byte[] permissionsToken,
			List<MedicalOperation> creates, List<MDO> result, List<MdoReceipt> receipts) throws GeneralSecurityException, IOException {
		for (MedicalOperation create : creates) {
			MdoReceipt receipt = medicalDataService.createEntry(create.getMedicalDataObject(), create.getClassifications(), permissionsToken, 
					create.getContent(), null, create.getEncryptedThumbnails());

			receipts.add(receipt);
			Collection<AccessRight> rights = 
					accessRightFactory.prepareRightsFromTakeRights(create.getMdoKey(), receipt, create.getMdo().getOwner());
			if (!rights.isEmpty()) {
				rightsService.addLegacyRights(rights);
			}
			
			MDO mdo = new MDO();
			mdo.setId(receipt.getId());
			mdo.setExId(create.getMedicalDataObject().getExId());
			mdo.setObjVersion(receipt.getObjVersion());
			result.set(create.getPosition(), mdo);

			saveToBlindstore(
					receipt.getId(), 
					create.getMdo().getOwner(),
					create.getMdo().getType(),
					JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), create.getMdo().getValue()),
					true
					); 

		}
	}

	/**
	 * Sorts by what identifies each MDO. A MDO with an ID is keyed by that ID, and duplicate IDs
	 * are rejected. A MDO with an external ID is grouped under it, and a second MDO of the same
	 * type there is rejected. Anything else is built as new at once with a fresh key. A null value
	 * is rejected before the owner checks.
	 */
	private String prepareIDMapsToCategorize(@Nonnull List<MDO> mdos,
			List<MedicalOperation> creates, Map<String, MedicalOperation> idMap,
			Map<String, Collection<MedicalOperation>> exIdMap) throws GeneralSecurityException, IOException {
		String recipient = null;
		for (int i = 0; i < mdos.size(); ++i) {
			Collection<MedicalOperation> ops;
			MDO mdo = mdos.get(i);		
			if (mdo.getValue() == null)
				throw new BadArgumentException("Please specify the value of all MDOs");
			
			recipient = validateAndSetOwner(mdo, recipient);
			if (mdo.getId() != null && !mdo.getId().isEmpty()) {
				
				MedicalOperation duplicate = idMap.put(mdo.getId(), new MedicalOperation(mdo, null, null, i, null, null, null));
				if (duplicate != null)
					throw new BadArgumentException("You cannot transfer several MDOs with the same ID");
				
			} else if (mdo.getExId() != null && !mdo.getExId().isEmpty()) {
				
				ops = exIdMap.get(mdo.getExId());
				if (ops == null) {
					ops = new ArrayList<>();
					exIdMap.put(mdo.getExId(), ops);
				} else {
					for (MedicalOperation op : ops) {
						if (op.getMdo().getType().equals(mdo.getType()))
							throw new BadArgumentException("You cannot transfer several MDOs of the same type with the same exId");
					}
				}
				ops.add(new MedicalOperation(mdo, null, null, i, null, null, null));
				
			} else {
				
				byte[] mdoKey = crypt.random(32);
						
				Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(mdo, mdoKey, mdo.getOwner(), true);
				creates.add(new MedicalOperation(mdo, mdoTriple.getA(), Collections.singleton(getClassification(mdo.getType(), mdo.getOwner())), i, mdoTriple.getB(), mdoKey, mdoTriple.getC()));
				
			}
		}
		return recipient;
	}

	/**
	 * Asks the server which objects exist for the requested IDs or external IDs under the first
	 * MDO's owner. A found object is matched by ID first and then by type within its external ID
	 * group; the first match is rebuilt as an update with the stored key. Found objects without a
	 * match are marked for deletion. IDs and external IDs the server did not return become creates
	 * with fresh keys.
	 */
	private void categorizeMDOsByOperation(@Nonnull List<MDO> mdos,
			List<MedicalOperation> creates, List<MedicalOperation> updates,
			List<String> removes, Map<String, MedicalOperation> idMap,
			Map<String, Collection<MedicalOperation>> exIdMap) throws GeneralSecurityException, IOException {
		Collection<MedicalDataObject> mdoKeys = 
				medicalDataService.getMdoKeys(
						idMap.keySet(), 
						exIdMap.keySet(), 
						shell.getLoginState().getParticipantId(),
						mdos.get(0).getOwner()); 
		
		for (MedicalDataObject mdoKey : mdoKeys) {
			MedicalOperation medical = idMap.remove(mdoKey.getId());
			if (mdoKey.getExId() != null && !mdoKey.getExId().isEmpty()) {
				Collection<MedicalOperation> ops;		
				ops = exIdMap.get(mdoKey.getExId());
				if (ops != null) {
					byte[] key = getMdoKeyHandler(null).decryptKey(mdoKey);
					MetaData metaData = decryptMetaData(mdoKey, key);
					String mdoType = determineMdoType(metaData, null).getType();
					Iterator<MedicalOperation> it = ops.iterator();
					while (it.hasNext()) {
						MedicalOperation op = it.next();
						// Every operation of the same type is removed from the group even when an
						// ID match was already chosen, so none of them is later created twice.
						if (mdoType.equalsIgnoreCase(op.getMdo().getType())) {
							it.remove();
							if (medical == null)
								medical = op;
						}
					}
					if (ops.isEmpty())
						exIdMap.remove(mdoKey.getExId());
				}
			}
			if (medical == null) {
				removes.add(mdoKey.getId());
			} else {
				byte[] key = getMdoKeyHandler(null).decryptKey(mdoKey);
				
				Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(medical.getMdo(), key, medical.getMdo().getOwner(), false);
				medical.setMedicalDataObject(mdoTriple.getA());
				medical.setContent(mdoTriple.getB());
				medical.setMdoKey(key);
				medical.setEncryptedThumbnails(mdoTriple.getC());
				
				// Rejects an update whose built object already carries a different ID from the one
				// the server found for its external ID.
				if (medical.getMedicalDataObject().getId() != null && mdoKey.getId() != null 
						&& !medical.getMedicalDataObject().getId().equals(mdoKey.getId()))
					throw new BadArgumentException("A different MDO with the ex-ID " + medical.getMedicalDataObject().getExId()
							+ " already exists with the ID " + mdoKey.getId() + ", cannot update it as " + medical.getMedicalDataObject().getId());
				// The server's ID is used. A missing external ID is taken from the stored object,
				// so the update keeps its link.
				medical.getMedicalDataObject().setId(mdoKey.getId());
				if (medical.getMedicalDataObject().getExId() == null || medical.getMedicalDataObject().getExId().isEmpty())
					medical.getMedicalDataObject().setExId(mdoKey.getExId());
				updates.add(medical);
			}
		}
		
		for (Map.Entry<String, MedicalOperation> entry : idMap.entrySet()) {
			MedicalOperation medical = entry.getValue();
			byte[] mdoKey = crypt.random(32);
			
			Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(medical.getMdo(), mdoKey, medical.getMdo().getOwner(), true);
			medical.setMedicalDataObject(mdoTriple.getA());
			medical.setContent(mdoTriple.getB());
			medical.setClassifications(Collections.singleton(getClassification(medical.getMdo().getType(), medical.getMdo().getOwner())));
			medical.setMdoKey(mdoKey);
			medical.setEncryptedThumbnails(mdoTriple.getC());
			
			creates.add(medical);
		}
		
		for (Map.Entry<String, Collection<MedicalOperation>> entry : exIdMap.entrySet()) {
			for (MedicalOperation medical : entry.getValue()) {
				byte[] mdoKey = crypt.random(32);
				
				Triple<MedicalDataObject, byte[], Map<String, byte[]>> mdoTriple = buildMdo(medical.getMdo(), mdoKey, medical.getMdo().getOwner(), true);
				medical.setMedicalDataObject(mdoTriple.getA());
				medical.setContent(mdoTriple.getB());
				medical.setEncryptedThumbnails(mdoTriple.getC());
				medical.setClassifications(Collections.singleton(getClassification(medical.getMdo().getType(), medical.getMdo().getOwner())));
				medical.setMdoKey(mdoKey);
				
				creates.add(medical);
			}
		}
		
	}
	
	/**
	 * Looks only at the first receipt, so it needs at least one. A missing template for the use
	 * case raises BadStateException.
	 */
	@Nonnull
	private Template getMatchingTemplate(@Nonnull List<MdoReceipt> receipts, @Nonnull MessagingTemplateUseCase useCase) {
		Map<MessagingTemplateUseCase, Template> templates = receipts.get(0).getTemplates();
		if (templates.isEmpty() || !templates.containsKey(useCase)) {
			throw new BadStateException("Unable to send notification, no messaging template added for the receipt");	
		} else {
			return templates.get(useCase);
		}
	}
	
	/**
	 * Requires a medication-plan create. It is then true when any of the owner's service status
	 * entries names one of the three listed services; the status value itself is not checked.
	 */
	private boolean shouldSendMedicationPlanNotification(@Nonnull List<MedicalOperation> creates, @Nonnull String owner) {
		if(!containsMedicationPlanType(creates)) {
			return false;
		}

		Collection<String> services = Arrays.asList("MYLIFEACCOUNT", "LIFEESERVICES", "DTL");
		Collection<ServiceStatus> serviceStatuses = shell.getBackendProxyFactory()
				.createProxy("Contract", com.jalmenex.life.contract.api.ContractService.class)
				.getServiceStatusList(owner, ParticipantType.PATIENT);

		for (ServiceStatus serviceStatus : serviceStatuses) {
			if (services.contains(serviceStatus.getService().getIdentifier())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Compares both medication-plan type names without regard to case.
	 */
	private boolean containsMedicationPlanType(@Nonnull List<MedicalOperation> creates) {
		for (MedicalOperation create : creates) {
			if (StringUtils.equalsIgnoreCase("core.bmp.medicationplan", create.getMdo().getType()) ||
					StringUtils.equalsIgnoreCase("core.bmp.electronicmedicationplan", create.getMdo().getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any operation's type is in the findings list. The comparison is exact and
	 * case-sensitive.
	 */
	private boolean shouldSendFindingsNotification(@Nonnull List<MedicalOperation> findings) {
		for (MedicalOperation finding : findings) {
			if (Arrays.asList(MdoTypeMapping.getFindingsTypes()).contains(finding.getMdo().getType())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A patient may only write their own data: a missing owner becomes the patient, and a foreign
	 * owner is rejected. Other users must name an owner, and it must equal the owner of the MDOs
	 * seen so far. The returned owner is passed back in for the next MDO.
	 */
	@Nonnull
	private String validateAndSetOwner(@Nonnull MDO mdo, @Nullable String recipient) {
		if (UserType.PATIENT == shell.getLoginState().getUserType()) {
			if (mdo.getOwner() == null)
				mdo.setOwner(shell.getLoginState().getParticipantId());
			else if (!mdo.getOwner().equals(shell.getLoginState().getParticipantId()))
				throw new BadArgumentException("You cannot transfer MDOs for different owners in one transaction");
		} else {
			if (mdo.getOwner() == null)
				throw new BadArgumentException("Please specify the ownerId of all MDOs");
			else if (StringUtils.isNotEmpty(recipient) && !mdo.getOwner().equals(recipient))
				throw new BadArgumentException("You cannot transfer MDOs for different owners in one transaction");
		}
		return mdo.getOwner();
	}
    
    /**
     * When several email entries exist, the last one found is used. Without any email the
     * notification fails with BadStateException.
     */
    private void sendMedicationPlanNotification(@Nonnull Template template, @Nonnull String recipient) {
    	Patient patient = shell.getParticipantLookupService().getPatient(recipient);
    	String emailStr = null;
    	for (Telecom telecom : patient.getPersonalData().getTelecoms()) {
    		if (telecom.getType().getCode().equals("EMAIL")) {
    			emailStr = telecom.getTelecomData();
    		}
    	}
    	if (emailStr == null) {
    		throw new BadStateException("Unable to send notification, the recipient does not have any email");
    	}
    	
    	EmailAddress email = new EmailAddress();
    	email.setAddress(emailStr);
    	
    	MailingObject mailingObject = new MailingObject();
    	mailingObject.setToken(template.getToken());
    	Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient.getPersonalData());
    	mailingObject.setTemplateFillers(fillerMap);
		mailingObject.setRecipient(email);
		shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class)
				.sendMessages(Collections.singleton(mailingObject));
	}

	/**
	 * Returns the findings redirect URL configured for the current app and platform, or null when
	 * none is set.
	 */
	@Nullable
	private String determineEmailUrl() {
		return shell.getBackendProxyFactory().createProxy("AppStore", AppService.class)
				.findAppProperty(FINDINGS_NOTIFICATION_REDIRECT_URL, shell.getAppId(), shell.getAppPlatform(), null);
	}
    
	/**
	 * Takes the patient's fillers and adds the redirect link. The mail goes to the first email
	 * found.
	 */
	private void sendFindingsNotification(@Nonnull Template template, @Nonnull String recipient, @Nonnull String emailLink) {
		MailingObject mailingObject = new MailingObject();
		mailingObject.setToken(template.getToken());
		Patient patient = shell.getParticipantLookupService().getPatient(recipient);
		Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient.getPersonalData());
		fillerMap.put(MessagingTemplateVariable.LINK.getValue(), new FillerString(emailLink));
		mailingObject.setTemplateFillers(fillerMap);
		EmailAddress email = new EmailAddress();
		email.setAddress(findEmailForPatient(patient));
		mailingObject.setRecipient(email);
		shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class)
				.sendMessages(Collections.singleton(mailingObject));
	}

	@Nonnull
    private String findEmailForPatient(@Nonnull Patient patient){
		for (Telecom telecom : patient.getPersonalData().getTelecoms()) {
    		if (telecom.getType().getCode().equals("EMAIL")) {
    			return telecom.getTelecomData();
    		}
    	}
    	throw new BadStateException("Unable to send notification, the recipient does not have an email address");
	}

	@Override
	public String getServiceName() {
		return "LegacyMedicalService";
	}
	
	@Nonnull
	public MDO acquireAdHocMdo(@Nonnull String adHocSecret, @Nonnull byte[] adHocToken){
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");
		LifePreconditions.checkNotNull(adHocSecret, "adHocSecret should not be null");
		LifePreconditions.checkNotNull(adHocToken, "adHocToken should not be null");

		byte[] adHocKey = AdHocUtils.generateAdHocKey(adHocSecret, adHocToken);
		byte[] adHocId = AdHocUtils.generateAdHocId(adHocKey);
		byte[] adHocTokenId = AdHocUtils.generateAdHocTokenId(adHocToken);

		MedicalDataObject encryptedMdo = shell.getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class)
				.getAdHocMdo(adHocId, adHocTokenId);

		try {
			byte[] key = crypt.aesDecrypt(adHocKey, new byte[][]{encryptedMdo.getKeyAdHoc()});
			MetaData metaData = decryptMetaData(encryptedMdo, key);
			MdoTypeMappingResult typeMappingResult = MdoTypeMapping.determineDefaultClass(metaData.getType(), metaData.getClassName(), MdoTypeMapping.getDefaultTypeMapping());
			String type = typeMappingResult.getType();
			byte[] data = crypt.aesDecrypt(key, new byte[][]{encryptedMdo.getData()});

			encryptedMdo.setOwner(shell.getLoginState().getParticipantId());
			encryptedMdo.setSymmetricKeyOwner(crypt.aesEncrypt(shell.getLoginState().getPrivateSymRC(), new byte[][] { key }));
			encryptedMdo.setAsymmetricKeyOwner(crypt.eciesEncrypt(shell.getLoginState().getPublicRC(), new byte[][] { key }));
			encryptedMdo.setSymmetricSignatureOwner(crypt.hmac256(shell.getLoginState().getPrivateSymRC(), new byte[][]{data}));

			byte[] classification = getClassification(type, shell.getLoginState().getParticipantId());
			MdoReceipt receipt = medicalDataService.acquireAdHocMdo(encryptedMdo, Collections.<byte[]>singleton(classification));

			Collection<AccessRight> rights = accessRightFactory.prepareRightsFromTakeRights(key, receipt, shell.getLoginState().getParticipantId());
			if (!rights.isEmpty()) {
				rightsService.addLegacyRights(rights);
			}

			MDO result = new MDO();
			result.setId(receipt.getId());
			result.setExId(encryptedMdo.getExId());
			result.setObjVersion(receipt.getObjVersion());
			result.setCreator(encryptedMdo.getCreator());
			result.setOwner(encryptedMdo.getOwner());
			result.setDate(metaData.getDate());
			result.setKey(key);
			result.setType(type);

			saveToBlindstore(receipt.getId(), encryptedMdo.getOwner(), type, new String(data, Charset.forName(UTF_8)), true);

			return result;
		} catch (Exception exn) {
			throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, encryptedMdo.getId()), exn);
		}
	}

	/**
	 * Allowed for the creator, the owner, or a custodian of the owner. The payload is recreated
	 * for the new owner with the same key and creator data, using the current time as its date.
	 * The original is deleted only after the new entry is stored, and the new ID is returned.
	 */
	public String changeMdoOwner(@Nonnull String mdoId, @Nonnull String newOwnerId) throws GeneralSecurityException, IOException {
		LifePreconditions.checkNotNull(mdoId, "mdoId should not be null.");
		LifePreconditions.checkNotNull(newOwnerId, "newOwnerId should not be null.");

		MedicalDataObject mdoEncrypted = shell.getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class).getEntry(mdoId);
		LifePreconditions.checkNotNull(mdoEncrypted, String.format("No mdo with id %s found.", mdoId));

		String currentUser = shell.getLoginState().getParticipantId();
		Collection<String> currentCustodianClients = shell.getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.CustodianMappingService.class).getCustodianClients();
		if (!mdoEncrypted.getCreator().equals(currentUser)) {
			String currentOwner = mdoEncrypted.getOwner();
			if (currentOwner == null || (!currentOwner.equals(currentUser) && !currentCustodianClients.contains(currentOwner))) {
				throw new BadArgumentException("You can only change owner MDOs you created or own yourself " +
						"or you are a custodian of the owner");
			}
		}

		// Decodes with the default mapping, then serialises the decoded value back to JSON as the
		// payload for the new entry.
		MDO mdo = decrypt(mdoEncrypted, null, null, null);
		byte[] mdoKey = getMdoKey(mdoEncrypted);
		MetaData metaData = decryptMetaData(mdoEncrypted, mdoKey);
		String mdoType = determineMdoType(metaData, null).getType();
		String exId = mdoEncrypted.getExId();
		String medicalJson = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), mdo.getValue());

		MDO result = createEntryWithReceipt(mdoType, newOwnerId, exId, new DateTime(), medicalJson, null, mdoEncrypted);

		shell.getBackendProxyFactory().createProxy("MedicalData", MedicalDataService.class).deleteEntry(mdoEncrypted.getId(), null);

		return result.getId();
	}

	/**
	 * Results follow the input order. IDs the server does not return stay null, and a repeated
	 * input ID is filled only at its first position. The filter carries no permissions token.
	 */
	@Nonnull
	public List<MetaData> getMdoMetaData(@Nonnull List<String> mdoIds) throws GeneralSecurityException, IOException {
    	LifePreconditions.checkNotNullOrEmpty(mdoIds, "mdoId should not be null.");

    	MedicalDataFilter filter = new MedicalDataFilter();
    	filter.setMdoIds(mdoIds);

    	Collection<MedicalDataObject> encryptedMdos = medicalDataService.getEntries(filter, null);

    	List<MetaData> result = new ArrayList<>(Collections.nCopies(mdoIds.size(), (MetaData) null));

		for (MedicalDataObject mdoEncrypted : encryptedMdos) {
			byte[] mdoKey = getMdoKey(mdoEncrypted);
			MetaData metaData = decryptMetaData(mdoEncrypted, mdoKey);
			result.set(mdoIds.indexOf(mdoEncrypted.getId()), metaData);
		}

		return result;
	}

	@Nonnull
	public MDO getAdHocMdo(){
		byte[] adHocKey = getMdoKeyHandler(null).buildAdHocKeyFromLoginState();
		byte[] adHocId = AdHocUtils.generateAdHocId(adHocKey);
		AdHocContext context = shell.getLoginState().getAdHocContext();

		byte[] adHocTokenId = AdHocUtils.generateAdHocTokenId(context.getAdHocToken());

		MedicalDataObject adHocMdo = medicalDataService.getAdHocMdo(adHocId, adHocTokenId);

		try {
			return decrypt(adHocMdo, null, null, null);
		} catch (Exception exn) {
			throw new BadStateException(String.format(FAILED_TO_DECRYPT_MDO_ERROR_MESSAGE, adHocMdo.getId()), exn);
		}

	}
}
