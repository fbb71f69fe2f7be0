/*
 * Holds one page of Secret objects together with its paging state: a truncated flag and an Integer
 * marker for the next page.
 */
package com.jalmenex.life.client.data.participant;

import java.util.List;

/** One page of secrets. */
public class SecretData {
    private List<Secret> secretList;
    /**
     * A primitive, so it reads false when never set, while nextMarker stays null until set.
     */
    private boolean truncated;
    private Integer nextMarker;

    public List<Secret> getSecretList() {
        return secretList;
    }

    public void setSecretList(List<Secret> secretList) {
        this.secretList = secretList;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public Integer getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(Integer nextMarker) {
        this.nextMarker = nextMarker;
    }

}
