/*
 * Polls the agent every 1.5 seconds on a daemon thread and reports only changes between card
 * present and absent to the listener. The first poll runs immediately after start, and the
 * callbacks run on that polling thread.
 */
package tr.com.ixravia.esign_client;

import iaik.pkcs.pkcs11.Slot;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CardMonitor {

	private final SmartCardAgent agent;
	private final CardListener listener;
	private final ScheduledExecutorService scheduler;
	/**
	 * Touched only by the single scheduler thread; because it starts false, a card that is already
	 * inserted fires onCardInserted on the first poll.
	 */
	private boolean lastState = false;

	public interface CardListener {
		void onCardInserted();
		void onCardRemoved();
	}

	public CardMonitor(SmartCardAgent agent, CardListener listener) {
		this.agent = agent;
		this.listener = listener;
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "card-monitor");
			t.setDaemon(true);
			return t;
		});
	}

	public void start() {
		scheduler.scheduleAtFixedRate(this::checkCard, 0, 1500, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		// Interrupts any running poll; once shut down, the executor cannot be started again.
		scheduler.shutdownNow();
	}

	private void checkCard() {
		try {
			Slot[] slots = agent.getSlots();
			boolean cardPresent = slots != null && slots.length > 0;
			if (cardPresent != lastState) {
				lastState = cardPresent;
				if (cardPresent) {
					listener.onCardInserted();
				} else {
					listener.onCardRemoved();
				}
			}
		} catch (Exception e) {
			// A failed poll counts as removal, and it notifies the listener only if the card was
			// last seen present.
			if (lastState) {
				lastState = false;
				listener.onCardRemoved();
			}
		}
	}
}
