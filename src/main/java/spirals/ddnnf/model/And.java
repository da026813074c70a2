/*
 * Conjunction node of the circuit that holds its children in insertion order, dispatches visitors
 * to visitAnd and prints itself as AND(...) with comma-separated children.
 */
package spirals.ddnnf.model;

import java.util.LinkedList;
import java.util.List;

import spirals.ddnnf.model.visitor.Visitor;

public class And extends Element {

	protected LinkedList<Element> children;

	public And() {
		super();
		children = new LinkedList<Element>();
	}
	
	/**
	 * Copies the given elements in order into a new list, so later changes to that list do not
	 * reach this node.
	 */
	public And(List<Element> formulaElements) {
		super();
		children = new LinkedList<Element>();
		for (Element e : formulaElements) {
			children.addLast(e);
		}
	}

	public void addChildrenLast(Element e) {
		children.addLast(e);
	}

	@Override
	public void accept(Visitor v) {
		v.visitAnd(this);
	}

	/**
	 * Returns the live list, so edits made through it change this node.
	 */
	public LinkedList<Element> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		String elementsString = "";
		for (Element element : this.children) {
			// Only the first child printed is written without a leading comma.
			if (elementsString.isEmpty()) 
				elementsString += element.toString();
			else 
				elementsString += "," + element.toString();
		}
		return "AND(" + elementsString + ")";
	}

}
