/*
 * Reads a d-DNNF text file from the D4 compiler line by line and returns a Ddnnf rooted at node 1.
 * Gates are stored in a map keyed by their id. Edge lines look up those gates to attach children.
 * The fields currentLine and indexCurrentLine act as a shared cursor: getNextToken advances it, so
 * parseLine and the edge methods must read tokens in line order. Literals reuse one Variable per
 * absolute id.
 */
package spirals.ddnnf.d4Format;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.Ddnnf;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

/**
 * A parser to read DDNNF created by D4
 */
public class D4dDNNFTokenParser {

	/**
	 * The reader to read the DDNNF
	 */
	private BufferedReader reader;
	/**
	 * A map to save the nodes (key=id, value=node)
	 */
	private Map<Integer, Element> nodes;
	
	/**
	 * A map to save the terminal nodes of the tree (key=id, value=node)
	 */
	private Map<Integer, Variable> variables;	
	
	/**
	 * Creates one D4dDNNFParser instance
	 */
	public D4dDNNFTokenParser() {
	}
	
	public Ddnnf parse(String filepath, int nbVariables) throws IOException  {
		InputStream is = new FileInputStream(filepath);
		this.reader = new BufferedReader(new InputStreamReader(is));
		this.nodes = new HashMap<Integer, Element>();
		this.variables = new HashMap<Integer, Variable>();
		try {
			// The cursor is reset to 0 for each line; parseLine reads through currentLine rather
			// than its own argument.
			while ((this.currentLine = reader.readLine()) != null) {
				  this.indexCurrentLine = 0;
				  parseLine(this.currentLine);
				}
		} finally {
			reader.close();
		}
		// The root is whichever node was declared with id 1.
		return new Ddnnf(this.nodes.get(1), nbVariables, new Valuation(nbVariables));
	}
	
	String currentLine;
	int indexCurrentLine;

	// returns the text up to the next space and moves past that space
	protected String getNextToken() {
		int nextIndex = this.indexCurrentLine;
		// The scan stops at the first space or at the end of the line.
		for(; nextIndex < this.currentLine.length() && this.currentLine.charAt(nextIndex) != ' '; nextIndex ++);
		
		String result = this.currentLine.substring(this.indexCurrentLine, nextIndex);
		
		// The +1 skips the separating space. For example, in "o 3 0" the first call returns "o"
		// and leaves the index at 2, and the next call returns "3".
		indexCurrentLine = nextIndex + 1;
		
		return result;
	}

	/**
	 * A token that is not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	protected int getNextInt() {
		return Integer.parseInt(getNextToken());
	}

	protected void parseLine(String line) {
		// The first token decides the line type: a, o, f or t (in any case) declares a node, and
		// anything else is read as an edge.
		String token = getNextToken();
		if(token.toLowerCase().equals("a")) {
			int id = getNextInt();
			this.nodes.put(id, new And());
			this.nodes.get(id).setID(id);
		}
		else if(token.toLowerCase().equals("o")) {
			int id = getNextInt();
			this.nodes.put(id, new Or());
			this.nodes.get(id).setID(id);
		}
		else if(token.toLowerCase().equals("f")) {
			// The shared False and True instances are stored under the id, and no ID is set on
			// them.
			this.nodes.put(getNextInt(), False.getInstance());
		}
		else if(token.toLowerCase().equals("t")) {
			this.nodes.put(getNextInt(), True.getInstance());
		}
		else {
			// Edge lines read the parent id, then the child id; if the parent is neither And nor
			// Or, nothing else happens.
			int node1 = Integer.parseInt(token);
			int node2 = getNextInt();
			
			// visit the and edge
			if(this.nodes.get(node1) instanceof And)
				visitAndEdge(node1, node2);
			
			// visit the or edge
			if(this.nodes.get(node1) instanceof Or)
				visitOrEdge(node1, node2);
		}
	}

	protected void visitAndEdge(int node1, int node2) {
		((And)this.nodes.get(node1)).addChildrenLast(this.nodes.get(node2));
		
	}
	

	protected void visitOrEdge(int node1, int node2) {
		Or gate = ((Or)this.nodes.get(node1));
		
		Element node = this.nodes.get(node2);
		
		// the literals up to the terminating 0 are conjoined with the child node
		int id = getNextInt();
		// For "2 5 -3 4 0", Or node 2 gains And(node 5, Not(x3), x4); for "2 5 0", node 5 is added
		// directly.
		if(id != 0) {
			And res = new And();
			res.addChildrenLast(node);
			for(; id != 0; id = getNextInt()) {
				Element tmp = getVariable(id);
				if(id<0)
					tmp = new Not((Variable) tmp);
				res.addChildrenLast(tmp);
			}
			
			node = res; 
		}
		
		gate.addChildrenLast(node);
	}
	
	/**
	 * Consumes the same 0-terminated literal list as visitOrEdge from the current line.
	 */
	protected void visitDecisionGateEdge(int node1, int node2) {
		DecisionGate gate = ((DecisionGate)this.nodes.get(node1));
		if(gate.getVariable() == null)
			gate.setVariable(getVariable(node1));
		
		Element node = this.nodes.get(node2);
		
		int id = getNextInt();
		if(id != 0) {
			And res = new And();
			res.addChildrenLast(node);
			for(; id != 0; id = getNextInt()) {
				Element tmp = getVariable(id);
				if(id<0)
					tmp = new Not((Variable) tmp);
				res.addChildrenLast(tmp);
			}
			
			node = res; 
			return;
		}
	}
	
	public Variable getVariable(int id){
		// A literal and its negation map to one Variable, created on first use.
		if(id < 0)
			id = -id;
		
		if(!this.variables.containsKey(id)) {
			this.variables.put(id, new Variable(id));
		}
		return this.variables.get(id);
	}
}
