/*
 * Runnable that reads a target VM's JDI event queue until a VMDeathEvent, a disconnect or an
 * interrupt. On a death event it runs the callback it was given; the server passes
 * closeServerSocket. After the loop it notifies every registered termination observer through
 * terminate.
 */
package de.drasaza.st.jmt.server;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;

import java.util.HashSet;
import java.util.Set;

class VmDeathEventListener implements Runnable {

    private final VirtualMachine vm;
    private final IVmDeathEventCallback vmDeathEventCallback;
    /**
     * A HashSet, so an observer registered twice is notified once.
     */
    private final Set<IVmEventListenerTerminationObserver> observers;

    VmDeathEventListener(VirtualMachine vm, IVmDeathEventCallback vmDeathEventCallback) {
        this.vm = vm;
        this.vmDeathEventCallback = vmDeathEventCallback;
        observers = new HashSet<>();
    }

    @Override
    public void run() {
        System.out.printf("%s: Started.\n", getClass().getSimpleName());

        Event event;
        vm.resume();
        EventQueue eventQueue = vm.eventQueue();
        eventLoop:
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // remove blocks until an event set arrives; an interrupt raises
                // InterruptedException and a lost connection raises VMDisconnectedException, and
                // both end the loop.
                EventSet eventSet = eventQueue.remove();
                EventIterator eventIterator = eventSet.eventIterator();
                while (eventIterator.hasNext()) {
                    event = eventIterator.nextEvent();
                    if (event instanceof VMDeathEvent) {
                        System.out.printf("%s: VMDeathEvent occurred.\n", getClass().getSimpleName());
                        try {
                            // Exceptions from the callback are dropped so that the VM is still
                            // resumed and the observers still run.
                            vmDeathEventCallback.handleVmDeath();
                        } catch (Exception ignored) {
                        }
                        // Lets the target VM continue after the death event has been handled,
                        // before the listener leaves the loop.
                        vm.resume();
                        // Done with VmDeath - cleanup and exit
                        break eventLoop;
                    }
                }
            } catch (InterruptedException | VMDisconnectedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        System.out.printf("%s: Done.\n", getClass().getSimpleName());
        // Reached after the loop ends by a death event, a disconnect or an interrupt.
        terminate();
    }

    void unregisterTerminationObserver(IVmEventListenerTerminationObserver observer) {
        observers.remove(observer);
    }

    void registerTerminationObserver(IVmEventListenerTerminationObserver observer) {
        observers.add(observer);
    }

    private void terminate() {
        // The server both handles the callback and observes, so it may close its socket twice;
        // closeServerSocket skips a socket that is already closed.
        observers.forEach(observer -> observer.terminate(this));
    }
}
