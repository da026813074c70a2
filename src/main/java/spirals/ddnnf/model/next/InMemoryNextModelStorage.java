/*
 * Keeps each element's history of next results in memory, as a map from index to NextState, next
 * to the inherited option queues. getNext returns a recorded result; otherwise, for And,
 * DecisionGate and Or elements, getNextMin pops the next minimum and records it here.
 */
package spirals.ddnnf.model.next;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.Or;

public class InMemoryNextModelStorage<T> extends NextModelStorage<T>{

	protected Map<Element, Map<Integer,NextState<T>>> history;
	
	public InMemoryNextModelStorage(Comparator<T> comparator){
		super.initStorage(comparator);
		history = new HashMap<>();
	}
	
	public void init(Element e) {
		super.init(e);
		history.put(e, new HashMap<>());
	}
	
	@Override
	public void putInHistory(Element e, int idx, NextState<T> result) {
		// init(e) must run first; otherwise history.get(e) is null and this throws.
		history.get(e).put(idx, result);
	}
	
	public NextState<T> getResult(Element element, int idx) {
		if(!history.containsKey(element)){
			return null;
		}
		return history.get(element).get(idx);
	}
	
	public NextState<T> getNext(Element element, int idx){
		NextState<T> result = getResult(element,idx);
		if(result != null){
			return result;
		}
		if(element instanceof And || element instanceof DecisionGate || element instanceof Or){
			return getNextMin(element);	
		}
		return null;
	}
	
}
