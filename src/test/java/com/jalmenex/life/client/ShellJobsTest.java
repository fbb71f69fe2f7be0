/*
 * Tests the Shell itself against SERVER: its settings and service getters, its backend proxy
 * cache, login and logout, clones and background tasks, the classification key and pseudonyms. It
 * also covers the cache of document download info, the new login after expired sessions, and a
 * contact round trip. Every test starts from newShell or loggedInPatient, so no test shares a
 * login with another.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.DocumentDownloadInfo;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.core.backend.BackendProxyFactory;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ShellJobsTest extends StandInTest {

    @Test
    void setUpShellAndGetEveryService() throws Exception {
        Shell shell = newShell();
        shell.setLocale("de_DE");
        shell.setAppId("app", "1.0", "test");
        shell.setDeviceId("device-1");
        shell.setApiKey("key-1");
        shell.setConnectionTimeout(5000);
        shell.setTenants(Set.of("tenant"));
        assertEquals("de_DE", shell.getLocale());
        assertEquals("app", shell.getAppId());
        assertEquals(Set.of("tenant"), shell.getTenants());
        assertNotNull(shell.getVersion());
        // getMethods lists public methods, including inherited ones; every non-static, no-argument
        // one named get...Service is called and must not return null, so a newly added service
        // getter is checked without editing this test.
        for (Method getter : Shell.class.getMethods()) {
            if (getter.getName().matches("get\\w*Service") && getter.getParameterCount() == 0
                    && !Modifier.isStatic(getter.getModifiers())) {
                assertNotNull(getter.invoke(shell), getter.getName());
            }
        }
    }

    @Test
    void aForcedRefreshReplacesTheRegisteredProxy() throws Exception {
        Shell shell = loggedInPatient();
        BackendProxyFactory factory = shell.getBackendProxyFactory();
        // The two-argument createProxy returns the proxy registered under the name, while the
        // four-argument form with true forces a new one; that new proxy replaces the registered
        // one, which the short form then returns.
        ServiceInformationService first = factory.createProxy("ServiceInformation", ServiceInformationService.class);
        ServiceInformationService refreshed = factory.createProxy("ServiceInformation",
                ServiceInformationService.class, shell.getHttp(), true);
        assertNotSame(first, refreshed);
        assertSame(refreshed, factory.createProxy("ServiceInformation", ServiceInformationService.class));
    }

    @Test
    void registerLogInAndLogOut() throws Exception {
        String username = uniqueName("patient");
        String id = registerPatient(username, "secret-1");
        Shell shell = newShell();
        assertFalse(shell.isLoggedIn());
        shell.getLoginService().login(username, "secret-1");
        assertTrue(shell.isLoggedIn());
        assertEquals(id, shell.getLoginState().getParticipantId());
        assertNotNull(shell.getLoginState().getPrivateRC());
        // the profile built from the personal data at the first login was stored and reads back
        assertEquals("Erika", shell.getLoginState().getProfile().getGivenName());
        assertEquals("Erika", shell.getProfileService().getMyData().getGivenName());
        // After logout the same shell reports itself logged out.
        shell.getLoginService().logout();
        assertFalse(shell.isLoggedIn());
    }

    @Test
    void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        // A known user with a wrong password and an unknown user are refused with the same
        // AuthenticationException.
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().login(username, "wrong"));
        assertThrows(AuthenticationException.class,
                () -> newShell().getLoginService().login(uniqueName("nobody"), "secret-1"));
    }

    @Test
    void cloneLogsInAgainAndRunsBackgroundTasks() throws Exception {
        Shell shell = loggedInPatient();
        String me = shell.getLoginState().getParticipantId();
        Shell clone = shell.clone();
        assertTrue(clone.isLoggedIn());
        // A clone logs in again and yields the same classification key, while cloneContext yields
        // a shell that is not logged in.
        assertArrayEquals(shell.getClassificationKey(me), clone.getClassificationKey(me));
        assertFalse(shell.cloneContext().isLoggedIn());
        // submitAsyncTask hands the function a shell and returns a future; the checked exception
        // is wrapped because the lambda cannot throw it, and the 60-second wait keeps a stalled
        // task from hanging the test.
        byte[] fromTask = shell.submitAsyncTask(s -> {
            try {
                return s.getClassificationKey(me);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
        assertArrayEquals(shell.getClassificationKey(me), fromTask);
    }

    @Test
    void classificationKeyAndPseudonyms() throws Exception {
        Shell shell = loggedInPatient();
        byte[] key = shell.getClassificationKey(shell.getLoginState().getParticipantId());
        // The classification key is 32 bytes long.
        assertEquals(32, key.length);
        byte[] pseudonym = shell.getPseudonym("project-a");
        assertTrue(pseudonym.length > 0);
        // Pseudonyms are stable per patient and project: a clone gives the same bytes, while
        // another project or another patient gives different ones.
        assertArrayEquals(pseudonym, shell.clone().getPseudonym("project-a"));
        assertFalse(java.util.Arrays.equals(pseudonym, shell.getPseudonym("project-b")));
        assertFalse(java.util.Arrays.equals(pseudonym, loggedInPatient().getPseudonym("project-a")));
    }

    @Test
    void documentDownloadInfoCache() throws Exception {
        Shell shell = loggedInPatient();
        // The two entries differ only in the third constructor argument: the one with 60 reads
        // back, the one with 1 already reads back as null, and invalidating removes the first.
        shell.keepDocumentDownloadInfo("doc", new DocumentDownloadInfo("url", new byte[]{1}, 60));
        shell.keepDocumentDownloadInfo("stale", new DocumentDownloadInfo("url", new byte[]{1}, 1));
        assertEquals("url", shell.getDocumentDownloadInfo("doc").getUrl());
        assertNull(shell.getDocumentDownloadInfo("stale"));
        shell.invalidateDocumentDownloadInfo("doc");
        assertNull(shell.getDocumentDownloadInfo("doc"));
    }

    @Test
    void expiredSessionIsLoggedInAgainOnceAndMissingLoginIsRefused() throws Exception {
        Shell shell = loggedInPatient();
        // After SERVER drops its sessions the next call still returns a 32-byte key, so the shell
        // has logged in again; a shell that never logged in gets NotLoggedInException instead.
        SERVER.expireSessions();
        assertEquals(32, shell.getClassificationKey(shell.getLoginState().getParticipantId()).length);
        assertThrows(NotLoggedInException.class, () -> newShell().getClassificationKey("someone"));
    }

    @Test
    void storeUpdateAndDeleteAContact() throws Exception {
        ContactService contacts = loggedInPatient().getContactService();
        Contact contact = new Contact();
        contact.setName("Dr. Anna Schmidt");
        // createContact returns the id, and updateContact with that id replaces the stored
        // contact, so the list holds one entry with the new email; after deletion the list is
        // empty.
        String id = contacts.createContact(contact);
        contact.setEmail("praxis@example.org");
        contacts.updateContact(id, contact);
        Collection<MDO> read = contacts.getContacts();
        assertEquals(1, read.size());
        MDO mdo = read.iterator().next();
        assertEquals(id, mdo.getId());
        assertEquals("praxis@example.org", ((Contact) mdo.getValue()).getEmail());
        contacts.deleteContact(id);
        assertTrue(contacts.getContacts().isEmpty());
    }
}
