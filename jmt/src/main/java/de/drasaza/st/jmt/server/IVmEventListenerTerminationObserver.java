package de.drasaza.st.jmt.server;

/**
 * Called on the listener's own thread after its event loop ends, both after a VM death event and
 * after a disconnect.
 */
public interface IVmEventListenerTerminationObserver {

    /**
     * Method which is called during {@link VmDeathEventListener#terminate()}.
     *
     * @param vmDeathEventListener The calling instance of a vmDeathEventListener.
     */
    void terminate(VmDeathEventListener vmDeathEventListener);
}
