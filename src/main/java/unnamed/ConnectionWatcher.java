package unnamed;

import ru.belrivex.mobile.Belrivex;

/**
 * Reconnects a logged-in session after a lost connection. PacketSender opens a new connection
 * (and logs in again) only when it has something to send, so while the session is logged in and
 * the connection is down with nothing queued, the watcher queues the keep-alive packet 100.
 */
public final class ConnectionWatcher implements Runnable {
	private volatile boolean running = true;

	/**
	 * Starts the watcher thread at once, as the reader and sender do.
	 */
	public ConnectionWatcher(NetworkReader reader) {
		new Thread(this).start();
	}

	public final void run() {
		while(running) {
			if(Belrivex.sessionStarted && !PacketSender.connected && PacketSender.getQueueSize() == 0) {
				// the same body PacketSender's own keep-alive carries: four zero ints
				PacketWriter keepAlive = new PacketWriter((short) 100);
				for(int i = 0; i < 4; ++i) {
					keepAlive.writeInt(0);
				}
				PacketSender.enqueue(keepAlive);
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException ignored) {
			}
		}
	}

	public final void stop() {
		running = false;
	}
}
