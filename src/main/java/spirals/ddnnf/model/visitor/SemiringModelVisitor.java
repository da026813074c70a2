/*
 * Builds, for each satisfiable subcircuit, one valuation of optimal semiring weight, working
 * bottom-up through getResult, which visits an element only when its valuation is not yet in
 * results. And gates merge their children's valuations, Or gates keep the best padded child model,
 * and decision gates pick the branch whose value wins under the semiring's plus. Those branch
 * values come from an internal SemiringValueVisitor built on the same hasModel and
 * activeVariables. Variables active in a gate but absent from the chosen child are added with
 * their better polarity, and subcircuits with no model raise a RuntimeException.
 */
package spirals.ddnnf.model.visitor;

import java.util.HashMap;
import java.util.Map;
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
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.SetFunctions;

/**
 * An optimal model for each subgraph
 *
 * @param <T>
 */
public class SemiringModelVisitor<T> extends Visitor<Valuation>{
	protected HasModelVisitor hasModel;
	protected ActiveVariablesVisitor activeVariables;
	protected int nbVariables;
	protected Semiring<T> ring;
	protected Weighting<T> w;	
	protected SemiringValueVisitor<T> values;
	/**
	 * Cache of computed valuations per element; getResult hands out new valuations built from
	 * these entries rather than the entries themselves.
	 */
	protected Map<Element, Valuation> results;

	/**
	 * @param hasModel
	 * @param activeVariables
	 * @param nbVariables
	 * @param nbNodes
	 * @param ring
	 * @param w
	 */
	public SemiringModelVisitor(HasModelVisitor hasModel, ActiveVariablesVisitor activeVariables,
			int nbVariables, int nbNodes, Semiring<T> ring, Weighting<T> w) {
		super();
		this.hasModel = hasModel;
		this.activeVariables = activeVariables;
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w = w;
		values = new SemiringValueVisitor<T>(hasModel, activeVariables, nbNodes, ring, w);
		results = new HashMap<Element, Valuation>(nbNodes);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#getResult(spirals.ddnnf.model.Element)
	 */
	@Override
	public Valuation getResult(Element e) {
		if(!results.containsKey(e)) {
			e.accept(this);
		}
		// A new Valuation sized for nbVariables is extended with the cached one, so callers such
		// as computeModel add variables to that new object rather than to the map entry.
		Valuation result = new Valuation(nbVariables);
		result.extendsValuation(results.get(e));
		return result;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitAnd(spirals.ddnnf.model.And)
	 */
	@Override
	public void visitAnd(And a) {
		// The children's valuations are merged into one; each child's model is obtained, and
		// cached, through getResult.
		Valuation tmp = new Valuation(nbVariables);
		for(Element e : a.getChildren()) {
			tmp.extendsValuation(getResult(e));
		}
		results.put(a, tmp);
	}
	
	public Valuation computeModel(Or or, Element formula) {
		Valuation res = getResult(formula);	

		// Variables active in the Or gate but not in this child get the polarity whose weight wins
		// under plus: with plus as max and weights true 0.7, false 0.3, plus gives 0.7, equal to
		// the true weight, so the variable is set true.
		Set<Variable> diff = SetFunctions.differenceSets(activeVariables.getResult(or).getValues(),
				activeVariables.getResult(formula).getValues());
		for(Variable v : diff) {
			if(ring.plus(w.getWeight(v,true), w.getWeight(v, false)).equals(w.getWeight(v,true))) {
				res.addVariable(v, true);
			}else {
				res.addVariable(v,false);
			}
		}		
		return res;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitOr(spirals.ddnnf.model.Or)
	 */
	@Override
	public void visitOr(Or o) {
		if(!hasModel.getResult(o)) {
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute a model");
		}

		T optValue = null;
		Valuation optModel = null;
		for(Element e : o.getChildren()) {
			if(hasModel.getResult(e)) {
				Valuation tmp = computeModel(o,e);			//Compute model guided by the literals to ensure that the or gate is satisfied
				T tmpValue = w.getValuationWeight(tmp, ring);
				
				// A candidate replaces the current best when plus(best, candidate) equals the
				// candidate: with plus as max, best 3 and candidate 5 give 5, so the candidate
				// wins. On a tie the later child is kept, and the first satisfiable child always
				// seeds the best.
				if(optValue == null || ring.plus(optValue, tmpValue).equals(tmpValue)) {
					optModel = tmp;
					optValue = tmpValue;
				}
			}
		}
		results.put(o, optModel);
	}


	public Valuation computeModel(DecisionGate dg, Element formula,  boolean value) {		
		Valuation res = getResult(formula);			
		// The decision variable is fixed to the branch's value before completeOptimaly fills in
		// the variables active in dg but not in this branch.
		res.addVariable(dg.getVariable(), value);
		
		w.completeOptimaly(res, ring, activeVariables.computeDiff(dg, formula));
		return res;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitDG(spirals.ddnnf.model.DecisionGate)
	 */
	@Override
	public void visitDG(DecisionGate dg) {
		if(!hasModel.getResult(dg)) {
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute a model");
		}
		// When one branch has no model the other is taken without comparing values, so neither
		// this visitor nor SemiringValueVisitor is asked for the unsatisfiable branch, where both
		// would throw.
		if(!hasModel.getResult(dg.getFalseFormule())) {
			results.put(dg, computeModel(dg, dg.getTrueFormule(), true));
			return;
		}
		if(!hasModel.getResult(dg.getTrueFormule())) {
			results.put(dg, computeModel(dg, dg.getFalseFormule(), false));
			return;
		}

		T minFalse = values.computeValue(dg, dg.getFalseFormule(), false);
		T minTrue  = values.computeValue(dg, dg.getTrueFormule(), true);

		// Ties go to the false branch: if plus(minFalse, minTrue) equals minFalse the false branch
		// is chosen, otherwise the true branch.
		if(ring.plus(minFalse, minTrue).equals(minFalse)) {						
			results.put(dg, computeModel(dg, dg.getFalseFormule(), false));
		}else {			
			results.put(dg, computeModel(dg, dg.getTrueFormule(), true));
		}
			
	}
	
	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitNot(spirals.ddnnf.model.Not)
	 */
	@Override
	public void visitNot(Not n) {
		// A negative literal yields a valuation with only its variable set false; visitVariable
		// does the same with true, and True yields an empty valuation.
		Valuation result = new Valuation(this.nbVariables);
		result.addVariable(n.getVariable(), false);		
		results.put(n, result);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitVariable(spirals.ddnnf.model.Variable)
	 */
	@Override
	public void visitVariable(Variable v) {
		Valuation result = new Valuation(this.nbVariables);
		result.addVariable(v, true);		
		results.put(v, result);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitTrue(spirals.ddnnf.model.True)
	 */
	@Override
	public void visitTrue(True t) {
		results.put(t, new Valuation(nbVariables));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitFalse(spirals.ddnnf.model.False)
	 */
	@Override
	public void visitFalse(False f) {
		throw new RuntimeException("This subcircuit has 0 solutions. impossible to compute a maximum model." );	
	}
}
