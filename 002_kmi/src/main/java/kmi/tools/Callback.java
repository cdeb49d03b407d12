package kmi.tools;

/** Called back by a component w with a message msg; returns whether it was handled. */
public interface Callback {
	public boolean invoke(Object w, Object msg);
}
