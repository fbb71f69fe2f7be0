/*
 * Carries the changes to medical data objects as of a timestamp. New or updated objects come as
 * full MDO beans, while deleted ones come only as id strings.
 */
package com.jalmenex.life.client.data;

import java.util.Collection;
import org.joda.time.DateTime;

/** The medical data objects changed since a point in time. */
public class MdoDelta {
    private DateTime currentTimestamp;
    private Collection<MDO> newOrUpdated;
    /**
     * Deleted entries are ids rather than MDOs, so a consumer removes them by id and adds or
     * replaces the rest.
     */
    private Collection<String> deleted;

    public DateTime getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(DateTime currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public Collection<MDO> getNewOrUpdated() {
        return newOrUpdated;
    }

    public void setNewOrUpdated(Collection<MDO> newOrUpdated) {
        this.newOrUpdated = newOrUpdated;
    }

    public Collection<String> getDeleted() {
        return deleted;
    }

    public void setDeleted(Collection<String> deleted) {
        this.deleted = deleted;
    }

}
