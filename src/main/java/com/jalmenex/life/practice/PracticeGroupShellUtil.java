package com.jalmenex.life.practice;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.security.exceptions.AuthenticationException;

public class PracticeGroupShellUtil {

    private PracticeGroupShellUtil() {
        // utility class, use only static methods
    }

    /**
     * Create the parent shell by logging a clone of the child shell's context in as the practice group parent.
     *
     * @param childShell shell logged in as practice group child
     * @return parentShell
     */
    public static Shell createParentShell(Shell childShell)  {
        // A null parent id means there is no practice group. An id equal to the current
        // participant means this shell already is the parent, so there is no separate parent to
        // log in as.
        final String parentCgmId = childShell.getLoginState().getPracticeGroupParentCgmId();
        if (parentCgmId == null) {
            throw new IllegalStateException("This participant is not part of a practice group.");
        } else if (parentCgmId.equals(childShell.getLoginState().getParticipantId())) {
            throw new IllegalStateException("This shell is already logged in as practice group parent.");
        }

        // The parent's key is read through the child's secret service. A null result means this
        // child holds no key for the parent, and that is reported as not authorized rather than as
        // a state error.
        final byte[] parentPrivateKey = childShell.getParticipantSecretService().findParticipantSecret("SoftwareKey", parentCgmId);

        if (parentPrivateKey == null) {
            throw new NotAuthorizedException("This participant is not part of a practice group.");
        }

        // The login runs on a clone, so the child shell stays logged in as the child and the
        // caller gets a second, independent shell.
        final Shell parentShell = childShell.cloneContext();
        try {
            parentShell.getLoginService().institutionLogin(parentCgmId, parentPrivateKey, "SoftwareKey");
        } catch (AuthenticationException e) {
            throw new NotAuthorizedException(e.getMessage());
        }

        return parentShell;
    }

    /**
     * Both are required: a parent id alone or the "practiceGroupChild" role alone gives false.
     */
    public static boolean isPracticeGroupChild(final Shell shell) {
        final boolean isPartOfPracticeGroup = shell.getLoginState().getPracticeGroupParentCgmId() != null;
        final boolean isPracticeGroupChild = shell.getLoginState().getRoles().contains("practiceGroupChild");

        return isPartOfPracticeGroup && isPracticeGroupChild;
    }

    /**
     * Precondition: current logged in {@code shell} is a practice group child
     * @return {@code true =>} parent InstitutionConfig-Property {@code sharedCalendarConfig} is configured with parent institution
     *         {@code false =>} parent InstitutionConfig-Property {@code sharedCalendarConfig} is NOT configured with parent institution
     */
    public static boolean isPracticeGroupChildAndParentWithSharedCalendar(final Shell shell) {
        // Short-circuits, so the backend config lookup only runs for practice group children.
        return isPracticeGroupChild(shell) && isParentConfiguredWithSharedCalendarConfig(shell);
    }

    /**
     * The property is read as a String. If it is missing or is anything but "true" (in any case),
     * the result is false, because Boolean.parseBoolean(null) is false.
     */
    private static boolean isParentConfiguredWithSharedCalendarConfig(final Shell shell) {
        final String practiceGroupParentCgmId = shell.getLoginState().getPracticeGroupParentCgmId();
        final InstitutionAdminService institutionAdminService = shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class);
        InstitutionConfig institutionConfig = institutionAdminService.getInstitutionConfig(practiceGroupParentCgmId);
        String isSharedCalendarConfig = institutionConfig.getProperties().get(InstitutionConfigOption.sharedCalendarConfig.name());
        return Boolean.parseBoolean(isSharedCalendarConfig);

    }

}
