package de.drasaza.st.jmt.server;

/**
 * Any exception thrown here is caught and ignored by VmDeathEventListener, which then still
 * notifies its observers.
 */
interface IVmDeathEventCallback {

    /**
     * Called once the target VM reports its death.
     */
    void handleVmDeath() throws Exception;

}
