/*
 * Disjunction node that dispatches visitors to visitOr and exposes its children for traversal.
 */
package spirals.ddnnf.model;

import java.util.LinkedList;

import spirals.ddnnf.model.visitor.Visitor;

/**
 * Disjunction node. Children keep insertion order and are printed comma-separated.
 */
public class Or extends Element{

	protected LinkedList<Element> children;


	public Or() {
		super();
		children = new LinkedList<Element>();
	}

	public void addChildrenLast(Element e) {
		children.addLast(e);
	}
	
	@Override
	public void accept(Visitor v) {
		v.visitOr(this);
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
			// The first child is written without a leading comma.
			if (elementsString.isEmpty()) 
				elementsString += element.toString();
			else 
				elementsString += "," + element.toString();
		}
		return "OR(" + elementsString + ")";
	}

}
