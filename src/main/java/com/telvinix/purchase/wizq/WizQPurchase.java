package com.telvinix.purchase.wizq;

/**
 * WizQ billing, of which this build holds none: TelvinixTools passes it onStop() and onRestart(),
 * and both have nothing to do.
 */
public class WizQPurchase {
	public static final WizQPurchase instance = new WizQPurchase();

	private WizQPurchase() {
	}

	public void onStop() {
	}

	public void onRestart() {
	}
}
