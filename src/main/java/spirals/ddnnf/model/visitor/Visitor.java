/*
 * Declares the double-dispatch contract for evaluating a d-DNNF circuit: a node's accept calls the
 * visit method for its kind, and getResult returns the value of type S computed for a node, with
 * storage left to implementations.
 */
package spirals.ddnnf.model.visitor;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Variable;

public abstract class Visitor<S> {

    public abstract S getResult(Element e);

    public abstract void visitAnd(And a);

    public abstract void visitOr(Or o);

    public abstract void visitDG(DecisionGate dg);

    public abstract void visitNot(Not n);

    public abstract void visitVariable(Variable v);

    public abstract void visitTrue(True t);

	public abstract void visitFalse(False f);
}
