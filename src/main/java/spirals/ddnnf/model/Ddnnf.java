/*
 * Wraps a circuit root with a variable count and a valuation of conditioned variables, and answers
 * each query by running a visitor over the root. The has-model, active-variable and count visitors
 * are built once in init and handed to many of the per-query visitors; the count visitor is itself
 * built on the active-variable one. Free variables are numbered 1 to nbVariables and are neither
 * in the circuit nor in the valuation, and they are handled outside the visitors: they multiply
 * counts, take the high part of model indices, or get their preferred weight. Enumeration keeps a
 * visitor and an index in fields, so initForNext or initForNextValue must run before getNext or
 * getNextValue.
 */
package spirals.ddnnf.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import spirals.ddnnf.model.datastructure.Tree;
import spirals.ddnnf.model.next.BTreeNextModelStorageBigInteger;
import spirals.ddnnf.model.next.InMemoryNextModelStorage;
import spirals.ddnnf.model.next.NextModelStorage;
import spirals.ddnnf.model.semiring.BigIntegerMaxTropicalSemiring;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.model.visitor.ActiveVariablesVisitor;
import spirals.ddnnf.model.visitor.CompileConditionVisitor;
import spirals.ddnnf.model.visitor.CountModelVisitor;
import spirals.ddnnf.model.visitor.ForcedLiteralsVisitor;
import spirals.ddnnf.model.visitor.GetIthModelVisitor;
import spirals.ddnnf.model.visitor.HasModelVisitor;
import spirals.ddnnf.model.visitor.Histogram;
import spirals.ddnnf.model.visitor.NextModelVisitor;
import spirals.ddnnf.model.visitor.NextValueVisitor;
import spirals.ddnnf.model.visitor.NumberOfAndGateVisitor;
import spirals.ddnnf.model.visitor.NumberOfDGGateVisitor;
import spirals.ddnnf.model.visitor.SampleKUSVisitor;
import spirals.ddnnf.model.visitor.SemiringCompilationVisitor;
import spirals.ddnnf.model.visitor.SemiringModelVisitor;
import spirals.ddnnf.model.visitor.SemiringValueVisitor;
import spirals.ddnnf.model.visitor.SmoothAndBinarizeVisitor;
import spirals.ddnnf.model.visitor.TopkModelsVectorized;
import spirals.ddnnf.model.visitor.TopkValuesVectorized;
import spirals.ddnnf.model.visitor.TopkVectorized;

public class Ddnnf {
	private Element root;
	private int nbVariables;
	/**
	 * Holds the conditioned variables; they are left out of the free set and merged into returned
	 * models.
	 */
	private Valuation val;

	private HasModelVisitor hasModel;
	private ActiveVariablesVisitor activeVariables;
	/**
	 * Takes the active-variable visitor as input, so both are tied to the same root.
	 */
	private CountModelVisitor countModel;

	public Ddnnf(Element root, int nbVariables) {
		init(root, nbVariables);
		this.val = new Valuation(nbVariables);
	}

	/**
	 * Copies the bits of val into a fresh valuation, so later extensions of this object's
	 * valuation leave the caller's object unchanged.
	 */
	public Ddnnf(Element root, int nbVariables, Valuation val) {
		init(root, nbVariables);
		this.val = new Valuation(nbVariables);
		this.val.extendsValuation(val);
	}

	protected void init(Element root, int nbVariables) {
		this.root = root;
		this.nbVariables = nbVariables;

		hasModel = new HasModelVisitor();
		activeVariables = new ActiveVariablesVisitor(nbVariables);
		countModel = new CountModelVisitor(activeVariables, nbVariables);
	}

	public void annotate() {
		hasModel();
		this.getFreeVariables();
		BigInteger count = countModel.getResult(root);
		Set<Variable> freeVariables = this.getFreeVariables();
		count = count.multiply(BigInteger.TWO.pow(freeVariables.size()));
	}

	public Ddnnf condition(Valuation val) {
		CompileConditionVisitor visitor = new CompileConditionVisitor(hasModel, val);
		// The result keeps this circuit's valuation and val, so no conditioned variable, from an
		// earlier condition call or from this one, is counted as free there.
		Ddnnf res = new Ddnnf(visitor.getResult(root), nbVariables, this.val);
		res.val.extendsValuation(val);
		return res;
	}

	public boolean hasModel() {
		return hasModel.getResult(root);
	}

	/**
	 * Each free variable doubles the circuit's own count: 3 circuit models with 2 free variables
	 * give 3 * 2^2 = 12.
	 */
	public BigInteger countModel() {
		BigInteger count = countModel.getResult(root);
		Set<Variable> freeVariables = this.getFreeVariables();
		count = count.multiply(BigInteger.TWO.pow(freeVariables.size()));
		return count;
	}

