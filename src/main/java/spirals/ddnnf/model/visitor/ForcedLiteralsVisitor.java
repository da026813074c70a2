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
import spirals.ddnnf.util.SetLongArray;

/**
 * Collects the literals true in every model of each element, cached per element.
 */
public class ForcedLiteralsVisitor extends Visitor<SetLongArray> {
	Map<Element, SetLongArray> results;
	HasModelVisitor hasModel;
	int nbVariables;

	public ForcedLiteralsVisitor(HasModelVisitor hasModel, int nbVariables) {
		this.hasModel = hasModel;
		this.nbVariables = nbVariables;
		this.results = new HashMap<>();
	}

	@Override
	public SetLongArray getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);

		return results.get(e);
	}

	@Override
	public void visitAnd(And a) {
		if(results.containsKey(a))
			return;

		SetLongArray literals = new SetLongArray(nbVariables);

		// A literal forced in any child of an And is forced in the And.
		for(Element c : a.getChildren())
			literals.union(getResult(c));

		results.put(a, literals);
	}

	@Override
	public void visitOr(Or o) {
		if(results.containsKey(o))
			return;

		SetLongArray literals = null;

		for(Element c : o.getChildren()) {
			if(literals == null) {
				// The first child is copied into a fresh set, so intersecting does not change that
				// child's cached set.
				literals = new SetLongArray(nbVariables);
				literals.union(getResult(c));
			} else
				literals.intersect(getResult(c));
		}

		results.put(o, literals);
	}

	@Override
	public void visitDG(DecisionGate dg) {
		if(results.containsKey(dg))
			return;

		// A branch with no model adds nothing, so the gate forces the other branch's literals plus
		// the value of its decision variable. The branch's cached set is copied first, since the
		// branch may be shared.
		if(!hasModel.getResult(dg.getFalseFormule())) {
			SetLongArray res = new SetLongArray(nbVariables);
			res.union(getResult(dg.getTrueFormule()));
			res.put(dg.getVariable(), true);
			results.put(dg, res);
			return;
		}

		if(!hasModel.getResult(dg.getTrueFormule())) {
			SetLongArray res = new SetLongArray(nbVariables);
			res.union(getResult(dg.getFalseFormule()));
			res.put(dg.getVariable(), false);
			results.put(dg, res);
			return;
		}

		// Both branches have models, so only the literals forced in both survive. The true branch's
		// set is copied, as in visitOr, so intersecting does not change its cached set.
		SetLongArray literalsTrue = new SetLongArray(nbVariables);
		literalsTrue.union(getResult(dg.getTrueFormule()));
		SetLongArray literalsFalse = getResult(dg.getFalseFormule());
		literalsTrue.intersect(literalsFalse);

		results.put(dg, literalsTrue);
	}

	@Override
	public void visitNot(Not n) {
		SetLongArray res = new SetLongArray(nbVariables);
		res.put(n.getVariable(), false);
		results.put(n, res);
	}

	@Override
	public void visitVariable(Variable v) {
		SetLongArray res = new SetLongArray(nbVariables);
		res.put(v, true);
		results.put(v, res);
	}

	@Override
	public void visitTrue(True t) {
		results.put(t, new SetLongArray(nbVariables));
	}

	@Override
	public void visitFalse(False f) {
		// Callers must only reach satisfiable subcircuits. The gate checks above keep a modelless
		// branch from being visited.
		throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute the forced literals.");
	}

}
