/*
 * Subject side of an observer pair; each NotifyObservers overload matches one ProcessEvent
 * overload.
 */
package unnamed;

public interface ObservableObject {
    public abstract void AddObserver(ObserverObject o);
    public abstract void RemoveObserver(ObserverObject o);
    public abstract void NotifyObservers();
    public abstract void NotifyObservers(String arg);
    public abstract void NotifyObservers(Message msg);
}
