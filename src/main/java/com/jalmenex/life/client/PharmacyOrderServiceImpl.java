/*
 * Pharmacy order operations for the client: orders are encrypted before reaching the platform
 * pharmacy service and decrypted on the way back. Creating an order normalizes its MDO id lists,
 * encrypts it into a new DTO, sends it and returns the decrypted server copy. Lookup decrypts each
 * returned order the same way, while delete and status updates are passed through after argument
 * checks. Each encryption or decryption gets a new patient key handler built from the shell.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.pharmacy.PharmacyOrder;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.PatientKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderEncrpyted;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PharmacyOrderServiceImpl implements PharmacyOrderService {

    //--- Instance Variables -------------------------------------------------
    private final com.jalmenex.life.pharmacy.api.PharmacyOrderService platformPharmacyOrderService;
    /**
     * A single decryptor, built once in the constructor, handles both encryption and decryption of
     * payloads.
     */
    private final PayloadDecryptor payloadDecryptor;
    private final Shell shell;

    public PharmacyOrderServiceImpl(@Nonnull com.jalmenex.life.pharmacy.api.PharmacyOrderService platformPharmacyOrderService, @Nonnull Shell shell) {
        this.platformPharmacyOrderService = platformPharmacyOrderService;
        this.shell = shell;
        this.payloadDecryptor = new PayloadDecryptor();
    }

    @Override
    public String getServiceName() {
        return "PharmacyOrderService";
    }

    @Nonnull
    public PharmacyOrder createPharmacyOrder(@Nonnull final PharmacyOrder prescriptionOrder) {
        LifePreconditions.checkNotNull(prescriptionOrder, "Participant Id wasn't set.");

        // Set defaults
        if (prescriptionOrder.getMedicationMdoIds() == null) {
            // Missing lists become empty mutable lists, so the null removal below can run without
            // a null check.
            prescriptionOrder.setMedicationMdoIds(new ArrayList<String>(0));
        }
        if (prescriptionOrder.getPrescriptionMdoIds() == null) {
            prescriptionOrder.setPrescriptionMdoIds(new ArrayList<String>(0));
        }

        // Remove null MdoIds
        prescriptionOrder.getMedicationMdoIds().removeAll(Collections.singleton((String) null));
        prescriptionOrder.getPrescriptionMdoIds().removeAll(Collections.singleton((String) null));

        PharmacyOrderEncrpyted pharmacyOrderEncrypted = new PharmacyOrderEncrpyted();
        // The caller receives the decrypted order the platform returned, not the object passed in.
        encryptPharmacyOrder(prescriptionOrder, pharmacyOrderEncrypted);
        return decryptPharmacyOrder(platformPharmacyOrderService.createPharmacyOrder(pharmacyOrderEncrypted));
    }

    public void deletePharmacyOrder(@Nonnull String pharmacyOrderId) {
        LifePreconditions.checkNotNullOrEmpty(pharmacyOrderId, "PharmacyOrder-Id wasn't set.");

        platformPharmacyOrderService.deletePharmacyOrder(pharmacyOrderId);
    }

    @Nonnull
    public Collection<PharmacyOrder> findPharmacyOrders(@Nonnull String participantId) {
        LifePreconditions.checkNotNullOrEmpty(participantId, "Participant Id wasn't set.");
        Collection<PharmacyOrderEncrpyted> pharmacyOrdersEncrypted =
                platformPharmacyOrderService.findPharmacyOrders(participantId);
        // An empty result from the platform yields an empty collection.
        return decryptPharmacyOrders(pharmacyOrdersEncrypted);
    }

    @Nonnull
    public Boolean updateOrderStatus(@Nonnull String externalOrderId,
            @Nonnull PharmacyOrderStatus orderStatus,
            @Nullable String orderStatusMessage) {
        LifePreconditions.checkNotNullOrEmpty(externalOrderId, "ExternalOrder-Id wasn't set.");
        LifePreconditions.checkNotNull(orderStatus, "OrderStatus wasn't set.");
        return platformPharmacyOrderService.updateOrderStatus(externalOrderId, orderStatus, orderStatusMessage);
    }

    private PharmacyOrder decryptPharmacyOrder(PharmacyOrderEncrpyted encrypted) {
        return payloadDecryptor.decryptPayload(encrypted,
                null, PharmacyOrder.class, null, this.<PharmacyOrderEncrpyted>getKeyHandler());
    }

    private Collection<PharmacyOrder> decryptPharmacyOrders(Collection<PharmacyOrderEncrpyted> pharmacyOrdersEncrypted) {
        // LinkedList keeps the platform's iteration order.
        Collection<PharmacyOrder> pharmacyOrders = new LinkedList<>();

        for (PharmacyOrderEncrpyted encrypted : pharmacyOrdersEncrypted) {
            pharmacyOrders.add(decryptPharmacyOrder(encrypted));
        }
        return pharmacyOrders;
    }

    private void encryptPharmacyOrder(PharmacyOrder prescriptionOrder, PharmacyOrderEncrpyted pharmacyOrderEncrypted) {
        payloadDecryptor.encryptPayload(null, prescriptionOrder, pharmacyOrderEncrypted,
                this.<PharmacyOrderEncrpyted>getKeyHandler());
    }

    /**
     * A new handler is built on each call, so it reads the shell's state at that moment.
     */
    private <T extends AbstractEncrypted> KeyHandler<T> getKeyHandler() {
        return new PatientKeyHandler<>(shell);
    }

}
