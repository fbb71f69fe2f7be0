package com.jalmenex.life.client;

/**
 * Flags can only be switched on. Unset flags reach MdoNotificationOptions as false.
 */
public class MdoNotificationOptionsBuilder {

	private boolean skipAllNotifications = false;

	private boolean skipFindingsNotification = false;

	private boolean skipMedicationPlanNotification = false;

	private boolean skipAllExceptNew = false;

	/**
	 * Also sets the findings and medication-plan flags, so they are true even if read alone.
	 * skipAllExceptNew is left unchanged.
	 */
	public MdoNotificationOptionsBuilder skipAllNotifications() {
		this.skipAllNotifications = true;
		this.skipFindingsNotification = true;
		this.skipMedicationPlanNotification = true;
		return this;
	}

	public MdoNotificationOptionsBuilder skipFindingsNotification() {
		this.skipFindingsNotification = true;
		return this;
	}

	public MdoNotificationOptionsBuilder skipMedicationPlanNotification() {
		this.skipMedicationPlanNotification = true;
		return this;
	}

	public MdoNotificationOptionsBuilder skipAllExceptNew() {
		this.skipAllExceptNew = true;
		return this;
	}

	public MdoNotificationOptions createMdoNotificationOptions() {
		return new MdoNotificationOptions(skipAllNotifications, skipFindingsNotification, skipMedicationPlanNotification, skipAllExceptNew);
	}
}
