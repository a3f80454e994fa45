/*
 * Receives notifications with no payload, a String or a Message.
 */
package unnamed;

public interface ObserverObject {
    public abstract void ProcessEvent();
    public abstract void ProcessEvent(String arg);
    public abstract void ProcessEvent(Message msg);
}
