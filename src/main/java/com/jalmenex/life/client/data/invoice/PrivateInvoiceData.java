package com.jalmenex.life.client.data.invoice;

/** Invoice data only the owner sees. */
public class PrivateInvoiceData {
    private Boolean paid;

    public Boolean getPaid() {
        return paid;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

}
