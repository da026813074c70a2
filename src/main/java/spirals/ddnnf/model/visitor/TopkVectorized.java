/*
 * Computes, for each node of a prepared d-DNNF circuit, a list of at most k semiring weights of
 * its models, ordered best first, where one weight beats another when the ring's plus of the two
 * returns it. getResult memoizes each node's list in results and relies on double dispatch: accept
 * calls one visit method, which fills the shared result field. Leaves yield one weight, And
 * combines its two child lists through a best-first frontier over index pairs, Or merges its
 * children's lists, and a decision gate weights each branch by its literal before merging the two.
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

public class TopkVectorized<S> extends Visitor<ArrayList<S>>{


	/**
	 * Upper bound on the length of every list built by an And, Or or decision gate node.
	 */
	private int k;
	protected int nbVariables;
	protected Semiring<S> ring;
	protected Weighting<S> w;

	/**
	 * List produced by the most recent visit or getResult call; every visit overwrites it, so it
	 * must be read right after the call that set it.
	 */
	protected ArrayList<S> result;
	protected  Map<Element, ArrayList<S>> results;

	protected Comparator<S> comparator;


	public TopkVectorized(int k, int nbVariables,int nbNodes, Semiring<S> ring, Weighting<S> w) {
		super();
		this.k = k;
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w = w;
		results = new HashMap<Element, ArrayList<S>>(nbNodes);
		// Orders weights best first: equal weights compare 0, otherwise arg0 ranks first when
		// plus(arg0, arg1) equals arg0. With a max ring, 5 and 3 give plus 5, so 5 sorts before 3,
		// and firstKey of the TreeMaps below is the best pending weight.
		comparator = new Comparator<S>() {
			@Override
			public int compare(S arg0, S arg1) {
				if ( arg0.equals(arg1)) {
					return 0;
				} else {
					if ( ring.plus(arg0, arg1).equals(arg0)) {
						return -1;
					} else {
						return 1;
					}
				}
			}
		};
	}

	@Override
	public ArrayList<S> getResult(Element e){
		// On a miss, accept runs the matching visit method, which sets result; on a hit, result is
		// reset to the cached list so callers reading the field see this node's list. Shared
		// subcircuits are computed once.
		if ( ! results.containsKey(e)) {
			e.accept(this);
			results.put(e, result);
		}
		result = results.get(e);
		return results.get(e);
	}




	@Override
	public void visitAnd(And a) {
		// The frontier below pairs exactly two lists, so And nodes must be binary.
		if ( a.getChildren().size() != 2 ) {
			throw new RuntimeException("A prepared dDNNF is required!");
		}

		ArrayList<S> firstVal = getResult(a.getChildren().get(0));
		ArrayList<S> secondVal = getResult(a.getChildren().get(1));

		// the key is the weight of the pair
		// the value is a list of pair. Each pair denotes the position of the objects used
		// in the firstVal and secondVal ArrayList.
		SortedMap<S, ArrayList<Pair<Integer,Integer>>> options = new TreeMap<S, ArrayList<Pair<Integer,Integer>>>(comparator);
		addOptionIfPossibleForAnd(0,0,firstVal,secondVal,options);
		int idx = 0;
		// Created only after both children are fetched, since each getResult call overwrites
		// result.
		result = new ArrayList<S>();
		// Each cell (i, j) of the firstVal by secondVal grid enters the frontier once: from (i,
		// j-1) when j > 0, or when row i is opened at column 0. Trace: taking (0,0) adds (0,1) and
		// opens row 1 with (1,0); taking (1,0) then adds (1,1) and opens row 2.
		while ( options.size() >0 && result.size() <k) {

			// process the best option possible
			Pair<Integer,Integer> idxs = selectBestOptionForAnd(options);
			result.add(result.size(),ring.star(firstVal.get(idxs.getElement1()),secondVal.get(idxs.getElement2())));
			addOptionIfPossibleForAnd(idxs.getElement1(),idxs.getElement2()+1,firstVal,secondVal,options);

			// once the furthest row of firstVal is used, open the next one
			if ( idx == idxs.getElement1()) {
				idx++;
				addOptionIfPossibleForAnd(idx,0,firstVal,secondVal,options);
			}
		}
	}


	/**
	 * Pops one pair stored under the best key; ties share a key and leave in insertion order, and
	 * an emptied key is removed so firstKey keeps pointing at a pending pair.
	 */
	private Pair<Integer, Integer> selectBestOptionForAnd(SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		S key = options.firstKey();
		Pair<Integer,Integer> idxs = options.get(key).get(0);
		options.get(key).remove(0);
		if ( options.get(key).size() == 0) {
			options.remove(key);
		}
		return idxs;
	}

	private void addOptionIfPossibleForAnd(int idx1, int idx2,
			ArrayList<S> firstVal, ArrayList<S> secondVal,
			SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		// Cells past the end of either list are skipped, which ends a row or a column.
		if ( (idx1 < firstVal.size()) &&  (idx2 < secondVal.size()) ) {
			S key = ring.star(firstVal.get(idx1),secondVal.get(idx2));
			if ( ! options.containsKey(key)) {
				options.put(key, new ArrayList<Pair<Integer,Integer>>());
			}
			options.get(key).add(new Pair<Integer, Integer>(idx1,idx2));
		}
	}


	@Override
	public void visitOr(Or o) {

		// looking for all element of all possible set.
		Map<Element,ArrayList<S>> top = new HashMap<Element, ArrayList<S>>();
		// All child lists are fetched before result is replaced, because each fetch overwrites it.
		for ( Element c : o.getChildren()) {
			top.put(c, getResult(c));
		}

		// the key is the element weight , and the value the id of element, the position in the array.
		SortedMap<S, ArrayList<Pair<Element, Integer>>> options = new TreeMap<S, ArrayList<Pair<Element, Integer>>>(comparator);
		// Runs a k-way merge: each child contributes its head, and taking an entry pushes the next
		// entry of the same child. Every child's list must be non-empty, since get(0) is read
		// unconditionally.
		initOptionsForOr(top, options);

		result = new ArrayList<S>();
		while ( options.size() >0 && result.size() <k) {

			// process the best option possible
			Pair<Element,Integer> idxs = selectBestOptionsForOr(options);
			result.add(result.size(),top.get(idxs.element1).get(idxs.element2));
			addOptionIfPossibleForOr(top,options,idxs);
		}
	}

	private void initOptionsForOr(
			Map<Element, ArrayList<S>> top,
			SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
		for ( Element c : top.keySet()) {
			S weight = top.get(c).get(0);
			if ( ! options.containsKey(weight)) {
				options.put(weight, new ArrayList<Pair<Element,Integer>>());
			}
			options.get(weight).add(new Pair<Element, Integer>(c, 0));
		}
	}

	private Pair<Element, Integer> selectBestOptionsForOr(
			SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
		S key = options.firstKey();
		Pair<Element,Integer> idxs = options.get(key).get(0);
		options.get(key).remove(0);
		if ( options.get(key).size() == 0) {
			options.remove(key);
		}
		return idxs;
	}

	private void addOptionIfPossibleForOr(
			Map<Element, ArrayList<S>> top,
			SortedMap<S, ArrayList<Pair<Element, Integer>>> options,
			Pair<Element, Integer> idxs) {
		// Advances within the child whose entry was just taken; an exhausted child adds nothing.
		if ( idxs.element2+1 < top.get(idxs.element1).size() ) {
			S weight = top.get(idxs.element1).get(idxs.element2+1);
			if ( ! options.containsKey(weight)) {
				options.put(weight, new ArrayList<Pair<Element,Integer>>());
			}
			options.get(weight).add(new Pair<Element, Integer>(idxs.element1, idxs.element2+1));
		}
	}

	@Override
	public void visitDG(DecisionGate dg) {
		// Each branch list is multiplied by the weight of the decided literal: the false weight
		// for the false branch, the true weight for the true branch.
		ArrayList<S> falseVal = completeValuationsWithVariable(
				getResult(dg.getFalseFormule()),dg.getVariable(), false);
		ArrayList<S> trueVal = completeValuationsWithVariable(
				getResult(dg.getTrueFormule()),dg.getVariable(), true);
		result = new ArrayList<S>();
		int falseValIdx = 0;
		int trueValIdx = 0;
		// Two-way merge of the sorted branch lists; when plus(v1, v2) returns v1, equal weights
		// included, the false branch entry goes first.
		while ( (falseValIdx < falseVal.size() || trueValIdx < trueVal.size()) && 
				result.size() < k ) {
			if ( falseValIdx >= falseVal.size()) {
				result.add(result.size(),trueVal.get(trueValIdx++));
				continue;
			} 
			if (  trueValIdx >= trueVal.size()) {
				result.add(result.size(),falseVal.get(falseValIdx++));
				continue;
			}
			S v1 = falseVal.get(falseValIdx);
			S v2 = trueVal.get(trueValIdx);
			if ( ring.plus(v1,v2).equals(v1)) {
				result.add(result.size(),falseVal.get(falseValIdx++));
			} else {
				result.add(result.size(),trueVal.get(trueValIdx++));
			}
		}
	}

	private ArrayList<S> completeValuationsWithVariable(ArrayList<S> vals,
			Variable v, boolean value) {
		ArrayList<S> tmp = new ArrayList<S>();
		for ( int i = 0; i < vals.size(); i++) {
			S val = ring.star(vals.get(i), w.getWeight(v, value));
			tmp.add(i,val);
		}
		return tmp;
	}

	@Override
	public void visitNot(Not n) {
		result = new ArrayList<S>();
		// A negative literal has one model, weighted by its variable's false weight.
		result.add(w.getWeight(n.getVariable(),false));
	}

	@Override
	public void visitVariable(Variable v) {
		result = new ArrayList<S>();
		result.add(w.getWeight(v,true));
	}

	@Override
	public void visitTrue(True t) {
		result = new ArrayList<S>();
		// True contributes the star identity, which leaves a product unchanged.
		result.add(ring.getNeutralStar());
	}
	@Override
	public void visitFalse(False f) {
		// An unsatisfiable subcircuit has no weight to rank, so False is rejected instead of
		// yielding an empty list.
		throw new RuntimeException("This subcircuit has 0 solutions. impossible to compute top k.");

	}
}
