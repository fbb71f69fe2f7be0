// Stand-in for the platform's API: participant DTO ParticipantTodo.
package com.jalmenex.life.participant.dto;

public class ParticipantTodo {
    private String id;
    private String recipient;
    private byte[] todo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public byte[] getTodo() {
        return todo;
    }

    public void setTodo(byte[] todo) {
        this.todo = todo;
    }
}
