// Stand-in for the platform's API: dialog message type.
package com.jalmenex.life.dialog.dto;

public enum MessageType {
    TEXT
}
