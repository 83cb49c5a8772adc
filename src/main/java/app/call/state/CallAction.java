/*
 * Serializable pair of an action code and a phase. Its toString turns codes 1 to 11 into readable
 * names for logging, adding START for phase 1 and END for phase 2.
 */
package app.call.state;

import java.io.Serializable;

public class CallAction implements Serializable {

	private int action;
	private int phase;

	/**
	 * The phase defaults to 0, which adds no suffix in toString.
	 */
	public CallAction(int action) {
		this.action = action;
		this.phase = 0;
	}

	public CallAction(int action, int phase) {
		this.action = action;
		this.phase = phase;
	}

	public final int getPhase() {
		return this.phase;
	}

	public final int getAction() {
		return this.action;
	}

	@Override
	public String toString() {
		String actionStr = "Unknown";
		switch (this.action) {
			case 1:
				actionStr = "CANCEL";
				break;

			case 2:
				actionStr = "ACCEPT";
				break;

			case 3:
				actionStr = "REJECT";
				break;

			case 4:
				actionStr = "TERMINATE";
				break;

			case 5:
				actionStr = "KEYPAD";
				break;

			case 6:
				actionStr = "SPEAKER";
				break;

			case 7:
				actionStr = "MUTE";
				break;

			case 8:
				actionStr = "HOLD";
				break;

			case 9:
				actionStr = "BLUETOOTH";
				break;

			case 10:
				actionStr = "SPEAKER_DEFAULT_ROUTE_SPEAKER";
				break;

			case 11:
				actionStr = "BLUETOOTH_DEFAULT_ROUTE_SPEAKER";
				break;

			// Codes outside 1 to 11 keep the name Unknown, so action 12 with phase 2 prints as
			// "Unknown END".
			default:
		}

		if (this.phase == 1) {
			actionStr += " START";
		} else if (this.phase == 2) {
			actionStr += " END";
		}

		return actionStr;
	}
}
