/*
 * Holds the purchases that IabHelper adds straight to the package-visible list; getAllPurchases
 * hands out a new copy each time.
 */
package jp.co.norlerio.otome.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the store holds as owned and not yet consumed. */
public class Inventory {
	final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