	/**
	 * A variable is free when the circuit never mentions it and the valuation does not fix it; a
	 * null valuation fixes nothing.
	 */
	protected Set<Variable> getFreeVariables() {
		Set<Variable> activeVariable = activeVariables.getResult(root).getValues();
		Set<Variable> freeVariables = new HashSet<Variable>();
		for (int i = 1; i <= nbVariables; i++) {
			if ((!activeVariable.contains(new Variable(i))) && ((val == null) || (!val.containsKey(new Variable(i))))) {
				freeVariables.add(new Variable(i));
			}
		}
		return freeVariables;
	}

	/**
	 * The index splits into a circuit part and a free-variable part: with count 12 and 2 free
	 * variables the slice is 3, so index 7 picks circuit model 7 mod 3 = 1 and free bits 7 / 3 =
	 * 2.
	 */
	public Valuation getIthModel(BigInteger index) {

		Valuation result = new Valuation(nbVariables);
		BigInteger modelCount = this.countModel();
		// Valid indices run from 0 to count - 1; an index equal to or above the count throws.
		if (modelCount.compareTo(index) <= 0) {
			throw new RuntimeException("This subcircuit has " + modelCount + " solutions. The " + index + "th solution is not defined");
		}
		Set<Variable> freeVariables = this.getFreeVariables();
		BigInteger modelSliceCount = modelCount.divide(BigInteger.TWO.pow(freeVariables.size()));
		
		GetIthModelVisitor visitor = new GetIthModelVisitor(activeVariables, countModel, hasModel, nbVariables);
		visitor.setIndex(index.remainder(modelSliceCount));
		
		result.extendsValuation(visitor.getResult(root));
		// The conditioned variables come from val, and they are merged with the circuit model by
		// bitwise or.
		result.extendsValuation(val);
		
		
		// setVariables gives bit i to the i-th smallest free variable, so the free part 2, binary
		// 10, sets the smaller variable false and the larger one true.
		result.setVariables(freeVariables, index.divide(modelSliceCount));

		return result;

	}

	public Valuation sampleKus() {
		return sampleKus(1).get(0);
	}

	/**
	 * Each sample is merged with the conditioned variables, and then every still-unassigned
	 * variable is set at random.
	 */
	public ArrayList<Valuation> sampleKus(int nbSample) {
		SampleKUSVisitor visitor = new SampleKUSVisitor(activeVariables, countModel, hasModel, nbVariables);
		visitor.setNbSample(nbSample);

		ArrayList<Valuation> result = visitor.getResult(root);
		for (Valuation v : result) {
			v.extendsValuation(val);
			v.randomlyComplete();
		}
		return result;
	}

	public BigInteger computeMaximumValue(Weighting<BigInteger> w) {
		return computeOptimumValue(w, new BigIntegerMaxTropicalSemiring());
	}

	public BigInteger computeMinimumValue(Weighting<BigInteger> w) {
		return computeOptimumValue(w, new BigIntegerMinTropicalSemiring());
	}

	public BigInteger computeOptimumValue(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		SemiringValueVisitor<BigInteger> visitor = new SemiringValueVisitor<BigInteger>(hasModel, activeVariables, root.getID(), ring, w);
		BigInteger res = visitor.getResult(root);

		// For each free variable, the weight that the semiring's plus prefers is folded in with
		// star: when plus(t, f) equals t, the true weight wins.
		for (Variable v : getFreeVariables()) {
			if (ring.plus(w.getWeight(v, true), w.getWeight(v, false)).equals(w.getWeight(v, true)))
				res = ring.star(res, w.getWeight(v, true));
			else
				res = ring.star(res, w.getWeight(v, false));
		}
		return res;
	}

	public Valuation computeMaximumModel(Weighting<BigInteger> w) {
		return computeOptimumModel(w, new BigIntegerMaxTropicalSemiring());
	}

	public Valuation computeMinimumModel(Weighting<BigInteger> w) {
		return computeOptimumModel(w, new BigIntegerMinTropicalSemiring());
	}

	public Valuation computeOptimumModel(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		SemiringModelVisitor<BigInteger> visitor = new SemiringModelVisitor<BigInteger>(hasModel, activeVariables, nbVariables, root.getID(), ring, w);
		Valuation res = visitor.getResult(root);
		
		// Free variables are absent from the visitor's model, so the weighting completes them.
		if (this.getFreeVariables().size() > 0) {
			w.completeOptimaly(res, ring, this.getFreeVariables());
		}
		
		return res;
	}

