package spirals.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.List;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.BigIntegerMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Weighting;

/**
 * Wraps one BigInteger weighting and runs named commands on it. Both default weights start at
 * zero. The line cursor fields are shared instance state, so only one load can run at a time.
 */
public class WeightingFacade {

	protected int nbVariables; // The number of variable in the weighting

	protected Weighting<BigInteger> weighting; // The weighting

	String currentLine; // current line of the file being read

	int indexCurrentLine; // current position in line of the file being read

	public WeightingFacade(BigInteger nbVariables) {
		this.nbVariables = nbVariables.intValue();
		this.weighting = new Weighting<BigInteger>(nbVariables.intValue(), BigInteger.ZERO, BigInteger.ZERO);
	}

	/**
	 * Returns the handler's result. An unknown method name is reported on stderr and gives null.
	 */
	public Object execute(String method, List<Object> args) {
		// Commands relating to loading and editing the weighting
		if (method.equals("load_weights")) {
			return loadWeights(args);
		} else if (method.equals("set_weight")) {
			return setWeight(args);
		} else if (method.equals("set_default_positive_weight")) {
			return setDefaultPositiveWeight(args);
		} else if (method.equals("set_default_negative_weight")) {
			return setDefaultNegativeWeight(args);
		}
		// Commands relating to computing with the weighting
		else if (method.equals("get_weight")) {
			return getWeight(args);
		} else { // Commands that are unknows
			System.err.println("Unknown method: " + method);
			return null;
		}
	}

	/**
	 * Bad argument shape or an IOException gives false instead of throwing. Lines read before an
	 * IOException stay applied.
	 */
	public boolean loadWeights(List<Object> args) {
		// Checks if the arguments have the correct type
		if (!(args.size() == 1 && args.get(0) instanceof String)) {
			System.err.println("Uncorrect usage of load_weights");
			return false;
		}

		// Retrieves the arguments
		String inputFile = (String) args.get(0);

		// Performs the operation
		try {
			loadFromFile(inputFile);
			return true;
		} catch (IOException e) {
			System.err.println("Exception while loading weights: " + e.getMessage());
			return false;
		}
	}

	public void loadFromFile(String inputFile) throws IOException {
		// Create the input stream from the file and splits it into lines
		InputStream is = new FileInputStream(inputFile);
		// Closing the reader also closes the FileInputStream it wraps.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			// Loops over all lines, that represent weights
			while ((currentLine = reader.readLine()) != null) {
				indexCurrentLine = 0;
				// Each line is "<literal> <weight>", separated by single spaces. For example, "-3
				// 7" sets variable 3's negative weight to 7.
				int var = Integer.parseInt(getNextToken());
				BigInteger weight = new BigInteger(getNextToken());
				// Math.max(var, -var) is the variable index. Only var > 0 counts as positive, so a
				// literal of 0 lands on the negative side.
				weighting.setWeight(new Variable(Math.max(var, -var)), var > 0, weight);
			}
		}
	}

	/**
	 * Returns the text from the cursor up to the next space or the end of the line, then moves the
	 * cursor past that space. On "5 12" the calls give "5" (cursor 2), then "12" (cursor 5). Two
	 * spaces in a row yield an empty token.
	 */
	protected String getNextToken() {
		// Find the first space after our position
		int nextIndex = indexCurrentLine;
		while (nextIndex < currentLine.length() && currentLine.charAt(nextIndex) != ' ') {
			nextIndex++;
		}

		// Extract the token
		String result = currentLine.substring(indexCurrentLine, nextIndex);

		// Change the pointer and returns the token
		indexCurrentLine = nextIndex + 1;
		return result;
	}

	/**
	 * The argument must be a BigInteger; other numeric types are rejected with false.
	 */
	public Boolean setDefaultPositiveWeight(List<Object> args) {
		// Checks if the arguments have the correct type
		if (!(args.size() == 1 && args.get(0) instanceof BigInteger)) {
			System.err.println("Uncorrect usage of set_default_positive_weight");
			return false;
		}

		// Retrieves the arguments
		BigInteger defaultValue = (BigInteger) args.get(0);

		// Performs the operation
		weighting.setDefaultPositiveWeight(defaultValue);
		return true;
	}

	public Boolean setDefaultNegativeWeight(List<Object> args) {
		// Checks if the arguments have the correct type
		if (!(args.size() == 1 && args.get(0) instanceof BigInteger)) {
			System.err.println("Uncorrect usage of set_default_negative_weight");
			return false;
		}

		// Retrieves the arguments
		BigInteger defaultValue = (BigInteger) args.get(0);

		// Performs the operation
		weighting.setDefaultNegativeWeight(defaultValue);
		return true;
	}

	public Boolean setWeight(List<Object> args) {
		// Checks if the arguments have the correct type
		if (!(args.size() == 3 && args.get(0) instanceof BigInteger && args.get(1) instanceof Boolean
				&& args.get(2) instanceof BigInteger)) {
			System.err.println("Uncorrect usage of set_weight");
			return false;
		}

		// Retrieves the arguments
		Variable v = new Variable(((BigInteger) args.get(0)).intValue());
		boolean isPositive = (Boolean) args.get(1);
		BigInteger weight = (BigInteger) args.get(2);

		// Performs the operation
		weighting.setWeight(v, isPositive, weight);
		return true;
	}

	/**
	 * Weights are combined in the min-tropical semiring. A wrong argument gives null.
	 */
	public BigInteger getWeight(List<Object> args) {
		// Checks if the arguments have the correct type
		if (!(args.size() == 1 && args.get(0) instanceof Valuation)) {
			System.err.println("Uncorrect usage of get_weight");
			return null;
		}

		// Retrieves the arguments
		Valuation v = (Valuation) args.get(0);

		// Performs the operation
		return getWeighting().getValuationWeight(v, new BigIntegerMinTropicalSemiring());
	}

	public Weighting<BigInteger> getWeighting() {
		return weighting;
	}

}
