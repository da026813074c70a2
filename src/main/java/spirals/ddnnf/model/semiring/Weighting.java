package spirals.ddnnf.model.semiring;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

/**
 * A weighting defined on a set of variables a value in a {@code Semiring T}.
 * Then, this set of values is interpreted as a function from the set
 * of variables to a set of values closing this function by the 
 * multiplication of the members of the semiring. 
 * 
 * Actually, there are two sets of values, one associated to the positive
 * value and another to the negative ones.
 * For ease of use, if no value is associated with a variable, a default
 * value is assigned, one for the true value, another one for the false value.
 * 
 * Moreover, this class provides the most adequate value for each variable,
 * that is the value whose weight equals the semiring addition of both weights.
 *  
 * @param <T>	the type of the values of the semiring
 */
public class Weighting<T> {
	
	/**
	 * Bounds getValuationWeight, which only looks at variables numbered 1 to nbVariables.
	 */
	protected int nbVariables;
	
	protected T defaultPresentWeight;
	protected Map<Variable, T> presentWeights;
	
	protected T defaultAbsentWeight;
	protected Map<Variable, T> absentWeights;
	
	public Weighting(int nbVariables, T defaultPresentWeight, T defaultAbsentWeight) {
		presentWeights = new HashMap<>();
		absentWeights = new HashMap<>();
		this.nbVariables = nbVariables;
		this.defaultPresentWeight = defaultPresentWeight;
		this.defaultAbsentWeight = defaultAbsentWeight;
	}
	
	/**
	 * Get the weight associated with a variable and a polarity
	 * 
	 * @param v			the variable
	 * @param value		the polarity
	 * @return			the weight associated with the parameters {@code v} and {@code value}. If
	 * 					no weight are associated, the default weight is returned 
	 */
	public T getWeight(Variable v, boolean value) {
		if(value) {
			// Tested with containsKey rather than a null check, so a variable explicitly mapped to
			// null returns null, not the default.
			if(!presentWeights.containsKey(v))
				return defaultPresentWeight;
			return presentWeights.get(v);
		} else {
			if(!absentWeights.containsKey(v))
				return defaultAbsentWeight;
			return absentWeights.get(v);
		}
	}
	
	/**
	 * Set the weight associated with a variable and a polarity
	 * to value {@code w}.
	 * 
	 * @param v			the variable
	 * @param value		the polarity
	 * @param w			the weight to set
	 */
	public void setWeight(Variable v, boolean value, T w) {
		if(value) {
			presentWeights.put(v, w);
		} else {
			absentWeights.put(v, w);
		}
	}
	
	/**
	 * Set all the weights knowing the default values and 
	 * the specific values.
	 * 
	 * @param defaultPresentWeight	default value of the positive polarities
	 * @param presentWeights		other values of the positive polarities
	 * @param defaultAbsentWeight	default value of the negative polarities
	 * @param absentWeights			other values of the negative polarities
	 */
	public void setWeight(
			T defaultPresentWeight,
			Map<Variable, T> presentWeights,
			T defaultAbsentWeight,
			Map<Variable, T> absentWeights) {
		this.defaultPresentWeight = defaultPresentWeight;
		// The maps are kept as given, not copied, so later setWeight calls write into the caller's
		// maps.
		this.presentWeights = presentWeights;
		this.defaultAbsentWeight = defaultAbsentWeight;
		this.absentWeights = absentWeights;
	}
	
	/**
	 * Get the default value of the positive polarities
	 * 
	 * @return	the default value of the positive polarities
	 */
	public T getDefaultPositiveWeight() {
		return defaultPresentWeight;
	}
	
	/**
	 * Set the default value of the positive polarities
	 * to value {@code w}.
	 * 
	 * @param w	the new default value of the positive polarities
	 */
	public void setDefaultPositiveWeight(T w) {
		this.defaultPresentWeight = w;
	}
	
	/**
	 * Get the default value of the negative polarities
	 * 
	 * @return	the default value of the negative polarities
	 */
	public T getDefaultNegativeWeight() {
		return defaultAbsentWeight;
	}
	
	/**
	 * Set the default value of the negative polarities
	 * to value {@code w}.
	 * 
	 * @param w the new default value of the negative polarities
	 */
	public void setDefaultNegativeWeight(T w) {
		this.defaultAbsentWeight = w;
	}
	
	/**
	 * Compute the multiplication of all weights of the variables 
	 * assigned in the given valuation {@code val}.
	 * 
	 * @param val	the valuation from which we want the set of variables 'mulitplied' by their weights. 
	 * @param ring  the semiring indicating how to multiply
	 * @return		the weight of the valuation {@code val}.
	 */
	public T getValuationWeight(Valuation val, Semiring<T> ring) {
		// Starts from the star neutral, so a valuation with no assigned variables weighs
		// getNeutralStar(), which is 0 for the tropical semirings.
		T totalWeight = ring.getNeutralStar();
		// Entries outside 1..nbVariables are ignored. Example with max-plus: x1=true weighs 3 and
		// x2=false weighs 1, so the total is 0+3+1=4.
		for (int i = 1; i < nbVariables + 1; i++) {
			Variable v = new Variable(i);
			if(val.containsKey(v))
				totalWeight = ring.star(totalWeight, this.getWeight(v, val.get(v)));
		}
		return totalWeight;
	}
	
	/**
	 * Complete a partial valuation with the most adequate values for each variables in the set
	 * 
	 * @param val			the partial valuation
	 * @param ring			semiring associated with the weights;
	 * @param vars			the variables to assign the most adequate value
	 */
	public void completeOptimaly(Valuation val, Semiring<T> ring, Set<Variable> vars) {
		for (Variable v : vars) {
			T presentVariable = this.getWeight(v, true);
			T absentVariable = this.getWeight(v, false);
			// The polarity whose weight equals the semiring sum wins, and a tie picks true.
			// Example with max-plus: true 2 and false 5 give 5, so false is chosen.
			T adequacy = ring.plus(presentVariable, absentVariable);
			if(adequacy.equals(presentVariable))
				val.addVariable(v, true);
			else 
				val.addVariable(v, false);
		}		
	}
	
	public int getNbVariables() {
		return nbVariables;
	}
}
