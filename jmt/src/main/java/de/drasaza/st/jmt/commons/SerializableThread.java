package de.drasaza.st.jmt.commons;

import java.io.Serializable;

/**
 * Handshake object: the name of the traced thread, written as the first object on each tracer
 * stream.
 */
public final class SerializableThread implements Serializable {

    private final String name;

    public SerializableThread(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
