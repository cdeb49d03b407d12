package kmi.tools;

/** Receives a text, such as a message or a key press. */
public interface StringCallback {
	public void handle(String text);
}
