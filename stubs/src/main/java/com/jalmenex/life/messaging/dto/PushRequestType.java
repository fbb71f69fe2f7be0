// Stand-in for the platform's API: type of a direct-connection request.
package com.jalmenex.life.messaging.dto;

public enum PushRequestType {
    PING, REMOTE_COMMAND, GET_EBOOKING_CONFIGURATION, GET_EBOOKING_PROPOSALS, ADJUST_APPOINTMENT, GET_APPOINTMENTS, BOOK_APPOINTMENT, CANCEL_APPOINTMENT
}
