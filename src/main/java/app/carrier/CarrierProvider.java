/*
 * Supplies a resource accessor whose factory hands out an inner accessor that reports -1 for all
 * four dimensions.
 */
package app.carrier;

import app.notification.ResourceAccessor;

public class CarrierProvider extends ResourceAccessor {
    @Override
    public CarrierInfo getNotificationFactory() {
        // A new instance is built on every call; nothing is cached between calls.
        return new CarrierInfo();
    }

    public class CarrierInfo extends DimenAccessor {

		@Override
		public int getLeftDimen() {
			return -1;
		}

		@Override
		public int getTopDimen() {
			return -1;
		}

		@Override
		public int getRightDimen() {
			return -1;
		}

		@Override
		public int getBottomDimen() {
			return -1;
		}
    }
}
