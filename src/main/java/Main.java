import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

	private Thread  queue;
	private AppController controller;
	
	private void startController() {
		if (queue == null) {
			return;
		}
		
		if (controller == null) {
			controller = new AppController(this);
			controller.start();
		}
	}

	public Main() {
		if (queue == null) {
			queue = new Thread(this);
			queue.start();
		}
	}

	public void run() {
		startController();
	}

	public void startApp() {
		if (controller != null) {
			controller.showCurrent();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
