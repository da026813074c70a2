/*
 * Each visit builds a map from value to model count and caches it in results. Literal leaves start
 * as one model of their weight. An And pairs every entry of the running map with every entry of
 * each child, starring the values and multiplying the counts. An Or adds up the histograms of its
 * satisfiable children. A decision gate stars each branch's values with the weight the gate's
 * variable takes on that branch. hasModel lets Or and gates skip children that have no model.
 */
package spirals.ddnnf.model.visitor;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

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

/**
 * For each element, maps every value that a model of the element reaches to the number of models
 * that reach it. Needs a smooth circuit, and results are cached per element.
 */
public class Histogram<T> extends Visitor<Map<T, BigInteger>> {
	protected Semiring<T> ring;
	protected Weighting<T> w;
	protected HasModelVisitor hasModel;
	protected Map<Element, Map<T, BigInteger>> results;

	public Histogram(Semiring<T> ring, Weighting<T> w, HasModelVisitor hasModel) {
		this.ring = ring;
		this.w = w;
		this.hasModel = hasModel;
		this.results = new HashMap<>();
	}

	@Override
	public Map<T, BigInteger> getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);

		return results.get(e);
	}

	/**
	 * Adds count models of value to the histogram h.
	 */
	protected void add(Map<T, BigInteger> h, T value, BigInteger count) {
		// merge inserts a new value or adds to the count already there, so equal values reached by
		// different paths share one entry. For example, adding 2 models of value 7 to {7=3} gives
		// {7=5}.
		h.merge(value, count, BigInteger::add);
	}

	/**
	 * The histogram of a single model of the given value.
	 */
	protected Map<T, BigInteger> single(T value) {
		Map<T, BigInteger> h = new HashMap<>();
		add(h, value, BigInteger.ONE);
		return h;
	}

	@Override
	public void visitAnd(And a) {
		// The start is a single model of the neutral value, so an And with no children yields
		// {neutral=1}.
		Map<T, BigInteger> res = single(ring.getNeutralStar());
		for(Element c : a.getChildren()) {
			Map<T, BigInteger> tmp = new HashMap<>();
			// Each pair of entries (a with m models, b with n models) gives star(a, b) with m*n
			// models. If two pairs star to the same value, merge adds their counts.
			for(Map.Entry<T, BigInteger> left : res.entrySet())
				for(Map.Entry<T, BigInteger> right : getResult(c).entrySet())
					add(tmp, ring.star(left.getKey(), right.getKey()), left.getValue().multiply(right.getValue()));
			res = tmp;
		}
		results.put(a, res);
	}

	@Override
	public void visitOr(Or o) {
		Map<T, BigInteger> res = new HashMap<>();
		// A child without models adds nothing, so an Or whose children all lack models gets an
		// empty map.
		for(Element c : o.getChildren())
			if(hasModel.getResult(c))
				getResult(c).forEach((value, count) -> add(res, value, count));
		results.put(o, res);
	}

	@Override
	public void visitDG(DecisionGate dg) {
		Map<T, BigInteger> res = new HashMap<>();
		addBranch(res, dg.getFalseFormule(), w.getWeight(dg.getVariable(), false));
		addBranch(res, dg.getTrueFormule(), w.getWeight(dg.getVariable(), true));
		results.put(dg, res);
	}

	protected void addBranch(Map<T, BigInteger> res, Element branch, T weight) {
		// A branch without models is skipped, so its histogram is never built.
		if(hasModel.getResult(branch))
			getResult(branch).forEach((value, count) -> add(res, ring.star(value, weight), count));
	}

	@Override
	public void visitNot(Not n) {
		results.put(n, single(w.getWeight(n.getVariable(), false)));
	}

	@Override
	public void visitVariable(Variable v) {
		results.put(v, single(w.getWeight(v, true)));
	}

	@Override
	public void visitTrue(True t) {
		results.put(t, single(ring.getNeutralStar()));
	}

	@Override
	public void visitFalse(False f) {
		// The empty map gives an And with a False child an empty histogram too, because the
		// pairing loop finds nothing to combine.
		results.put(f, new HashMap<>());
	}

}
