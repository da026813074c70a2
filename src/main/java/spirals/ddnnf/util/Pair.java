/*
 * Holds two public, mutable fields. equals and hashCode both go through Objects, so null fields
 * are accepted and equal pairs hash alike.
 */
package spirals.ddnnf.util;

import java.util.Objects;

/**
 * Two values compared by value, so pairs can be kept in hashed sets.
 */
public class Pair<A, B> {

	public A element1;
	public B element2;

	public Pair(A element1, B element2) {
		this.element1 = element1;
		this.element2 = element2;
	}

	public A getElement1() {
		return element1;
	}

	public B getElement2() {
		return element2;
	}

	@Override
	public int hashCode() {
		// Changing a field while the pair sits in a hashed set leaves it filed under its old hash.
		return Objects.hash(element1, element2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(element1, other.element1) && Objects.equals(element2, other.element2);
	}

	@Override
	public String toString() {
		return "(" + element1 + ", " + element2 + ")";
	}
}
