/**
 * Mutable record that screens and the request queue enqueue on the AppController.
 */
public final class Message {
	
	public int type;
	public boolean done;
	
	public int keyCode;
	public NetConfig request;
	
	public int action;
	
	public int index;
}