	public Ddnnf compileMaximumdDNNF(Weighting<BigInteger> w) {
		return compileOptimaldDNNF(w, new BigIntegerMaxTropicalSemiring());
	}

	public Ddnnf compileMinimumdDNNF(Weighting<BigInteger> w) {
		return compileOptimaldDNNF(w, new BigIntegerMinTropicalSemiring());
	}

	public Ddnnf compileOptimaldDNNF(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		SemiringCompilationVisitor<BigInteger> visitor = new SemiringCompilationVisitor<BigInteger>(hasModel, activeVariables, root.getID(), ring, w);
		Element res = visitor.getResult(root);
		// Free variables are conjoined onto the compiled root through the visitor's createAnd.
		if (getFreeVariables().size() > 0) {
			res = visitor.createAnd(res, getFreeVariables());
		}
		return new Ddnnf(res, nbVariables, val);
	}

	public Valuation[] topk(int k, Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		TopkModelsVectorized<BigInteger> top = new TopkModelsVectorized<BigInteger>(k, nbVariables, root.getID(), ring, w);
		ArrayList<Tree<BigInteger>> tmp = top.getResult(root);
		// The array length follows the visitor's list, with one valuation per tree.
		Valuation[] result = new Valuation[tmp.size()];

		for (int i = 0; i < tmp.size(); i++) {
			result[i] = tmp.get(i).toValuation();
		}
		return result;
	}

	public ArrayList<BigInteger> topkValuesWithRepetition(int k, Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		TopkVectorized<BigInteger> top = new TopkVectorized<BigInteger>(k, nbVariables, root.getID(), ring, w);
		ArrayList<BigInteger> result = top.getResult(root);
		return result;
	}

	public ArrayList<BigInteger> topkValues(int k, Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		TopkValuesVectorized<BigInteger> top = new TopkValuesVectorized<BigInteger>(k, nbVariables, root.getID(), ring, w);
		ArrayList<BigInteger> result = top.getResult(root);
		return result;
	}

	public Ddnnf smoothAndBinarizeddDNNF() {
		SmoothAndBinarizeVisitor visitor = new SmoothAndBinarizeVisitor(hasModel, activeVariables);
		Element res = visitor.getResult(root);
		// Each free variable becomes a decision gate whose two branches are the same subcircuit,
		// so every free variable appears in the result.
		for (Variable v : getFreeVariables()) {
			res = new DecisionGate(v, res, res);
		}
		return new Ddnnf(res, nbVariables, val);
	}
	
	/**
	 * Counts getNext calls since the last initForNext. getCurrentNextModel reads idx - 1, the index
	 * of the last call.
	 */
	int idx = 0;
	/**
	 * Holds the value visitor between initForNextValue, getNextValue and the idx-based extraction
	 * methods.
	 */
	NextValueVisitor<BigInteger> visitorValue;
	public void initForNext(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		// The comparator puts a before b when plus(a, b) returns a, so the store keeps the
		// semiring's preferred values first; equal values compare as 0.
		InMemoryNextModelStorage<BigInteger> store = 
				new InMemoryNextModelStorage<BigInteger>(new Comparator<BigInteger>() {

			@Override
			public int compare(BigInteger arg0, BigInteger arg1) {
				if (arg0.equals(arg1))
					return 0;
				if (ring.plus(arg0, arg1).equals(arg0))
					return -1;
				
				return 1;
			}
		});
		
		initForNext(w, ring, store);
	}
	
	
	/**
	 * Uses the same ordering as initForNext, but keeps the values in the B-tree storage instead of
	 * in memory.
	 */
	public void initForNextBTree(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		NextModelStorage<BigInteger> store = 
				new BTreeNextModelStorageBigInteger(new Comparator<BigInteger>() {

			@Override
			public int compare(BigInteger arg0, BigInteger arg1) {
				if (arg0.equals(arg1))
					return 0;
				if (ring.plus(arg0, arg1).equals(arg0))
					return -1;
				
				return 1;
			}
		});
		
		initForNext(w, ring, store);
	}
	
	
	private void initForNext(Weighting<BigInteger> w, Semiring<BigInteger> ring, NextModelStorage<BigInteger> store) {
		// Resets the counter so the first getNext asks the new visitor for index 0.
		idx = 0;
		visitor = 
		new NextModelVisitor<BigInteger>(nbVariables, ring, w, store);
	}
	
	NextModelVisitor<BigInteger> visitor;

	public BigInteger getNext() {
		// Requests index idx and then advances it: the first call after init asks for 0, the
		// second for 1.
		visitor.setIdx(idx++);
		return  visitor.getResult(root);
	}
	
