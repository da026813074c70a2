package spirals.cnf.util;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

/**
 * Entry i of the model becomes variable i+1; negative means false, zero or positive true.
 */
public class Encoding {
	public static Valuation solToValuation(int[] model) {
		Valuation res = new Valuation(model.length);
		for(int i = 0; i < model.length; i++) {
			if(model[i] < 0) {
				res.addVariable(new Variable(i+1), false);
			}else {
				res.addVariable(new Variable(i+1), true);
			}
		}
		return res;
	}
}
