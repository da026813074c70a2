/*
 * Conditions a circuit on the partial valuation val and returns a new, simplified circuit.
 * Assigned literals become True or False. Decision gates on assigned variables collapse to the
 * compiled chosen branch, and And and Or nodes drop neutral constants or short-circuit on
 * absorbing ones. Results are memoized per input node, so a shared node maps to one compiled node,
 * and unassigned variables stay as the original Variable objects.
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
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

public class CompileConditionVisitor extends Visitor<Element> {
	protected Map<Element, Element> results;
	protected HasModelVisitor hasModel;
	protected Valuation val;
	
	
	public CompileConditionVisitor(HasModelVisitor hasModel, Valuation val) {
		this.hasModel = hasModel;
		this.val = val;
		this.results = new HashMap<>();
	}
	
	@Override
	public Element getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);
		
		return results.get(e);
	}

	@Override
	public void visitAnd(And a) {
		if(results.containsKey(a))
			return;
		
		And res = new And();
		for(Element c : a.getChildren()) {
			Element tmp = getResult(c);
			// One False child makes the whole And False. For example, And(x1, x2) under x1=false
			// becomes False, and the remaining children are not compiled.
			if(tmp.equals(False.getInstance())) {
				results.put(a, tmp);
				return;
			}
			// True children are dropped, so an And whose children all compile to True ends up with
			// no children.
			if(!tmp.equals(True.getInstance()))
				res.addChildrenLast(tmp);
		}
		results.put(a, res);
	}

	@Override
	public void visitOr(Or o) {
		if(results.containsKey(o))
			return;
		
		Or res = new Or();
		for(Element c : o.getChildren()) {
			Element tmp = getResult(c);
			// Dually, one True child makes the Or True, and False children are dropped.
			if(tmp.equals(True.getInstance())) {
				results.put(o, tmp);
				return;
			}
			if(!tmp.equals(False.getInstance()))
				res.addChildrenLast(tmp);
		}
		results.put(o, res);
	}

	@Override
	public void visitDG(DecisionGate dg) {		
		if(results.containsKey(dg))
			return;
		
		// When the decision variable is assigned, only the chosen branch is compiled and the other
		// branch is never visited.
		if(val.containsKey(dg.getVariable()))
			if(val.get(dg.getVariable()))
				results.put(dg, getResult(dg.getTrueFormule()));
			else
				results.put(dg, getResult(dg.getFalseFormule()));

		else
			results.put(dg, new DecisionGate(
					dg.getVariable(),
					getResult(dg.getFalseFormule()),
					getResult(dg.getTrueFormule())));
	}

	@Override
	public void visitNot(Not n) {
		if(results.containsKey(n))
			return;
		
		// A Not whose variable is true becomes False; if the variable is false, it becomes True.
		if(val.containsKey(n.getVariable()))
			if(val.get(n.getVariable()))
				results.put(n, False.getInstance());
			else
				results.put(n, True.getInstance());
		else
			results.put(n, new Not(n.getVariable()));
	}

	@Override
	public void visitVariable(Variable v) {
		if(results.containsKey(v))
			return;
		
		if(val.containsKey(v))
			if(val.get(v))
				results.put(v, True.getInstance());
			else
				results.put(v, False.getInstance());
		else
			results.put(v, v);
	}

	@Override
	public void visitTrue(True t) {
		// Constants map to themselves.
		results.put(t, t);
	}

	@Override
	public void visitFalse(False f) {
		results.put(f, f);
	}

}
