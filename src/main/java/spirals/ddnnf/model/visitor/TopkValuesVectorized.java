/*
 * Works out the k best distinct weight values of a prepared d-DNNF circuit under a semiring,
 * best-first, without keeping the assignments behind them. The walk matches the valuation version:
 * a memoized visit per node, a TreeMap frontier for the two-way product at And nodes, a k-way
 * merge at Or nodes, and a two-list merge at decision gates. At an And node, star combines the
 * weights of its two children, and at a decision gate, star applies the weight of the literal.
 * Each level drops a value equal to the one it just emitted, so the number of entries is not known
 * in advance and loops run until k values or the frontier is exhausted.
 */
package spirals.ddnnf.model.visitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;

public class TopkValuesVectorized<S> extends Visitor<ArrayList<S>> {

	private int k;
	protected int nbVariables;
	protected Semiring<S> ring;
	protected Weighting<S> w;
	protected ArrayList<S> result;
	/**
	 * Memo from each node to its value list; nbNodes only sets its starting capacity.
	 */
	protected Map<Element, ArrayList<S>> results;
	protected Comparator<S> comparator;
	
	public TopkValuesVectorized(int k, int nbVariables, int nbNodes, Semiring<S> ring, Weighting<S> w) {
		this.k = k;
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w = w;
		this.results = new HashMap<Element, ArrayList<S>>(nbNodes);
		// Puts the weight that plus keeps first, so firstKey is the best pending value. Only equal
		// values compare as 0.
		this.comparator = new Comparator<S>() {
			@Override
			public int compare(S arg0, S arg1) {
				if(arg0.equals(arg1)) return 0;
				else if(ring.plus(arg0, arg1).equals(arg0)) return -1;
				else return 1;
			}
		};
	}

	@Override
	public ArrayList<S> getResult(Element e) {
		if(!this.results.containsKey(e)) {
			e.accept(this);
			this.results.put(e, this.result);
		}
		this.result = this.results.get(e);
		return this.result;
	}

	@Override
	public void visitAnd(And a) {
		if (a.getChildren().size() != 2)
			throw new RuntimeException("A prepared dDNNF is required!");

		ArrayList<S> firstVal = this.getResult(a.getChildren().get(0));
		ArrayList<S> secondVal = this.getResult(a.getChildren().get(1));
		
		SortedMap<S, ArrayList<Pair<Integer, Integer>>> options = new TreeMap<S, ArrayList<Pair<Integer, Integer>>>(this.comparator);
		// The frontier starts at pair (0, 0) and grows in the same way as in the valuation
		// version: right neighbours, plus a new row when the newest row is used.
		this.addOptionIfPossibleForAnd(0, 0, firstVal, secondVal, options);
		int idx = 0;
		
		this.result = new ArrayList<S>();
		S lastValue = null;
		// Because of deduplication, the output size can't be precomputed, so both limits are
		// checked on each pass.
		while(options.size() > 0 && this.result.size() < k) {
			Pair<Integer, Integer> idxs = this.selectBestOptionForAnd(options);
			S res = this.ring.star(firstVal.get(idxs.getElement1()), secondVal.get(idxs.getElement2()));
			// Drops a value only if it equals the one emitted just before it. For example,
			// products 5, 5, 3 give 5, 3. This relies on equal values coming out next to each
			// other.
			if(lastValue == null || !lastValue.equals(res)){
				this.result.add(this.result.size(), res);
				lastValue = res;
			}
			this.addOptionIfPossibleForAnd(idxs.getElement1(), idxs.getElement2()+1, firstVal, secondVal, options);
			if(idx == idxs.getElement1()) {
				idx++;
				this.addOptionIfPossibleForAnd(idx, 0, firstVal, secondVal, options);
			}
		}
	}
	
	private Pair<Integer, Integer> selectBestOptionForAnd(SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		S key = options.firstKey();
		Pair<Integer, Integer> idxs = options.get(key).get(0);
		options.get(key).remove(0);
		if(options.get(key).size() == 0) options.remove(key);
		return idxs;
	}
	
	private void addOptionIfPossibleForAnd(int idx1, int idx2, ArrayList<S> firstVal, ArrayList<S> secondVal, SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		if(idx1 < firstVal.size() && idx2 < secondVal.size()) {
			// The frontier key is the star product itself, which is also the value emitted later.
			S key = this.ring.star(firstVal.get(idx1), secondVal.get(idx2));
			if(!options.containsKey(key)) options.put(key, new ArrayList<Pair<Integer, Integer>>());
			options.get(key).add(new Pair<Integer, Integer>(idx1, idx2));
		}
	}

