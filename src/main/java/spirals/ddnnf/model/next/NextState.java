/*
 * Holds one candidate result: its value and the (idx1, idx2) decision pair stored with it, with
 * getters and a readable toString.
 */
package spirals.ddnnf.model.next;

import spirals.ddnnf.util.Pair;

public class NextState<T> {
	protected T value;
	protected Pair<Integer, Integer> decision;
	
	public NextState(T value , Pair<Integer, Integer> decision){
		this.value = value;
		this.decision = decision;
	}

	public T getValue() {
		return value;
	}

	public Pair<Integer, Integer> getDecision() {
		return decision;
	}
	

	@Override
	public String toString() {
		return "NextState [value=" + value + ", decision=" + decision + "]";
	}
}
