/*
 * getResult visits an element only when results has no entry for it, and each visit method stores
 * its answer there before returning, so a subcircuit shared by several parents is evaluated once.
 * An And is true only if all its children are, while an Or or a decision gate is true if any child
 * or branch is. Literals and True are always true, and False never is.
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

/**
 * Tells whether each element has at least one model, with results cached per element.
 */
public class HasModelVisitor extends Visitor<Boolean> {
	protected Map<Element, Boolean> results;

	public HasModelVisitor() {
		this.results = new HashMap<>();
	}

	@Override
	public Boolean getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);

		return results.get(e);
	}

	@Override
	public void visitAnd(And a) {
		boolean result = true;
		// Once result is false, && no longer calls getResult, so the remaining children are
		// neither visited nor cached. An And with no children gives true.
		for(Element c : a.getChildren())
			result = result && getResult(c);
		results.put(a, result);
	}

	@Override
	public void visitOr(Or o) {
		boolean result = false;
		// After a true child, || skips the remaining children. An Or with no children gives false.
		for(Element c : o.getChildren())
			result = result || getResult(c);
		results.put(o, result);
	}

	@Override
	public void visitDG(DecisionGate dg) {
		// The true branch is only evaluated when the false branch has no model.
		results.put(dg, getResult(dg.getFalseFormule()) || getResult(dg.getTrueFormule()));
	}

	@Override
	public void visitNot(Not n) {
		results.put(n, true);
	}

	@Override
	public void visitVariable(Variable v) {
		results.put(v, true);
	}

	@Override
	public void visitTrue(True t) {
		results.put(t, true);
	}

	@Override
	public void visitFalse(False f) {
		results.put(f, false);
	}

}
