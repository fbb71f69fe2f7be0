// Stand-in for the platform's API: medical data object "core.freetext".
package com.jalmenex.life.mdm.core;

public class FreeText {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
