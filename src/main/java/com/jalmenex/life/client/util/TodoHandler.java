/*
 * Base for to-do handlers: handles selects a handler by type, handle reads one entry from the
 * stream, and finish does nothing by default.
 */
package com.jalmenex.life.client.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

public abstract class TodoHandler {

    public abstract boolean handles(@Nonnull String type);

    public abstract boolean handle(@Nonnull DataInputStream in) throws IOException;

    public void finish() {
    }
}
