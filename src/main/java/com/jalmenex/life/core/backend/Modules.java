/*
 * Holds module name constants that callers pass as the module argument when creating backend
 * proxies. The proxy hands that name to BackendCall.execute and on to RestClient.call with each
 * request.
 */
package com.jalmenex.life.core.backend;

/**
 * The class is abstract and its constructor private, so it only serves as a holder of constants.
 */
public abstract class Modules {

    /**
     * These strings are sent to the backend as they are. Renaming a value changes which module the
     * calls address.
     */
    public static final String ANALYSIS = "Analysis";
    public static final String APPOINTMENT = "Appointment";
    public static final String APP_STORE = "AppStore";
    public static final String CATALOGS = "Catalogs";
    public static final String CLEARING_HOUSE = "ClearingHouse";
    public static final String CONTRACT = "Contract";
    public static final String DIALOG = "Dialog";
    public static final String DRUG = "Drug";
    public static final String INSURANCE = "Insurance";
    public static final String INVOICE = "Invoice";
    public static final String MEDICAL_DATA = "MedicalData";
    public static final String MESSAGING = "Messaging";
    public static final String ONLINE_PAYMENT = "OnlinePayment";
    public static final String PARTICIPANT = "Participant";
    public static final String PKI = "Pki";
    public static final String PRACTICE = "Practice";
    public static final String PHARMACY = "Pharmacy";
    public static final String PRESCRIPTION = "Prescription";
    public static final String PRO_STORAGE = "ProStorage";
    public static final String QUESTIONNAIRE = "Questionnaire";
    public static final String RECALL = "Recall";
    /**
     * Used for the authentication proxy in the relogin path and for the token service proxy.
     */
    public static final String SECURITY = "Security";
    public static final String STATISTICS = "Statistics";
    public static final String SERVICE_INFORMATION = "ServiceInformation";
    public static final String TELECONSULTATION = "Teleconsultation";

    private Modules() {
        //Use static variables
    }

}
