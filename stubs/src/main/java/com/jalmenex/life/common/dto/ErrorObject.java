// Stand-in for the platform's API: common DTO ErrorObject.
package com.jalmenex.life.common.dto;

public class ErrorObject {
    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
