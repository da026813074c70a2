/*
 * Builds the k best satisfying assignments of a prepared d-DNNF circuit, each as a Valuation,
 * ordered best-first by their weight in the semiring. Each visit method stores its node's array in
 * the shared result field, and getResult caches that array per Element, so a node reached along
 * several paths is solved only once. And nodes pick from the product of two child lists, and Or
 * nodes pick from a k-way merge, both through a TreeMap frontier keyed by weight. Decision gates
 * first set their variable in each child assignment and then merge the two lists.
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
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;

public class TopkTransformationVectorized<S> extends Visitor<Valuation[]> {

	private int k;
	protected int nbVariables;
	protected Semiring<S> ring;
	protected Weighting<S> w;
	/**
	 * Holds the output of the most recent visit; getResult reads it right after accept and also
	 * resets it to the cached array.
	 */
	protected Valuation[] result;
	/**
	 * Memo from each circuit node to its top-k array, which lets shared sub-circuits be reused.
	 */
	protected Map<Element, Valuation[]> results;
	protected Comparator<S> comparator;
	
	public TopkTransformationVectorized(int k, int nbVariables, Semiring<S> ring, Weighting<S> w) {
		this.k = k;
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w = w;
		this.results = new HashMap<Element, Valuation[]>();
		// Orders weights so that the one that plus keeps comes first. For a ring whose plus picks
		// the larger value, larger weights sort first and firstKey is the best. Only equal weights
		// compare as 0, so distinct weights get separate map entries.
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
	public Valuation[] getResult(Element e) {
		if(!this.results.containsKey(e)) {
			e.accept(this);
			this.results.put(e, this.result);
		}
		this.result = this.results.get(e);
		return this.result;
	}

	@Override
	public void visitAnd(And a) {
		// The pairwise frontier below handles exactly two operands, so wider And nodes are
		// rejected.
		if (a.getChildren().size() != 2)
			throw new RuntimeException("A prepared dDNNF is required!");

		Valuation[] firstVal = this.getResult(a.getChildren().get(0));
		Valuation[] secondVal = this.getResult(a.getChildren().get(1));
		
		// Groups frontier pairs of indices under their merged weight; pairs with the same weight
		// are kept in insertion order.
		SortedMap<S, ArrayList<Pair<Integer, Integer>>> options = new TreeMap<S, ArrayList<Pair<Integer, Integer>>>(this.comparator);
		this.addOptionIfPossibleForAnd(0, 0, firstVal, secondVal, options);
		// Highest row of firstVal whose column 0 has already been put in the frontier.
		int idx = 0;
		
		// For example, children with 2 and 3 solutions and k = 4 give 4 slots, so the loop never
		// asks more of the frontier than it can supply.
		this.result = new Valuation[Math.min(firstVal.length*secondVal.length, k)];
		for(int i = 0; i<this.result.length; i++) {
			Pair<Integer, Integer> idxs = this.selectBestOptionForAnd(options);
			this.result[i] = this.merge(firstVal[idxs.getElement1()], secondVal[idxs.getElement2()]);
			// Taking pair (i, j) adds its right neighbour (i, j+1). If i is the newest row, it
			// also opens row i+1 at column 0. Each pair is therefore added at most once: (0,0)
			// adds (0,1) and (1,0), and then (1,0) adds (1,1) and (2,0).
			this.addOptionIfPossibleForAnd(idxs.getElement1(), idxs.getElement2()+1, firstVal, secondVal, options);
			if(idx == idxs.getElement1()) {
				idx++;
				this.addOptionIfPossibleForAnd(idx, 0, firstVal, secondVal, options);
			}
		}
	}
	
	/**
	 * Takes the oldest pair under the best weight and drops that key once its list is empty, so
	 * firstKey stays valid for the next pick.
	 */
	private Pair<Integer, Integer> selectBestOptionForAnd(SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		S key = options.firstKey();
		Pair<Integer, Integer> idxs = options.get(key).get(0);
		options.get(key).remove(0);
		if(options.get(key).size() == 0) options.remove(key);
		return idxs;
	}
	
	/**
	 * Indices outside either array are ignored, which ends a row or stops new rows from opening.
	 */
	private void addOptionIfPossibleForAnd(int idx1, int idx2, Valuation[] firstVal, Valuation[] secondVal, SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
		if(idx1 < firstVal.length && idx2 < secondVal.length) {
			Valuation v = this.merge(firstVal[idx1], secondVal[idx2]);
			S key = this.w.getValuationWeight(v, this.ring);
			if(!options.containsKey(key)) options.put(key, new ArrayList<Pair<Integer, Integer>>());
			options.get(key).add(new Pair<Integer, Integer>(idx1, idx2));
		}
	}
	
	/**
	 * Builds a new Valuation sized for nbVariables from both operands, so the children's cached
	 * arrays are left as they are.
	 */
	private Valuation merge(Valuation v1, Valuation v2) {
		Valuation result = new Valuation(this.nbVariables);
		result.extendsValuation(v1);
		result.extendsValuation(v2);
		return result;
	}

	@Override
	public void visitOr(Or o) {		
		// Each child's top-k array, fetched before this.result is reassigned.
		Map<Element, Valuation[]> top = new HashMap<Element, Valuation[]>();
		for(Element c : o.getChildren()) {
			top.put(c, this.getResult(c));
		}
		
		SortedMap<S, ArrayList<Pair<Element, Integer>>> options = new TreeMap<S, ArrayList<Pair<Element, Integer>>>(this.comparator);
		this.initOptionsForOr(top, options);
		
		// The total is taken over every child, so with k larger than that total, every child
		// solution is output.
		this.result = new Valuation[Math.min(this.computeNumberOfSolution(top), k)];
		for(int i = 0; i < this.result.length; i++) {
			Pair<Element, Integer> idxs = this.selectBestOptionsForOr(options);
			this.result[i] = new Valuation(this.nbVariables);
			this.result[i].extendsValuation(top.get(idxs.getElement1())[idxs.getElement2()]);
			// Replaces the entry just taken with the next one from the same child, which keeps at
			// most one entry per child in the frontier.
			this.addOptionIfPossibleForOr(top, options, idxs);
		}	
	}

	private int computeNumberOfSolution(Map<Element, Valuation[]> top) {
		int total = 0;
		for(Element c : top.keySet()) {
			total += top.get(c).length;
		}
		return total;
	}
	
	private void initOptionsForOr(Map<Element, Valuation[]> top, SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
		for(Element c : top.keySet()) {
			// children without any solution (e.g. False) offer no option
			if(top.get(c).length == 0) continue;
			S weight = this.w.getValuationWeight(top.get(c)[0], this.ring);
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
	
	private void addOptionIfPossibleForOr(Map<Element, Valuation[]> top, SortedMap<S, ArrayList<Pair<Element, Integer>>> options, Pair<Element, Integer> idxs) {
		// Stops once that child's array is used up.
		if(idxs.element2 + 1 < top.get(idxs.element1).length) {
			S weight = this.w.getValuationWeight(top.get(idxs.element1)[idxs.element2 + 1], this.ring);
			if(!options.containsKey(weight)) options.put(weight, new ArrayList<Pair<Element, Integer>>());
			options.get(weight).add(new Pair<Element, Integer>(idxs.element1, idxs.element2 + 1));
		}
	}
	
	@Override
	public void visitDG(DecisionGate dg) {
		// Copies each child solution with the gate variable set to the branch value, false on one
		// side and true on the other.
		Valuation[] falseVal = this.completeValuationsWithVariable(this.getResult(dg.getFalseFormule()), dg.getVariable(), false);
		Valuation[] trueVal = this.completeValuationsWithVariable(this.getResult(dg.getTrueFormule()), dg.getVariable(), true);
		
		this.result = new Valuation[Math.min(falseVal.length+trueVal.length, k)];
		int falseValIdx = 0;
		int trueValIdx = 0;
		for(int i = 0; i < this.result.length; i++) {
			if(falseValIdx >= falseVal.length) {
				this.result[i] = trueVal[trueValIdx++];
			} else if(trueValIdx >= trueVal.length) {
				this.result[i] = falseVal[falseValIdx++];
			} else {
				S v1 = this.w.getValuationWeight(falseVal[falseValIdx], this.ring);
				S v2 = this.w.getValuationWeight(trueVal[trueValIdx], this.ring);
				// When plus keeps the false-side weight, including a tie, the false side is taken
				// first. Once either side runs out, the rest comes from the other side.
				if(this.ring.plus(v1, v2).equals(v1)) this.result[i] = falseVal[falseValIdx++];
				else this.result[i] = trueVal[trueValIdx++];
			}	
		}		
	}
	
	/**
	 * Returns new Valuation objects, so the cached child arrays are not changed.
	 */
	private Valuation[] completeValuationsWithVariable(Valuation[] vals, Variable v, boolean value) {
		Valuation[] result = new Valuation[vals.length];
		for(int i = 0; i < result.length; i++) {
			result[i] = new Valuation(this.nbVariables); 
			result[i].extendsValuation(vals[i]);
			result[i].addVariable(v, value);
		}
		return result;
	}

	@Override
	public void visitNot(Not n) {
		// A negated literal has one solution: its variable set to false.
		Valuation val = new Valuation(this.nbVariables);
		val.addVariable(n.getVariable(), false);
		this.result = new Valuation[1];
		this.result[0] = val;
	}

	@Override
	public void visitVariable(Variable v) {
		Valuation val = new Valuation(this.nbVariables);
		val.addVariable(v, true);
		this.result = new Valuation[1];
		this.result[0] = val;
	}

	@Override
	public void visitTrue(True t) {
		// True has exactly one solution, an empty Valuation with no variable set.
		this.result = new Valuation[1];
		this.result[0] = new Valuation(this.nbVariables);
	}

	@Override
	public void visitFalse(False f) {
		// False has no solution, so an Or or a decision gate above it skips this branch, and an
		// And above it gets an empty array.
		this.result = new Valuation[0];
	}

}
