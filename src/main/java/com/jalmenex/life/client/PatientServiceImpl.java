package com.jalmenex.life.client;

import com.jalmenex.life.appointment.api.AppointmentService;
import com.jalmenex.life.client.util.AppointmentToDoHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.PseudoToDoHandler;
import com.jalmenex.life.client.util.RestoreRightsToDoHandler;
import com.jalmenex.life.client.util.TodoHandler;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.medicaldata.exceptions.ClassificationRightNotFoundException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.api.TodoService;
import com.jalmenex.life.participant.dto.ParticipantTodo;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;
import com.jalmenex.life.practice.api.PracticeGroupService;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientServiceImpl implements PatientService {

	private final static Logger LOG = LoggerFactory.getLogger(PatientServiceImpl.class);

	/** the actual shell instance */
	private final Shell shell;

	/** CryptoEngine for encryption and decryption */
	private final CryptoEngine crypt;

	public PatientServiceImpl(Shell shell, RightsService rightsService) {
		this.shell = shell;
		this.rightsService = rightsService;

		// A single software crypto engine serves all encryption, decryption and signing in this
		// service.
		crypt = CryptoEngine.getSoftwareCrypt();
	}

	/** rights service */
	private final RightsService rightsService;

	@Override
	public byte[] calculateClassificationKey(String patientId) throws GeneralSecurityException {
		final List<ClassificationRight> classificationRightList = rightsService.getClassificationRights(Collections.singletonList(patientId), true);
		final String participantId = shell.getLoginState().getParticipantId();

		if (classificationRightList.isEmpty()) {
			throw new ClassificationRightNotFoundException("ClassificationRight for owner " + patientId + " and recipient " + participantId + " not found");
		}

		// Only the first returned right is used. It must be encrypted either for the logged-in
		// participant or for the practice group parent, whose shell then holds the private key.
		final ClassificationRight classificationRight = classificationRightList.get(0);
		if (classificationRight.getRecipient().equals(participantId)) {
			return crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), classificationRight.getData());
		} else if (classificationRight.getRecipient().equals(shell.getLoginState().getPracticeGroupParentCgmId())) {
			return crypt.eciesDecrypt(shell.getPracticeGroupParentShell().getLoginState().getPrivateRC(), classificationRight.getData());
		}
		throw new BadStateException("Failed to decrypt classification right, enncrypted for user " + classificationRight.getRecipient());
	}

	@Override
	public String getServiceName() {
		return "LegacyPatientService";
	}

	public static class Todo {
		public final byte[] payload;
		public final byte[] refDs;
		public final byte[] signature;

		/**
		 * Parses the decrypted to-do written by newTodo: three blocks in the order payload,
		 * signature, refDs, each an int length followed by that many bytes. Truncated data ends in
		 * an EOFException, so the to-do is skipped by processTodos.
		 */
		public Todo(final byte[] data) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			try {
				payload = new byte[in.readInt()];
				in.readFully(payload);
				signature = new byte[in.readInt()];
				in.readFully(signature);
				refDs = new byte[in.readInt()];
				in.readFully(refDs);
			} finally {
				in.close();
			}
		}
	}

	@Override
	public void processTodos() {
		// fetch the todos of the logged in participant from the backend
		final Collection<ParticipantTodo> todos = shell.getBackendProxyFactory().createProxy("Participant", TodoService.class).getTodos(shell.getLoginState().getParticipantId());
		// create the handlers for the different types of to-dos
		final TodoHandler[] handlers = new TodoHandler[] {
				new AppointmentToDoHandler(shell.getBackendProxyFactory().createProxy("Appointment", AppointmentService.class), shell.getLoginState(), shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class), shell.getPatientService()),
				new PseudoToDoHandler(shell),
				new RestoreRightsToDoHandler(shell),
		};
		// create a set of handled to-dos
		final Collection<String> handledTodos = new HashSet<>(todos.size());
		for (ParticipantTodo participantTodo : todos) {
			try {
				// Each to-do is decrypted, parsed and signature-checked before any handler sees
				// it.
				byte[] data = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), participantTodo.getTodo());
				Todo todo = new Todo(data);
				checkSignature(todo);
				boolean handled = false;

				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(todo.payload));
				try {
					final String type = in.readUTF();
					// Only the first handler that accepts the type is used. If none does, the
					// to-do stays unhandled and is not deleted.
					for (TodoHandler handler : handlers) {
						if (handler.handles(type)) {
							handled = handler.handle(in);
							break;
						}
					}
				} finally {
					in.close();
				}

				// remember handled todos
				if (handled) {
					handledTodos.add(participantTodo.getId());
				}
			} catch (GeneralSecurityException e) {
				// can safely be skipped since we only process todos which are readable and decryptable
				LOG.warn("Failed to process todo", e);
			} catch (IOException e) {
				// can safely be skipped since we only process todos which are readable and decryptable
				LOG.warn("Failed to process todo", e);
			}
		}

		// perform actions that require batch processing of todos
		for (TodoHandler handler : handlers) {
			// finish runs for every handler after all to-dos are read, so batched work is done
			// before the handled to-dos are deleted.
			handler.finish();
		}

		// Only to-dos whose handler reported success are removed on the server.
		if (!handledTodos.isEmpty()) {
			// delete handled todos on server side
			shell.getBackendProxyFactory().createProxy("Participant", TodoService.class).deleteTodos(handledTodos);
		}
	}

	/**
	 * Create a Todo for changing an appointment.
	 *
	 * @param patientCgmIdAppointmentIdPairs the appointment references including participant IDs of all recipients
	 * @return the to-dos that were created
	 */
	@Override
	public Collection<ParticipantTodo> createAppointmentTodos(Collection<Pair<String, String>> patientCgmIdAppointmentIdPairs) {
		final Collection<ParticipantTodo> toDos = new ArrayList<>(patientCgmIdAppointmentIdPairs.size());

		for (Pair<String, String> patientCgmIdAppointmentIdPair : patientCgmIdAppointmentIdPairs) {
			final String appointmentId = patientCgmIdAppointmentIdPair.getB();

			// A missing appointment id aborts the whole batch before any to-do is sent.
			if (appointmentId == null || appointmentId.isEmpty()) {
				throw new BadStateException("No id given for the referenced appointment.");
			}

			final byte[] cleartext;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream outputStream = new DataOutputStream(out);
			try {
				// Layout read by the handlers: type string first, then the fields for that type.
				// writeUTF rejects strings over 65535 encoded bytes with an IOException, which
				// becomes a BadStateException here.
				outputStream.writeUTF("PSEUDO");
				outputStream.writeUTF("APPOINTMENT");
				outputStream.writeUTF(appointmentId);
				outputStream.flush();

				cleartext = out.toByteArray();
			} catch (IOException e1) {
				throw new BadStateException("Could not write type and id to buffer.");
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOG.error("Could not close OutputStream.");
				}
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("Could not close OutputStream.");
				}
			}

			// getA is the patient who receives the to-do, and getB is the appointment id.
			toDos.add(newTodo(cleartext, patientCgmIdAppointmentIdPair.getA()));
		}

		return shell.getBackendProxyFactory().createProxy("Participant", TodoService.class).createTodos(toDos);
	}

	/**
	 * Create a Todo for granting access to a caretaker.
	 *
	 * @param fromPatientCgmId the CGM id of the patient
	 * @param forCgmId the {@link String} of the caretaker/pseudonym recipient
	 * @return the {@link ParticipantTodo} with the Todo
	 */
	@Override
	public ParticipantTodo createPseudonymAccessTodo(@Nonnull final String fromPatientCgmId, @Nonnull final String forCgmId) {
		final byte[] cleartext;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream outputStream = new DataOutputStream(out);
		try {
			outputStream.writeUTF("pseudonymAccess");
			outputStream.writeUTF(forCgmId);
			outputStream.flush();

			cleartext = out.toByteArray();
		} catch (IOException e1) {
			throw new BadStateException("Could not write type and id to buffer.");
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				LOG.error("Could not close OutputStream.");
			}
			try {
				out.close();
			} catch (IOException e) {
				LOG.error("Could not close OutputStream.");
			}
		}

		// Exactly one to-do is sent, and the first returned entry is taken as the created one.
		return shell.getBackendProxyFactory().createProxy("Participant", TodoService.class).createTodos(Collections.singleton(newTodo(cleartext, fromPatientCgmId))).iterator().next();
	}

	/**
	 * Convenience method that creates a new Todo, to be processed by a patient.
	 *
	 * @param data the cleartext data of the Todo
	 * @param cgmId the {@link String} with patient's id
	 * @return the {@link ParticipantTodo} Todo
	 */
	private ParticipantTodo newTodo(byte[] data, String cgmId) {
		final Participant patient = shell.getParticipantService().getParticipant(cgmId);

		EncodedKeySpec patientKeySpec;
		try {
			patientKeySpec = CryptoEngine.createKeySpec(
					patient.getPublicKey(),
					patient.getPublicKeyFormat()
			);
		} catch (InvalidKeySpecException e1) {
			throw new BadStateException("Could not create patient KeySpec.");
		}
		ECPublicKey patientPublicKey;
		try {
			patientPublicKey = (ECPublicKey) crypt.createPublicKey("ECIES", patientKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new BadStateException("Could not create patient PublicKey.");
		} catch (NoSuchAlgorithmException e) {
			throw new BadStateException("Could not find encryption algortihm: ECIES");
		}



		final byte[] signature;
		try {
			// The signature covers only the cleartext data, not the encrypted blob, so the
			// receiver verifies it after decrypting.
			signature = crypt.ecdsaSign(shell.getLoginState().getCredentialKey(), data);
		} catch (InvalidKeyException e) {
			throw new BadStateException("Key of creating participant is invalid.");
		} catch (SignatureException e) {
			throw new BadStateException("Could not sign cleartext for PatientToDo.");
		}

		// refDs names the signing credential so the receiver can look up the key to verify with. A
		// credential id that is not in UUID form makes UUID.fromString throw
		// IllegalArgumentException.
		final byte[] refDs = UUIDTools.toBytes(UUID.fromString(shell.getLoginState().getCredentialId()));

		byte[] payload;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream outputStream = new DataOutputStream(out);

		final ParticipantTodo todo = new ParticipantTodo();
		// set recipient participant ID
		todo.setRecipient(cgmId);

		try {
			outputStream.writeInt(data.length);
			outputStream.write(data);
			outputStream.writeInt(signature.length);
			outputStream.write(signature);
			outputStream.writeInt(refDs.length);
			outputStream.write(refDs);
			outputStream.flush();

			payload = out.toByteArray();
		} catch (IOException e) {
			throw new BadStateException("Could not write payload to ToDo.");
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				LOG.error("Could not close OutputStream.");
			}
			try {
				out.close();
			} catch (IOException e) {
				LOG.error("Could not close OutputStream.");
			}
		}

		try {
			// Encrypted with the recipient's public key, so only the holder of the matching
			// private key can read or verify the to-do.
			payload = crypt.eciesEncrypt(patientPublicKey, payload);
		} catch (GeneralSecurityException e1) {
			throw new BadStateException("Could not encrypt payload.");
		}
		todo.setTodo(payload);

		return todo;
	}

	/**
	 * Convenience method to check the signature of a {@link Todo} with a
	 * {@link PublicCredential}.
	 *
	 * @param todo the {@link Todo} which needs to be checked
	 * @throws GeneralSecurityException if a signature is not valid
	 */
	private void checkSignature(Todo todo) throws GeneralSecurityException {
		// The verifying key is looked up by the credential id embedded by the sender.
		final UUID refCredDs = UUIDTools.fromBytes(todo.refDs);
		final PublicCredential credentials = shell.getBackendProxyFactory().createProxy("Pki", CredentialService.class).findById(refCredDs.toString());
		if (!crypt.verify(
				todo.signature,
				"EC", // TODO Add correct constant instead of "EC" string
				CryptoEngine.createKeySpec(
						credentials.getPublicKey(),
						credentials.getPublicKeyFormat()
				),
				todo.payload
		)) {
			throw new SignatureException("Failed to verify signature");
		}
	}

	/**
	 * Grant pseudonymous access for the given user.
	 * 
	 * @param institutionId the institution id
	 */
	@Override
	public void createPseudonymAccess(String institutionId) {
		grantAccess(Collections.singleton(institutionId), EnumSet.of(AccessRights.PSEUDONYMS), null, null, false, true);
	}

	/**
	 * Grant access to the given AccessRights.
	 *
	 * @param institutionIds the institution ids
	 * @param accessRights the {@link AccessRights} list
	 * @param from the point in time from which access is allowed
	 * @param until the point in time until which access is allowed
	 * @param ignorePracticeGroupMember whether practice groups should be ignored
	 * @param createInstitutionContacts whether contacts should be created for the given institutionIds
	 */
	@Override
	public void grantAccess(@Nonnull final Collection<String> institutionIds, @Nonnull Set<AccessRights> accessRights, final DateTime from, final DateTime until, boolean ignorePracticeGroupMember, boolean createInstitutionContacts) {
		LifePreconditions.checkNotNull(institutionIds, "The list institutionIds must be provided.");
		LifePreconditions.checkNotNull(accessRights, "accessRights must be provided.");

		// Reassigning the parameter leaves the caller's set unchanged. An empty set means
		// PSEUDONYMS, MDO_INSERT and MDO_CLASSIFICATION.
		if (accessRights.isEmpty()) {
			// use default access rights in case none were provided
			accessRights = EnumSet.of(AccessRights.PSEUDONYMS, AccessRights.MDO_INSERT, AccessRights.MDO_CLASSIFICATION);
		}

		final Collection<String> recipients = resolveRecipients(institutionIds, ignorePracticeGroupMember);
		// Contacts are created for the ids as given, not for the resolved group members.
		if (createInstitutionContacts) {
			// called before granting rights
			createInstitutionContacts(institutionIds);
		}

		byte[] pseudo;
		for (String institution : recipients) {
			// Pseudonyms go to every resolved recipient, including each practice group member.
			if (accessRights.contains(AccessRights.PSEUDONYMS)) {
				// store the DSS pseudonyms of both projects
				for (String dssProject : new String[]{ "AIS.eServices", "CGM.Analysis" }) {
					pseudo = shell.getPseudonym(dssProject);
					// store it for the receiving party (participant)
					final String secretType = "dsspseudo_" + dssProject;
					shell.getParticipantSecretService().storeParticipantSecret(secretType, institution, pseudo);
					// the AIS pseudonym is additionally stored encrypted for the institution
					if (dssProject.equals("AIS.eServices")) {
						createEsPseudonymAccess(institution, pseudo);
					}
				}
			}
			// Called for every recipient even when only PSEUDONYMS was requested. In that case all
			// three flags are false.
			shell.getMedicalAccessControlService().grantAccess(institution, from, until, accessRights.contains(AccessRights.MDO_READ), accessRights.contains(AccessRights.MDO_INSERT), accessRights.contains(AccessRights.MDO_CLASSIFICATION));
		}
	}

	/**
	 * Creates contacts for the given institution IDs in the contact service.
	 *
	 * @param institutionIds the institution IDs of the contacts to be created
	 */
	private void createInstitutionContacts(Collection<String> institutionIds) {
		for (String institutionId : institutionIds) {
			try {
				// A failed contact creation is logged and does not stop granting rights.
				shell.getRawContactService().createContactWithCgmId(institutionId);
			} catch (Exception exn) {
				// failures are only logged
				LOG.warn(exn.getMessage(), exn);
			}
		}
	}

	/**
	 * Returns the given institution IDs resolved to their respective practice groups
	 * (the group and all its members), if there are any. In case not, the institution
	 * IDs themselves will be returned.
	 *
	 * @param institutionIds the institution IDs to handle
	 * @param ignorePracticeGroupMembers whether practice groups should not be resolved
	 * @return the resolved recipients
	 */
	private Collection<String> resolveRecipients(Collection<String> institutionIds, boolean ignorePracticeGroupMembers) {
		// The set removes duplicates. If institution A belongs to group G with children A and B,
		// and B is also passed, the recipients are just G, A and B.
		Collection<String> recipients = new HashSet<>(institutionIds.size());
		for (String institutionId : institutionIds) {
			PracticeGroupConfig practiceGroup = null;
			if (!ignorePracticeGroupMembers) {
				practiceGroup = shell.getBackendProxyFactory().createProxy("Practice", PracticeGroupService.class).findPracticeGroupConfig(institutionId, true);
			}

			// Without a group, or when groups are ignored, the institution itself is the only
			// recipient.
			if (practiceGroup != null) {
				recipients.add(practiceGroup.getPracticeGroup());
				recipients.addAll(practiceGroup.getChildren());
			} else {
				recipients.add(institutionId);
			}
		}
		return recipients;
	}

	/**
	 * Create an ES pseudonym access for receiving institution.
	 *
	 * @param institutionId the instutition id for the access
	 * @param pseudo the pseudonym for the institution
	 */
	private void createEsPseudonymAccess(String institutionId, byte[] pseudo) {
		try {
			// get institution to encrypt the DPSS pseudonym
			final Participant institution = shell.getRawParticipantService().getParticipant(institutionId);

			// The pseudonym is stored encrypted for the receiving institution under the logged-in
			// participant's id.
			shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class).storePseudonym(shell.getLoginState().getParticipantId(), institutionId, KeyHandler.encryptForParticipant(institution, pseudo));
		} catch (GeneralSecurityException exn) {
			throw new BadStateException("Could not store pseudonym", exn);
		}
	}

	@Nullable
	public byte[] findPatientPseudonym(@Nonnull final String patientId) {
		final byte[] encryptedPseudonym = shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class).findPatientPseudonym(patientId);

		try {
			return crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), encryptedPseudonym);
		} catch (GeneralSecurityException e) {
			// Decryption failures are reported as a bad argument rather than a security exception.
			throw new BadArgumentException(e.getMessage());
		}
	}

	@Override
	public Collection<ParticipantTodo> createRestoreRightsTodos(final Collection<String> custodianClientIds, final String custodianCgmUid, final DateTime resetAt) {
		final Collection<ParticipantTodo> toDos = new ArrayList<>(custodianClientIds.size());

		for (String custodianClientId : custodianClientIds) {
			// Unlike appointment ids, blank custodian ids are skipped without error.
			if (custodianClientId == null || custodianClientId.isEmpty()) {
				continue;
			}

			final byte[] cleartext;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(out);
			try {
				dataOutputStream.writeUTF("RESTORE_RIGHTS");
				dataOutputStream.writeUTF("PARTICIPANT");
				// custodianCgmUid and resetAt must not be null. writeUTF and toString would throw
				// NullPointerException.
				dataOutputStream.writeUTF(custodianCgmUid);
				dataOutputStream.writeUTF(resetAt.toString());
				dataOutputStream.flush();

				cleartext = out.toByteArray();
			} catch (IOException e1) {
				throw new BadStateException("Could not write type and id to buffer.");
			} finally {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					System.err.println("Could not close OutputStream.");
				}
				try {
					out.close();
				} catch (IOException e) {
					System.err.println("Could not close OutputStream.");
				}
			}

			toDos.add(newTodo(cleartext, custodianClientId));
		}

		return shell.getBackendProxyFactory().createProxy("Participant", TodoService.class).createTodos(toDos);
	}
}
