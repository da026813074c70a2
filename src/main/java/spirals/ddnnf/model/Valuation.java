/*
 * Partial assignment of variables 1 to nbVariables, stored as two bitsets in long words: contains
 * marks the assigned variables and assignement holds their truth values. Variable v sits in word
 * (v - 1) / 64 at bit (v - 1) % 64. Callers fill it with addVariable, setVariables or
 * extendsValuation and read it with containsKey and get.
 */
package spirals.ddnnf.model;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class Valuation {

	protected int nbVariables;
	
	long[] contains;
	long[] assignement;
	
	public Valuation(int nbVariables) {
		this.nbVariables = nbVariables;
		// One word more than nbVariables / 64 is allocated: 64 variables give 2 words, with
		// variable 64 at word 0 bit 63 and variable 65 at word 1 bit 0.
		contains = new long[nbVariables / 64 + 1];
		java.util.Arrays.fill(contains, 0);
		assignement = new long[contains.length];
		java.util.Arrays.fill(assignement, 0);
	}

	protected int caseDiv(Variable v) {
		return (v.label - 1) / 64;
	}

	protected int caseMod(Variable v) {
		return (v.label - 1) % 64;
	}

	public boolean containsKey(Variable v) {
		// Shifts the word so the variable's bit lands at position 0, then tests it.
		if (((contains[caseDiv(v)] >> caseMod(v)) & 1) == 1)
			return true;
		else
			return false;
	}

	public boolean get(Variable v) {
		if (((assignement[caseDiv(v)] >> caseMod(v)) & 1) == 1)
			return true;
		else
			return false;
	}

	/**
	 * Assigning the same value twice is allowed, while a different value throws; a false value
	 * only sets the contains bit.
	 */
	public void addVariable(Variable var, boolean value) throws RuntimeException {
		if (containsKey(var)) {
			if (get(var) != value)
				throw new RuntimeException("Variable " + var	+ " is already assigned to " + get(var));
		}
		contains[caseDiv(var)] = contains[caseDiv(var)] | (1l << caseMod(var));
		if (value)
			assignement[caseDiv(var)] |= (1l << caseMod(var));

	}
	
	public void clear() {
		java.util.Arrays.fill(contains, 0);
		java.util.Arrays.fill(assignement, 0);
	}

	/**
	 * Gives bit i of index to the i-th smallest variable: for {3, 7} and index 2, binary 10,
	 * variable 3 gets false and variable 7 gets true.
	 */
	public void setVariables(Set<Variable> vars, BigInteger index) {
		TreeSet<Variable> workingCopy = new TreeSet<Variable>(vars);
		for (int i = 0; i < vars.size(); i++) {
			Variable v = workingCopy.first();
			workingCopy.remove(v);
			addVariable(v, index.testBit(i));
		}
	}
	
	/**
	 * Each unassigned variable gets true or false with roughly even odds from Math.random.
	 */
	public void randomlyComplete() {
		for (int i = 1; i < nbVariables+1; i++) {
			Variable tmp = new Variable(i);
			if (!this.containsKey(tmp)) {
				if (Math.random() < 0.5)
					this.addVariable(tmp, true);
				else
					this.addVariable(tmp, false);
			}
		}
	}

	/**
	 * Merges by a bitwise or over this object's word count, so the extension must have at least as
	 * many words; a variable assigned on either side ends up assigned.
	 */
	public void extendsValuation(Valuation extension) {
		
		for (int i = 0; i < contains.length; i++) {
			contains[i] = contains[i] | extension.contains[i];
		}
		
		for (int i = 0; i < assignement.length; i++) {
			assignement[i] = assignement[i] | extension.assignement[i];
		}
	}

	public int getNbVariables() {
		return nbVariables;
	}

	/**
	 * Prints " xi " for true, "-xi " for false and "?xi " for unassigned.
	 */
	@Override
	public String toString() {
		String result = "";
		for (int i = 0; i < nbVariables; i++) {
			if (this.containsKey(new Variable(i+1))) {
				if (this.get(new Variable(i+1)))
					result += " x" + (i + 1) + " ";
				else
					result += "-x" + (i + 1) + " ";
			} else 
				result += "?x" + (i + 1) + " ";
		}
		
		return result;
	}
	
	public String toBinaryString() {
		String result = "";
		for (int i = 0; i < nbVariables; i++) {
			if (this.containsKey(new Variable(i+1)))
				if (this.get(new Variable(i+1)))
					result += "1";
				else
					result += "0";
			else 
				result += "?";
		}
		return result;
	}
}
