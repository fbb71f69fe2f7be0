/*
 * Declares client operations on emergency data: generating, checking, activating, enabling,
 * disabling, revoking and describing emergency pins, reading and changing the set of emergency
 * entries, and reading or updating the emergency profile.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.mdm.emergency.Pin;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;
import java.io.IOException;
import java.util.Collection;

public interface EmergencyService extends LifeService {
    String generateEmergencyPin();
    boolean checkEmergencyPin(String emergencyPin);
    /**
     * Activation and revocation take the account password and may throw AuthenticationException,
     * unlike the other pin changes, which need only the pin code.
     */
    Pin activateEmergencyPin(String password, String pinCode, String pinName, String pinMounting) throws IOException, AuthenticationException;
    void disableEmergencyPin(String pinCode) throws IOException;
    void enableEmergencyPin(String pinCode) throws IOException;
    void revokeEmergencyPin(String password, String pinCode) throws IOException, AuthenticationException;
    void updateEmergencyPinInfo(String pinCode, String pinName, String pinMounting) throws IOException;
    Collection<Pin> getEmergencyPins();
    DateTime getLastModificationDate();
    Collection<MDO> getEntries();
    Collection<String> getEntryIds();
    /**
     * Entries can be read whole, as ids or filtered by MDO type, and removed either by id or by
     * object.
     */
    Collection<MDO> findEntriesByTypes(Collection<String> mdoTypes);
    void addEntries(Collection<MDO> mdos) throws IOException;
    void removeEntriesByIds(Collection<String> mdoIds);
    void removeEntries(Collection<MDO> mdos);
    Profile getEmergencyProfile();
    void updateEmergencyProfile(Profile profile);
}
