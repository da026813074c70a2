/*
 * Common base for every circuit node: an int id plus an accept method for visitor dispatch.
 */
package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

public abstract class Element {

	protected int id;
	
	public void setID(int id) {
		this.id = id;
	}
	
	public int getID() {
		return this.id;
	}
	
	public abstract void accept(Visitor v);
}
