/*
 * Holds a list of IdentHashPublicKey entries together with a truncated flag and a MarkerInfo,
 * exposed through plain accessors.
 */
package com.jalmenex.life.client.data.invoice;

import java.util.List;

/** One page of ident hash public keys. */
public class IdentHashPublicKeyData {
    /**
     * Primitive boolean, so it starts false and can never be null, unlike the boxed flags of the
     * other classes here.
     */
    private boolean truncated;
    private MarkerInfo markerInfo;
    private List<IdentHashPublicKey> identHashPublicKeyList;

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public MarkerInfo getMarkerInfo() {
        return markerInfo;
    }

    public void setMarkerInfo(MarkerInfo markerInfo) {
        this.markerInfo = markerInfo;
    }

    public List<IdentHashPublicKey> getIdentHashPublicKeyList() {
        return identHashPublicKeyList;
    }

    public void setIdentHashPublicKeyList(List<IdentHashPublicKey> identHashPublicKeyList) {
        this.identHashPublicKeyList = identHashPublicKeyList;
    }

}