	/**
	 * Rebuilds the model of the most recent getNext at index idx - 1; before any getNext that
	 * index is -1.
	 */
	public Valuation getCurrentNextModel() {
		return visitor.getCurrentModel(root, idx-1);
	}
	int idxValue = 0;
	public void initForNextValue(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		idxValue = 0;
		visitorValue = new NextValueVisitor<BigInteger>(nbVariables, ring, w);
	}
	
	
	/**
	 * Follows the same pattern as getNext, using the value visitor and its own counter.
	 */
	public BigInteger getNextValue() {
		visitorValue.setIdx(idxValue++);
		return visitorValue.getResult(root);
	}
	
	
	/**
	 * Extracts indices 0 up to endidx from the value visitor set up by initForNextValue.
	 */
	public Ddnnf extractDdnnf(int endidx) {
		return new Ddnnf(visitorValue.extractDDNNF(root, 0, endidx), nbVariables, val);
	}
	
	
	public Ddnnf compileTopK(Weighting<BigInteger> w, Semiring<BigInteger> ring, int k) {
		
		NextModelVisitor<BigInteger> visitorModel =	new NextModelVisitor<BigInteger>(nbVariables, ring, w);
		// Asks the visitor for indices 0 to k - 1 in order before extracting, so each of those
		// results is computed first.
		for (int i = 0; i < k; i++) {
			visitorModel.setIdx(i);
			visitorModel.getResult(root);
		}
		return new Ddnnf(visitorModel.extractDDNNF(root, 0, k), nbVariables, val);
	}
	
	public Ddnnf compileTopKValues(Weighting<BigInteger> w, Semiring<BigInteger> ring, int k) {
		NextValueVisitor<BigInteger> visitorValue = new NextValueVisitor<BigInteger>(nbVariables, ring, w);
		for (int i = 0; i < k; i++) {
			visitorValue.setIdx(i);
			visitorValue.getResult(root);
		}
		return new Ddnnf(visitorValue.extractDDNNF(root, 0, k), nbVariables, val);
	}
	
	/**
	 * Pulls values in order while each one is plus-preferred over value, meaning plus(v, value)
	 * equals v, and counts them in maxidx. The loop stops at the first value that is not
	 * preferred, or when the visitor returns null, and the first maxidx results are extracted. If
	 * the visitor yields 9, 7, 4 under a max plus with value 5, maxidx ends at 2.
	 */
	public Ddnnf threshold(Weighting<BigInteger> w, Semiring<BigInteger> ring, BigInteger value) {
		NextValueVisitor<BigInteger> visitorValues =  new NextValueVisitor<BigInteger>(nbVariables, ring, w);
		int maxidx = 0;
		int valueidx = 0;
		
		BigInteger v = null;
		while (v == null ||
				ring.plus(v, value).compareTo(v) == 0) {
			visitorValues.setIdx(valueidx++);
			v = visitorValues.getResult(root);
		
			if (v == null)
				break;
			if (ring.plus(v, value).equals(v)) {
				maxidx++;
			}
		}
		
		return new Ddnnf(visitorValues.extractDDNNF(root, 0, maxidx), nbVariables, val);
	}
	
	
	/**
	 * Uses the value visitor from initForNextValue instead of building a new one, so that method
	 * must have been called first.
	 */
	public Ddnnf threshold(Weighting<BigInteger> w, Semiring<BigInteger> ring, int idx) {
		return new Ddnnf(visitorValue.extractDDNNF(root, 0, idx), nbVariables, val);
	}
	
	
	public Map<BigInteger, BigInteger> getHistogram(Weighting<BigInteger> w, Semiring<BigInteger> ring) {
		Histogram<BigInteger> visitor = new Histogram<BigInteger>(ring, w, hasModel);
		
		
		return visitor.getResult(root);
	}
	
	
	public Set<Element> getForcedLiteral() {
		ForcedLiteralsVisitor visitor = new ForcedLiteralsVisitor(hasModel, nbVariables);
		return visitor.getResult(root).getValues();
	}
	
	public int getNumberOfAndGate() {
		NumberOfAndGateVisitor visitor = new NumberOfAndGateVisitor();
		return visitor.getResult(root);
	}
	
	
	public int getNumberOfDGGate() {
		NumberOfDGGateVisitor visitor = new NumberOfDGGateVisitor();
		return visitor.getResult(root);
	}

	public int getNbVariables() {
		return nbVariables;
	}

	@Override
	public String toString() {
		return "Ddnnf [" + root + "]";
	}
	
	
}
