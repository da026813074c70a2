/*
 * Holds a set of variables in a HashSet; nbVariables only bounds the label range that
 * toBinaryString and toString walk.
 */
package spirals.ddnnf.util;

import java.util.HashSet;
import java.util.Set;

import spirals.ddnnf.model.Variable;

public class SetOfVariables {

	protected int nbVariables;
	// variables that are in the set
	Set<Variable> vars;

	public SetOfVariables(int nbVariables) {
		super();
		this.nbVariables = nbVariables;
		vars = new HashSet<Variable>();
	}

	

	public boolean containsKey(Variable v) {
		return vars.contains(v);
	}

	public void add(Variable var) {
		vars.add(var);
	}


	public void clear() {
		vars.clear();
	}


	public void union(SetOfVariables extension) {
		vars.addAll(extension.vars);
	}


	public int getNbVariables() {
		return nbVariables;
	}


	@Override
	public String toString() {
		return "Valuation [assignement=" + toBinaryString()
				+ "]";
	}


	/**
	 * Returns the internal set itself, so changes made by the caller alter this object.
	 */
	public Set<Variable> getValues() {
		return vars;
	}

	/**
	 * Emits one character per label from 1 to nbVariables: 1 when a newly built Variable with that
	 * label is found in the set, ? otherwise.
	 */
	public String toBinaryString() {
		String result = "";
		for ( int i = 0; i < nbVariables;i++) {
			if ( containsKey(new Variable(i+1))) {
					result += "1";					
			} else {
				result += "?";
			}
		}
		return result;
	}
}