	@Override
	public void visitOr(Or o) {		
		Map<Element, ArrayList<S>> top = new HashMap<Element, ArrayList<S>>();
		for(Element c : o.getChildren()) {
			top.put(c, this.getResult(c));
		}
		
		SortedMap<S, ArrayList<Pair<Element, Integer>>> options = new TreeMap<S, ArrayList<Pair<Element, Integer>>>(this.comparator);
		this.initOptionsForOr(top, options);
		
		this.result = new ArrayList<S>();
		S lastValue = null;
		// An empty frontier ends the loop; this happens when every child is empty or used up.
		while(options.size() > 0 && result.size() < k) {
			Pair<Element, Integer> idxs = this.selectBestOptionsForOr(options);
			S res = top.get(idxs.element1).get(idxs.element2);
			if(lastValue == null || !lastValue.equals(res)){
				this.result.add(this.result.size(), res);
				lastValue = res;
			}
			this.addOptionIfPossibleForOr(top, options, idxs);
		}	
	}
	
	private void initOptionsForOr(Map<Element, ArrayList<S>> top, SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
		for(Element c : top.keySet()) {
			// children without any value (e.g. False) offer no option
			if(top.get(c).isEmpty()) continue;
			// Each child list is sorted best-first, so its head is its best value.
			S weight = top.get(c).get(0);
			if(!options.containsKey(weight)) options.put(weight, new ArrayList<Pair<Element, Integer>>());
			options.get(weight).add(new Pair<Element, Integer>(c, 0));
		}
	}
	
	private Pair<Element, Integer> selectBestOptionsForOr(SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
		S key = options.firstKey();
		Pair<Element, Integer> idxs = options.get(key).get(0);
		options.get(key).remove(0);
		if(options.get(key).size() == 0) options.remove(key);
		return idxs;
	}
	
	private void addOptionIfPossibleForOr(Map<Element, ArrayList<S>> top, SortedMap<S, ArrayList<Pair<Element, Integer>>> options, Pair<Element, Integer> idxs) {
		// Advances only within that child's list.
		if(idxs.element2 + 1 < top.get(idxs.element1).size()) {
			S weight = top.get(idxs.element1).get(idxs.element2 + 1);
			if(!options.containsKey(weight)) options.put(weight, new ArrayList<Pair<Element, Integer>>());
			options.get(weight).add(new Pair<Element, Integer>(idxs.element1, idxs.element2 + 1));
		}
	}
	
	@Override	
	public void visitDG(DecisionGate dg) {
		// Each value is multiplied by the weight of the gate literal, so both lists hold full
		// branch weights before the merge.
		ArrayList<S> falseVal = this.completeValuationsWithVariable(this.getResult(dg.getFalseFormule()), dg.getVariable(), false);
		ArrayList<S> trueVal = this.completeValuationsWithVariable(this.getResult(dg.getTrueFormule()), dg.getVariable(), true);
		
		this.result = new ArrayList<S>();
		S lastValue = null;
		int falseValIdx = 0;
		int trueValIdx = 0;
		while((falseValIdx < falseVal.size() || trueValIdx < trueVal.size()) && this.result.size() < k) {
			if(falseValIdx >= falseVal.size()) {
				lastValue = this.addResultIfNew(lastValue, trueVal.get(trueValIdx++));
			} else if(trueValIdx >= trueVal.size()) {
				lastValue = this.addResultIfNew(lastValue, falseVal.get(falseValIdx++));
			} else {
				S v1 = falseVal.get(falseValIdx);
				S v2 = trueVal.get(trueValIdx);
				// When plus keeps v1, including a tie, the false side goes first.
				if(this.ring.plus(v1, v2).equals(v1)) {
					lastValue = this.addResultIfNew(lastValue, falseVal.get(falseValIdx++));
				} else {
					lastValue = this.addResultIfNew(lastValue, trueVal.get(trueValIdx++));
				}
			}
		}		
	}
	
	/**
	 * Always returns newValue, even when it is skipped, so the caller's lastValue tracks the
	 * latest value taken. Nothing is added when newValue equals lastValue.
	 */
	public S addResultIfNew(S lastValue, S newValue) {
		if(lastValue == null || !lastValue.equals(newValue)){
			this.result.add(this.result.size(), newValue);	
		} 
		return newValue;
	}
	
	private ArrayList<S> completeValuationsWithVariable(ArrayList<S> vals, Variable v, boolean value) {
		ArrayList<S> tmp = new ArrayList<S>();
		for(int i = 0; i < vals.size(); i++) {
			// Produces a new list, so the cached child list stays unchanged.
			S val = this.ring.star(vals.get(i), this.w.getWeight(v, value));
			tmp.add(i, val);
		}
		return tmp;
	}

	@Override
	public void visitNot(Not n) {
		this.result = new ArrayList<S>();
		this.result.add(this.w.getWeight(n.getVariable(), false));
	}

	@Override
	public void visitVariable(Variable v) {
		this.result = new ArrayList<S>();
		this.result.add(this.w.getWeight(v, true));
	}

	@Override
	public void visitTrue(True t) {
		this.result = new ArrayList<S>();
		// True contributes the neutral element of star, so an And above it keeps its other child's
		// values.
		this.result.add(this.ring.getNeutralStar());
	}

	@Override
	public void visitFalse(False f) {
		// False yields an empty list. An Or or a decision gate above it just skips this branch,
		// and an And above it yields no value.
		this.result = new ArrayList<S>();
	}

}
