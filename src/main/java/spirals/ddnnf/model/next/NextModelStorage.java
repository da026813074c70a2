/*
 * Base for storing each element's candidate next results ordered by value and handing them out one
 * at a time, starting from the smallest. Callers run initStorage first, then init each element
 * before addOption or getNextMin. Each state handed out goes to the subclass's putInHistory under
 * the element's running index, and then that index advances. And elements also get a
 * firstChildPointer counter that starts at 0.
 */
package spirals.ddnnf.model.next;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.util.Pair;

public abstract class NextModelStorage <T> {

	protected Map<Element, TreeMap<T, Set<Pair<Integer, Integer>>>> options;
	protected Map<Element,Integer> indexes;
	protected Map<Element, Integer> firstChildPointer;
	protected Comparator<T> comparator;
	
	public void initStorage(Comparator<T> comparator){
		options = new HashMap<>();
		indexes = new HashMap<>();
		firstChildPointer = new HashMap<>();
		this.comparator = comparator;
	}
	
	public void init(Element e){
		options.put(e, new TreeMap<>(comparator));
		indexes.put(e,  0);
		if(e instanceof And){
			firstChildPointer.put(e, 0);
		}
	}
	
	public boolean isInitialized(Element element){
		return options.containsKey(element);
	}
	
	public int getFirstChildPointer(And element){
		return firstChildPointer.get(element);
	}
	
	public void incrementFirstChildPointer(And element){
		firstChildPointer.put(element, firstChildPointer.get(element) + 1);
	}
	
	public abstract void putInHistory(Element e, int idx, NextState<T> result);
	
	
	public NextState<T> getNextMin(Element element){
		TreeMap<T, Set<Pair<Integer, Integer>>> opts = options.get(element);
		// When no options are left, null is recorded at the current index and the index does not
		// move.
		if(opts.size() == 0){
			putInHistory(element, indexes.get(element), null);
			return null;
		}
		T min = opts.firstKey();
		// Each call takes one pair; among pairs tied at the minimum value, the choice follows
		// HashSet iteration order, and the value is removed once its set is empty.
		Pair<Integer, Integer> decision = opts.get(min).iterator().next();
		opts.get(min).remove(decision);
		if(opts.get(min).isEmpty()){
			opts.remove(min);
		}
		NextState<T> result = new NextState<>(min, decision);
		putInHistory(element, indexes.get(element), result);
		indexes.put(element,  indexes.get(element)+1);
		return result;
	}
	
	public void addOption(Element element,T value , int idx1, int idx2){
		TreeMap<T, Set<Pair<Integer, Integer>>> opts = options.get(element);
		if(!opts.containsKey(value)){
			opts.put(value, new HashSet<>());
		}
		opts.get(value).add(new Pair<>(idx1,  idx2));
	}
	
	public abstract NextState<T> getResult(Element element, int idx);
	public abstract NextState<T> getNext(Element element, int idx);
	
	public int size(){
		return -1;
	}
	
}
