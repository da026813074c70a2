package spirals.ddnnf.util;

import java.util.HashSet;
import java.util.Set;

public class SetFunctions {

	/**
	 * Returns a new set holding the elements of a that are not in b; neither argument is changed.
	 */
	public static <T> Set<T> differenceSets(Set<T> a, Set<T> b) {
		Set<T> result = new HashSet<T>(a);
		result.removeAll(b);
		return result;
	}
}
