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
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.SetFunctions;

/**
 * Compiles a circuit keeping only the branches whose value is optimal for the semiring.
 *
 * @param <T>
 */
public class SemiringCompilationVisitor<T> extends Visitor<Element> {
	protected HasModelVisitor hasModel;
	protected ActiveVariablesVisitor activeVariables;
	protected Semiring<T> ring;
	protected Weighting<T> w;	
	protected SemiringValueVisitor<T> values;
	protected Map<Element, Element> results;

	/**
	 * Compute a compiled circuit of the input circuit and its gate the branches having a weight equals to
	 * the neutral element
	 * @param hasModel structure allowing to check if an element of the circuit has a model
	 * @param activeVariables structure allowing to retrieve the variable that appear in an element of the circuit
	 * @param nbNodes number of nodes of the circuit
	 * @param ring semiring of the WMC problem we want to solve
	 * @param w weighting
	 */
	public SemiringCompilationVisitor(HasModelVisitor hasModel, ActiveVariablesVisitor activeVariables, int nbNodes, Semiring<T> ring, Weighting<T> w) {
		super();
		this.hasModel = hasModel;
		this.activeVariables = activeVariables;	
		this.ring = ring;
		this.w = w;
		values = new SemiringValueVisitor<T>(hasModel, activeVariables, nbNodes, ring, w);
		// Keyed by the input element, so a subcircuit shared in the input is compiled once and
		// stays shared in the output.
		results = new HashMap<Element, Element>(nbNodes);		
	}
	
	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#getResult(spirals.ddnnf.model.Element)
	 */
	@Override
	public Element getResult(Element e) {
		if(!results.containsKey(e)) {
			e.accept(this);
		}
		return results.get(e);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitAnd(spirals.ddnnf.model.And)
	 */
	@Override
	public void visitAnd(And a) {
		if(results.containsKey(a)) {
			return;
		}
		
		// If every child compiles to True, this And stays empty.
		And res = new And();
		for(Element c : a.getChildren()) {
			Element tmp = getResult(c);
			// A False child makes the whole And False. The partial gate built so far is dropped.
			if(tmp.equals(False.getInstance())) {
				// The branch below this And gate does not have a model and can therefore be not considered.
				// Since this And gate is only satisfied if each of its child is satisfied, it does not have a model either.
				results.put(a, False.getInstance());
				return;
			}else if(!tmp.equals(True.getInstance())) {	//Nothing to add of there is a true below the And gate
				res.addChildrenLast(tmp);
			}
		}
		results.put(a, res);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitOr(spirals.ddnnf.model.Or)
	 */
	@Override
	public void visitOr(Or o) {
		if(results.containsKey(o)) {
			return;
		}
		
		// Only children whose value equals the Or's own semiring value are kept. A child can be
		// skipped, but the Or itself has a model, otherwise the value visitor throws.
		T min = values.getResult(o);
		Or res = new Or();
		for(Element e : o.getChildren()) {
			// hasModel must be tested first: computeValue on a child without a model throws, and
			// the && stops before it.
			if(hasModel.getResult(e) && min.equals(values.computeValue(o,e))) {
				Element base = getResult(e);
				
				Set<Variable> diff = SetFunctions.differenceSets(activeVariables.getResult(o).getValues(),
						activeVariables.getResult(e).getValues());

				//If some variables are in the active variables of o but not in its children, they have to appear in the compilation to
				//compute correctly the actual number of solutions of this branch
				if(diff.size() > 0) {
					// The missing variables are added as literals so that this branch covers the
					// same variables as the Or.
					base = createAnd(base,diff);
				}				
				res.addChildrenLast(base);
			}	
		}
		results.put(o, res);		
	}

	/**
	 * Generate an And gate that as its first children base and the remaining children are Literals.
	 * their polarity ensures that they have a positive weight
	 * @param base
	 * @param children
	 */
	public And createAnd(Element base, Set<Variable> children) {
		And res = new And();
		res.addChildrenLast(base);
		
		for(Variable v : children) {
			// plus(wTrue, wFalse) == wTrue means the positive weight wins. With plus = max,
			// weights 3 and 1 give 3, so the literal is v. Ties also give v.
			if(ring.plus(w.getWeight(v,true), w.getWeight(v, false)).equals(w.getWeight(v,true))) {
				res.addChildrenLast(v);
			}else {
				res.addChildrenLast(new Not(v));
			}
		}
		return res;
	}
	
	/**
	 * The compilation of a branch of dg, joined by createAnd to the variables that are active in
	 * dg but not in the branch.
	 */
	protected Element compileBranch(DecisionGate dg, Element formula) {
		Element compilation = getResult(formula);
		Set<Variable> diff = activeVariables.computeDiff(dg, formula);
		if(diff.size() > 0) {
			compilation = createAnd(compilation, diff);
		}
		return compilation;
	}
	
	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitDG(spirals.ddnnf.model.DecisionGate)
	 */
	@Override
	public void visitDG(DecisionGate dg) {
		if(results.containsKey(dg)) {
			return;
		}
		
		if(!hasModel.getResult(dg)) {
			results.put(dg, False.getInstance());
			return;
		}
		
		DecisionGate res = new DecisionGate();
		res.setVariable(dg.getVariable());
		// The gate is stored before its branches are compiled. Every later lookup of dg returns
		// this same object.
		results.put(dg, res);
		
		// If one branch has no model, only the other branch is set, through compileBranch like
		// the branches below, and the unsatisfiable branch is left unset.
		if(!hasModel.getResult(dg.getFalseFormule())) {
			res.setTrueFormule(compileBranch(dg, dg.getTrueFormule()));
			return;
		}
		if(!hasModel.getResult(dg.getTrueFormule())) {
			res.setFalseFormule(compileBranch(dg, dg.getFalseFormule()));
			return;
		}		
		T valFalse = values.computeValue(dg, dg.getFalseFormule(), false);
		T valTrue = values.computeValue(dg, dg.getTrueFormule(), true);
		// When the two values tie, both this test and the next one hold, so both branches are
		// kept.
		if(ring.plus(valFalse, valTrue).equals(valFalse)) {
			res.setFalseFormule(compileBranch(dg, dg.getFalseFormule()));
		}
		if(ring.plus(valTrue, valFalse).equals(valTrue)) {
			res.setTrueFormule(compileBranch(dg, dg.getTrueFormule()));
		}		
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitNot(spirals.ddnnf.model.Not)
	 */
	@Override
	public void visitNot(Not n) {
		if(results.containsKey(n)) {
			return;
		}
		// Literals are rebuilt from the label, so the output never reuses the input's Variable
		// objects.
		results.put(n,  new Not(new Variable(n.getVariable().getLabel())));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitVariable(spirals.ddnnf.model.Variable)
	 */
	@Override
	public void visitVariable(Variable v) {
		if(results.containsKey(v)) {
			return;
		}
		results.put(v,  new Variable(v.getLabel()));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitTrue(spirals.ddnnf.model.True)
	 */
	@Override
	public void visitTrue(True t) {
		if(results.containsKey(t)) {
			return;
		}
		// True and False are returned as they are.
		results.put(t,  t);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitFalse(spirals.ddnnf.model.False)
	 */
	@Override
	public void visitFalse(False f) {
		if(results.containsKey(f)) {
			return;
		}
		results.put(f,  f);
	}

	
}
