package spirals.ddnnf.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Variable;

/**
 * Partial assignment of variables labelled from 1 to nbVariables, with one bit per variable in
 * each array.
 */
public class SetLongArray {

	protected int nbVariables;
	// variables that are in the set, encoded as a bitset
	long[] contains;
	// variables that are true or false, encoded as a bitset
	long[] assignement;

	public SetLongArray(int nbVariables) {
		super();
		this.nbVariables = nbVariables;
		// The +1 makes room for the highest label. Example: 64 variables give 2 words, 63 give 1.
		contains = new long[nbVariables/64+1];
		Arrays.fill(contains, 0);
		assignement = new long[contains.length];
		Arrays.fill(assignement,0);
	}

	/**
	 * Labels are 1-based: label 1 maps to word 0, bit 0, and label 65 to word 1, bit 0.
	 */
	protected int caseDiv(Variable v) {
		return (v.getLabel()-1)/64;
	}
	protected int caseMod(Variable v) {
		return (v.getLabel()-1)%64;
	}

	public boolean containsKey(Variable v) {
		if ( ((contains[caseDiv(v)] >> caseMod(v))&1) == 1  ) {
			return true;
		}
		return false;
	}

	/**
	 * does var assigned as a positive literal
	 * @param v
	 * @return if v is a positive literal
	 */
	public boolean get(Variable v) {
		// Absent variables also read false, so check containsKey first.
		if ( ((assignement[caseDiv(v)] >> caseMod(v))&1) == 1  ) {
			return true;
		}
		return false;
	}


	public void put(Variable var, boolean value) throws RuntimeException {
		// Reassigning the same value is allowed. A conflicting value throws before anything
		// changes.
		if( containsKey(var) && get(var) != value) {
			throw new RuntimeException("Variable "+var+" is already assigned to "+get(var));
		}
		contains[caseDiv(var)] |= (1L << caseMod(var));
		if ( value) {
			assignement[caseDiv(var)] |= (1L << caseMod(var));
		}
	}


	public void clear() {
		Arrays.fill(contains, 0);
		Arrays.fill(assignement, 0);
	}


	/**
	 * Both sets must have arrays of the same length.
	 */
	public void union(SetLongArray extension) {
		for ( int i = 0; i < contains.length; i++) {
			contains[i] |= extension.contains[i];
		}
		for ( int i = 0; i < assignement.length; i++) {
			assignement[i] |= extension.assignement[i];
		}
	}


	public void intersect(SetLongArray extension) {
		// Keeps only variables present in both with equal values. The assignement bits of the
		// dropped variables are cleared, so a later put reads them as new.
		for ( int i = 0; i < contains.length; i++) {
			contains[i] &= extension.contains[i];
			contains[i] &= ~( assignement[i] ^ extension.assignement[i]);
			assignement[i] &= contains[i];
		}
	}


	public int getNbVariables() {
		return nbVariables;
	}


	@Override
	public String toString() {
		return "Valuation [assignement=" + toBinaryString()
				+ "]";
	}


	public Set<Element> getValues() {
		Set<Element> result = new HashSet<Element>();
		for ( int i = 0; i < nbVariables;i++) {
			Variable v = new Variable(i+1);
			if ( containsKey(v) ) {
				if ( get(v) ) {
					result.add(v);
				} else {
					result.add(new Not(v));
				}
			}
		}
		return  result;
	}

	public String toBinaryString() {
		String result = "";
		for ( int i = 0; i < nbVariables;i++) {
			if ( containsKey(new Variable(i+1))) {
				if ( get(new Variable(i+1))) {
					result += "1";
				} else {
					result += "0";
				}
			} else {
				result += "?";
			}
		}
		return result;
	}
}
