package com.jalmenex.life.client.data.invoice;

/** Where to continue paging ident hashes and secret keys; null markers mean done. */
public class MarkerInfo {
    private String indentHashMarker;
    private Integer secretKeysMarker;

    public String getIndentHashMarker() {
        return indentHashMarker;
    }

    public void setIndentHashMarker(String indentHashMarker) {
        this.indentHashMarker = indentHashMarker;
    }

    public Integer getSecretKeysMarker() {
        return secretKeysMarker;
    }

    public void setSecretKeysMarker(Integer secretKeysMarker) {
        this.secretKeysMarker = secretKeysMarker;
    }

}
