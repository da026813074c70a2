/*
 * Base for the constant leaves: it fixes the node id at construction and stores a literal string
 * that toString returns and equals compares.
 */
package spirals.ddnnf.model;

public abstract class BooleanNode extends Element {

	private String literal;

	public BooleanNode(int id, String literal) {
		super();
		setID(id);
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BooleanNode) {
			if (this.literal==((BooleanNode) obj).getLiteral())
				return true;
			else 
				return false;
		} else
			return false;
	}

	@Override
	public String toString() {
		return literal;
	}
}
