/*
 * Holds four flags fixed at construction; there are no setters, so changing a choice needs a new
 * instance.
 */
package com.jalmenex.life.client;

/**
 * Which notifications storing MDOs skips; built by {@link MdoNotificationOptionsBuilder}.
 */
public class MdoNotificationOptions {

    /**
     * The flags are independent, and nothing here stops skipAllNotifications and skipAllExceptNew
     * from both being true, so how they combine is up to the code that reads them.
     */
    private final boolean skipAllNotifications;
    private final boolean skipFindingsNotification;
    private final boolean skipMedicationPlanNotification;
    private final boolean skipAllExceptNew;

    /**
     * The four booleans are positional and share one type, so swapped arguments still compile; the
     * builder names each one.
     */
    public MdoNotificationOptions(boolean skipAllNotifications, boolean skipFindingsNotification,
            boolean skipMedicationPlanNotification, boolean skipAllExceptNew) {
        this.skipAllNotifications = skipAllNotifications;
        this.skipFindingsNotification = skipFindingsNotification;
        this.skipMedicationPlanNotification = skipMedicationPlanNotification;
        this.skipAllExceptNew = skipAllExceptNew;
    }

    public boolean isSkipAllNotifications() {
        return skipAllNotifications;
    }

    public boolean isSkipFindingsNotification() {
        return skipFindingsNotification;
    }

    public boolean isSkipMedicationPlanNotification() {
        return skipMedicationPlanNotification;
    }

    public boolean isSkipAllExceptNew() {
        return skipAllExceptNew;
    }
}
