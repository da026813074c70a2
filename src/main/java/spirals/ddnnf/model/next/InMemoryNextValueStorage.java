/*
 * Ranks each element's candidate decisions by value and hands them out in ascending order, one
 * whole group of tied values at a time. Each element must go through init before add or
 * getNextOptValue. Its options sit in a TreeMap ordered by the comparator, and each group handed
 * out is logged in history under a running index so that getNext can replay it. addToHistory adds
 * more states to a group that is already logged.
 */
package spirals.ddnnf.model.next;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.util.Pair;

public class InMemoryNextValueStorage<T>{

	/**
	 * For each element, maps a value to the set of (idx1, idx2) decision pairs that reach it,
	 * ordered by the comparator.
	 */
	protected Map<Element, TreeMap<T, Set<Pair<Integer, Integer>>>> options = new HashMap<>();
	protected Map<Element, Map<Integer,Set<NextState<T>>>> history = new HashMap<>();
	protected Map<Element, Integer> indexes = new HashMap<>();
	protected Map<Element, Integer> firstChildPointer = new HashMap<>();
	protected Comparator<T> comparator;
	
	public InMemoryNextValueStorage(Comparator<T> comparator){
		this.comparator = comparator;
	}
	
	public boolean isInitialized(Element e){
		return history.containsKey(e);
	}
	
	public void init(Element e) {
		options.put(e, new TreeMap<>(comparator));
		history.put(e, new HashMap<>());
		indexes.put(e, 0);
		if(e instanceof And){
			firstChildPointer.put(e, 0);
		}
	}
	
	public int getFirstChildPointer(And element){
		return firstChildPointer.get(element);
	}
	
	public void incrementFirstChildPointer(And element){
		firstChildPointer.put(element, firstChildPointer.get(element) + 1);
	}
	
	public int getIndexes(Element element) {
		if(!indexes.containsKey(element)){
			return 0;
		}
		return indexes.get(element);
	}

	public Set<NextState<T>> getNextOptValue(Element element){
		TreeMap<T, Set<Pair<Integer, Integer>>> opts = options.get(element);
		if(opts.size() == 0){
			// When the queue is empty, null is logged at the current index and the index does not
			// advance, so a later getNext for that index checks the queue again.
			history.get(element).put(indexes.get(element), null);
			return null;
		}
		T min = opts.firstKey();
		Set<Pair<Integer, Integer>> decisions = opts.get(min);
		// The whole group for the smallest value is removed; for example, options
		// {2:{(0,1),(1,0)}, 5:{...}} yield two states with value 2 and leave only 5.
		opts.remove(min);
		Set<NextState<T>> result = new HashSet<>();
		for(Pair<Integer, Integer> decision : decisions){
			result.add(new NextState<T>(min, decision));
		}
		history.get(element).put(indexes.get(element), result);
		indexes.put(element, indexes.get(element)+1);
		return result;
	}
	
	public void add(Element element,T value , int idx1, int idx2){
		TreeMap<T, Set<Pair<Integer, Integer>>> opts = options.get(element);
		if(!opts.containsKey(value)){
			opts.put(value, new HashSet<>());
		}
		opts.get(value).add(new Pair<>(idx1,  idx2));
	}
	
	public Set<NextState<T>> getResult(Element element, int idx) {
		if(!history.containsKey(element)){
			return null;
		}
		return history.get(element).get(idx);
	}
	
	public void addToHistory(Element e, int idx, T value, int idx1, int idx2){
		NextState<T> next = new NextState<>(value , new Pair<>(idx1,  idx2));
		// The set at idx must already exist; a missing index or a group logged as null makes this
		// throw.
		history.get(e).get(idx).add(next);
	}
	
	public Set<NextState<T>> getNext(Element element, int idx){
		Set<NextState<T>> result = getResult(element,idx);
		if(result != null){
			return result;
		}
		if(element instanceof And || element instanceof DecisionGate || element instanceof Or){
			return getNextOptValue(element);	
		}
		return null;
	}
	
}
