package com.jalmenex.life.client.data.account;

/** App state carried through registration and handed back encrypted. */
public class ContextState {
    private String state;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
