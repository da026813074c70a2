package spirals.ddnnf.model.visitor;

import java.math.BigInteger;
import java.util.Set;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.util.SetFunctions;

/**
 * Builds the model of a given index, following the counts of CountModelVisitor: each index in [0,
 * count) gives a different model over the element's active variables.
 */
public class GetIthModelVisitor extends Visitor<Valuation> {
	protected ActiveVariablesVisitor activeVariables;
	protected CountModelVisitor countModel;
	protected HasModelVisitor hasModel;
	protected int nbVariables;
	protected BigInteger index;
	protected Valuation result;

	public GetIthModelVisitor(ActiveVariablesVisitor activeVariables,
			CountModelVisitor countModel, HasModelVisitor hasModel,
			int nbVariables) {
		this.activeVariables = activeVariables;
		this.countModel = countModel;
		this.hasModel = hasModel;
		this.nbVariables = nbVariables;
	}

	public void setIndex(BigInteger index) {
		this.index = index;
	}

	/**
	 * Not cached: the result depends on the index set before the call.
	 */
	@Override
	public Valuation getResult(Element e) {
		e.accept(this);
		return result;
	}

	/**
	 * The index is split in mixed radix over the children's counts, first child lowest.
	 */
	@Override
	public void visitAnd(And a) {
		BigInteger rest = index;
		Valuation tmp = new Valuation(nbVariables);
		for(Element c : a.getChildren()) {
			BigInteger count = countModel.getResult(c);
			index = rest.remainder(count);
			rest = rest.divide(count);
			tmp.extendsValuation(getResult(c));
		}
		result = tmp;
	}

	/**
	 * Each child owns computeNumberOfModel(o, child) indexes, in child order.
	 */
	@Override
	public void visitOr(Or o) {
		BigInteger rest = index;
		for(Element c : o.getChildren()) {
			BigInteger owned = countModel.computeNumberOfModel(o, c);
			if(rest.compareTo(owned) < 0) {
				result = childModel(c, SetFunctions.differenceSets(
						activeVariables.getResult(o).getValues(),
						activeVariables.getResult(c).getValues()), rest);
				return;
			}
			rest = rest.subtract(owned);
		}
		throw new RuntimeException("This subcircuit has fewer models than the index " + index);
	}

	/**
	 * The false branch owns the first indexes, the true branch the next ones.
	 */
	@Override
	public void visitDG(DecisionGate dg) {
		BigInteger rest = index;
		BigInteger owned = countModel.computeNumberOfModel(dg, dg.getFalseFormule());
		if(rest.compareTo(owned) < 0) {
			result = branchModel(dg, dg.getFalseFormule(), false, rest);
		} else {
			result = branchModel(dg, dg.getTrueFormule(), true, rest.subtract(owned));
		}
	}

	protected Valuation branchModel(DecisionGate dg, Element branch, boolean value, BigInteger rest) {
		Valuation res = childModel(branch, activeVariables.computeDiff(dg, branch), rest);
		res.addVariable(dg.getVariable(), value);
		return res;
	}

	/**
	 * The model of index rest over the child and the variables it lacks: the low part of rest is
	 * the child's own index, the high part assigns the missing variables.
	 */
	protected Valuation childModel(Element child, Set<Variable> missing, BigInteger rest) {
		BigInteger count = countModel.getResult(child);
		index = rest.remainder(count);
		Valuation res = getResult(child);
		res.setVariables(missing, rest.divide(count));
		return res;
	}

	@Override
	public void visitNot(Not n) {
		result = new Valuation(nbVariables);
		result.addVariable(n.getVariable(), false);
	}

	@Override
	public void visitVariable(Variable v) {
		result = new Valuation(nbVariables);
		result.addVariable(v, true);
	}

	@Override
	public void visitTrue(True t) {
		result = new Valuation(nbVariables);
	}

	@Override
	public void visitFalse(False f) {
		throw new RuntimeException("This subcircuit has 0 solutions. Impossible to build a model");
	}

}
