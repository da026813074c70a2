package spirals.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

/**
 * Maps literals to strings loaded from a file, and turns a Valuation into the list of strings for
 * its literals.
 */
public class MappingFacade {

	/*
	 * HashMap to store the variable, key:Integer is a literal,
	 * value:String can be anything.
	 */
	protected Map<Integer, String> mapping;
	/*
	 * The number of variable in the mapping
	 */
	protected int nbVariables;
	/*
	 * Variables to parse the mapping
	 */
	String currentLine;
	/**
	 * Parsing cursor into currentLine, shared by loadFromFile and getNextToken. The parse state
	 * lives in the instance, so two loads must not overlap.
	 */
	int indexCurrentLine;
	
	
	
	public MappingFacade(BigInteger nbVariables) {
		this.nbVariables = nbVariables.intValue();
		this.mapping = new HashMap<Integer, String>();
	}
	
	
	
	public Object execute(String method, List<Object> args) {
		if(method.equals("load_map")) {
			return loadMap(args);
		}
		
		if(method.equals("apply")) {
			return apply(args);
		}
		
		System.err.println("Unknown method: "+method);
		return null;	
	}
	
	public boolean loadMap(List<Object> args) {
		if(args.size() != 1 || !(args.get(0) instanceof String)) {
			System.err.println("Uncorrect usage of load map");
			return false;
		}
		
		try {
			this.loadFromFile((String)args.get(0));
		} catch (IOException e) {
			System.err.println("Exception while loading the map: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Fill the HashMap from a file.
	 * @param inputFile - the filename of the file containing the map.
	 * @throws IOException 
	 */
	public void loadFromFile(String inputFile) throws IOException {
		// Each line holds an integer literal, spaces, then the value text. For example, "-3 red"
		// maps -3 to "red". A later line with the same literal replaces the earlier one.
		// A line with the literal alone maps it to the empty text.
		try (InputStream is = new FileInputStream(inputFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			// Parse the file line by line		
			while((this.currentLine = reader.readLine()) != null) {
				// First element is the variable
			
				// Reset the index 
				this.indexCurrentLine = 0;
				int var = Integer.parseInt(this.getNextToken());
				// Now the rest of the line is the value of this var
				while(this.indexCurrentLine < this.currentLine.length() &&
						this.currentLine.charAt(this.indexCurrentLine) == ' ') {
					this.indexCurrentLine++;
				}
				String value = this.currentLine.substring(this.indexCurrentLine);
				// and add it in the mapping
				this.mapping.put(var,  value);
			}
		}
	}
	
	protected String getNextToken() {
		int nextIndex = this.indexCurrentLine;
		while(nextIndex < this.currentLine.length() &&
				this.currentLine.charAt(nextIndex) != ' ') {
			nextIndex++;
		}
		String result = this.currentLine.substring(this.indexCurrentLine, nextIndex);
		// The +1 skips the space that ended the token, if a space ended it.
		this.indexCurrentLine = Math.min(nextIndex + 1, this.currentLine.length());
		return result;
	}
	
	
	/**
	 * Apply the mapping to transform a model into a list of values.
	 * @param args - a list holding the model
	 */
	public List<String> apply(List<Object> args) {		
		if(args.size() != 1 || !(args.get(0) instanceof Valuation)) {
			System.err.println("Uncorrect usage of apply");
			return null;
		}
		Valuation v = (Valuation)args.get(0);
		LinkedList<String> result = new LinkedList<String>();
		// Variable i looks up key i when true and key -i when false. For example, variable 2 set
		// false uses key -2. A literal without an entry adds nothing.
		for(int i = 1 ; i <= this.nbVariables ; i++) {
			if(v.get(new Variable(i))) {				
				if(this.mapping.containsKey(i)) {
					result.addLast(this.mapping.get(i));
				}
			}
			else {
				if(this.mapping.containsKey(-i)) {
					result.addLast(this.mapping.get(-i));
				}
			}
		}
		return result;
	}
	
	
}
