package spirals.ddnnf.model.visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.BooleanNode;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.util.SetFunctions;

/**
 * Rebuilds a circuit so that it is smooth, every And is binary, and every non-BooleanNode gets an
 * id in post-order.
 */
public class SmoothAndBinarizeVisitor extends Visitor<Element> {
	protected Map<Element, Element> results;
	/**
	 * Scratch slot: each visit method writes its output here and getResult reads it right away.
	 * Nested getResult calls overwrite it, so a visit method must assign it only after all of its
	 * child lookups.
	 */
	protected Element result;

	protected HasModelVisitor hasModel;
	protected ActiveVariablesVisitor activeVariables;
	
	/**
	 * Elements that are requested again after their first compilation, meaning they are shared in
	 * the output.
	 */
	protected Set<Element> requireHistory; 	//Keep in memory any node whose result has been requested several times
	protected int id = 0;

	/**
	 * Compile a d-DNNF circuit that is smooth, has all its node binary and have an id
	 * (id are assigned in post-order)
	 * @param hasModel
	 * @param activeVariables
	 */
	public SmoothAndBinarizeVisitor(HasModelVisitor hasModel, ActiveVariablesVisitor activeVariables) {
		super();		
		this.hasModel = hasModel;
		this.activeVariables = activeVariables;				
		results = new HashMap<>();
		requireHistory = new HashSet<>();

	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#getResult(spirals.ddnnf.model.Element)
	 */
	@Override
	public Element getResult(Element e) {
		if(!results.containsKey(e)) {
			e.accept(this);
			// The id is assigned after accept returns, when all children already have theirs. This
			// is what makes the numbering post-order.
			setId(result);

			results.put(e, result);
			return result;
		}else {
			requireHistory.add(e);
			return results.get(e);
		}
	}

	protected Element helpBinarizeAnd(List<Element> childrenToProcess) {
		if(childrenToProcess.size() == 1) {
			return childrenToProcess.get(0);
		}else if(childrenToProcess.size() == 2) {
			return new And(childrenToProcess);
		}else {
			// Balanced split. With 5 children, sep = 2: the left half is [0,2) and the right half
			// is [2,5), and the right half splits again into 1 and 2.
			int sep = childrenToProcess.size() / 2;

			// A half of two or more children comes back as a new And, numbered here in post-order.
			ArrayList<Element> tmp = new ArrayList<>();
			tmp.add(helpBinarizeAnd(childrenToProcess.subList(0, sep)));
			if(sep > 1) setId(tmp.get(0));
			tmp.add(helpBinarizeAnd(childrenToProcess.subList(sep, childrenToProcess.size())));
			if(childrenToProcess.size() - sep > 1) setId(tmp.get(1));

			And res = new And(tmp);
			return res;
		}
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitAnd(spirals.ddnnf.model.And)
	 */
	@Override
	public void visitAnd(And a) {
		List<Element> compiled = new ArrayList<>();
		for(Element e : a.getChildren()) {
			compiled.add(getResult(e));
		}
		result = helpBinarizeAnd(compiled);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitOr(spirals.ddnnf.model.Or)
	 */
	@Override
	public void visitOr(Or o) {	
		Or res = new Or();
		for(Element e : o.getChildren()) {
			// Children without a model are dropped from the Or.
			if(hasModel.getResult(e)) {
				Element tmp = getResult(e);

				/*If some children of an Or doesn't have some variables in their activevariable set but 
				 *the parent has, the child is wrapped in decision gates of the form:
				 *ite(VARIABLE,child,child), where VARIABLE is a variable given by activeVariables
				 */
				Set<Variable> diff = SetFunctions.differenceSets(activeVariables.getResult(o).getValues(), 
						activeVariables.getResult(e).getValues());
				for(Variable v : diff) {					
					// Both branches point to the same compiled child, so smoothing adds one gate
					// per missing variable without copying the child. With diff {y, z} this gives
					// ite(z, ite(y,c,c), ite(y,c,c)). Which variable ends up outermost depends on
					// the set's iteration order.
					tmp = new DecisionGate(v, tmp, tmp);
					setId(tmp);
				}
				res.addChildrenLast(tmp);
			}			
		}
		result = res;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitDG(spirals.ddnnf.model.DecisionGate)
	 */
	@Override
	public void visitDG(DecisionGate dg) {
		DecisionGate res = new DecisionGate();
		res.setVariable(dg.getVariable());

		// An unsatisfiable branch is left unset in the new gate.
		if(hasModel.getResult(dg.getFalseFormule())) {
			Element resFalse = getResult(dg.getFalseFormule());
			/*If a branch of the decision gate doesn't have some variables in its activevariable set but 
			 *the gate has, the branch is wrapped in decision gates of the form:
			 *ite(VARIABLE,branch,branch), where VARIABLE is a variable given by activeVariables
			 */
			for(Variable v : activeVariables.computeDiff(dg, dg.getFalseFormule())) {
				resFalse = new DecisionGate(v, resFalse, resFalse);
				setId(resFalse);
			}
			res.setFalseFormule(resFalse);
		}
		if(hasModel.getResult(dg.getTrueFormule())) {
			Element resTrue = getResult(dg.getTrueFormule());
			for(Variable v : activeVariables.computeDiff(dg, dg.getTrueFormule())) {
				resTrue = new DecisionGate(v, resTrue, resTrue);
				setId(resTrue);
			}
			res.setTrueFormule(resTrue);
		}
		result = res;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitNot(spirals.ddnnf.model.Not)
	 */
	@Override
	public void visitNot(Not n) {	
		// The variable goes through getResult, so it receives an id and is shared with other uses
		// of the same input Variable.
		result = new Not((Variable) getResult(n.getVariable()));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitVariable(spirals.ddnnf.model.Variable)
	 */
	@Override
	public void visitVariable(Variable v) {
		result = new Variable(v.getLabel());
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitTrue(spirals.ddnnf.model.True)
	 */
	@Override
	public void visitTrue(True t) {
		result = t;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitFalse(spirals.ddnnf.model.False)
	 */
	@Override
	public void visitFalse(False f) {
		result = f;
	}

	protected void setId(Element a) {
		// BooleanNode results get no id and do not advance the counter.
		if(!(a instanceof BooleanNode)) {
			if(a == null) {
				System.out.println(a);
			}
			a.setID(id);
			id++;
		}
	}
}
