package unnamed;

/**
 * Base of ProflexRack and ProflexCard: a thread that keeps the time of the last message from its
 * remote object.
 */
public class RemoteObject_old extends Thread {

    // time of the last message from the remote object, ms
    long timestamp;
}
