package app.billing;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class WeakSets {

	private WeakSets() {
	}

	/**
	 * A set that holds its elements weakly, so an element nobody else holds drops out. The class
	 * only fixes the element type.
	 */
	public static <T> Set<T> newWeakSet(Class<T> type) {
		return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
	}
}
