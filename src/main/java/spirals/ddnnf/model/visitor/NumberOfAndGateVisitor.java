/*
 * Sums And gates over a circuit: an And counts 1 plus its children's totals, Or and decision gates
 * add up their children's totals, and leaves count 0. Each node's total is cached in results, so a
 * node reached through several parents is computed once, but its total is added into each parent.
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

public class NumberOfAndGateVisitor extends Visitor<Integer> {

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
		// getResult never visits a node that is already in results, so this branch is reached only
		// through a direct accept call, and it then stores 0.
		if (results.containsKey(a)) {
			results.put(a, 0);
			return;
		}

		int res = 1;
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
		if (results.containsKey(dg)) {
			return;
		}

		results.put(dg, getResult(dg.getFalseFormule()) + getResult(dg.getTrueFormule()));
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
