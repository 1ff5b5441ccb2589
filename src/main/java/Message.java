public final class Message {
	
	public int type;
	public boolean done;
	
	public int count;
	public NetConfig request;
	
	public int action;
	
	public int retries;
}
