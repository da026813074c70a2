/*
 * Sums decision gates over a circuit: a decision gate counts 1 plus its two branches' totals, And
 * and Or add up their children's totals, and leaves count 0. Totals are cached per node in
 * results, so a node shared by several parents is computed once, but its total is added into each
 * parent.
 */
package spirals.ddnnf.model.visitor;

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

public class NumberOfDGGateVisitor extends Visitor<Integer> {

	protected Map<Element, Integer> results = new HashMap<Element, Integer>();

	@Override
	public Integer getResult(Element e) {
		if (!results.containsKey(e)) {
			e.accept(this);
		}
		return results.get(e);
	}

	@Override
	public void visitAnd(And a) {
		if (results.containsKey(a)) {
			return;
		}

		int res = 0;
		for (Element e : a.getChildren()) {
			res += getResult(e);
		}
		results.put(a, res);
	}

	@Override
	public void visitOr(Or o) {
		if (results.containsKey(o)) {
			return;
		}

		int res = 0;
		for (Element e : o.getChildren()) {
			res += getResult(e);
		}

		results.put(o, res);
	}

	@Override
	public void visitDG(DecisionGate dg) {
		// getResult skips nodes already in results, so only a direct accept reaches this branch,
		// and it then stores 0.
		if (results.containsKey(dg)) {
			results.put(dg, 0);
			return;
		}

		results
				.put(
						dg,
						1 + getResult(dg.getFalseFormule())
								+ getResult(dg.getTrueFormule()));
	}

	@Override
	public void visitNot(Not n) {
		results.put(n, 0);
	}

	@Override
	public void visitVariable(Variable v) {
		results.put(v, 0);
	}

	@Override
	public void visitTrue(True t) {
		results.put(t, 0);
	}

	@Override
	public void visitFalse(False f) {
		results.put(f, 0);

	}

}
