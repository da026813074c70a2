package spirals.cnf.util;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

/**
 * Each literal of the model assigns its own variable: negative means false, positive true.
 * The valuation is as wide as the largest variable; one left out of the model stays unassigned.
 */
public class Encoding {
	public static Valuation solToValuation(int[] model) {
		int nbVariables = 0;
		for(int literal : model) {
			nbVariables = Math.max(nbVariables, Math.abs(literal));
		}
		Valuation res = new Valuation(nbVariables);
		for(int i = 0; i < model.length; i++) {
			if(model[i] < 0) {
				res.addVariable(new Variable(-model[i]), false);
			}else {
				res.addVariable(new Variable(model[i]), true);
			}
		}
		return res;
	}
}
