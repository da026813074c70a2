package spirals.ddnnf.d4Format;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

import spirals.ddnnf.d4Format.antlr4.ddnnfBaseVisitor;
import spirals.ddnnf.d4Format.antlr4.ddnnfLexer;
import spirals.ddnnf.d4Format.antlr4.ddnnfParser;
import spirals.ddnnf.model.And;
import spirals.ddnnf.model.Ddnnf;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

public class D4dDNNFANTLRParser extends ddnnfBaseVisitor<Object> {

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
	public D4dDNNFANTLRParser() {
	}

	public Ddnnf parse(String filepath, int nbVariables) throws IOException {
		CharStream inputStream;
		try (InputStream is = new FileInputStream(filepath);
				Reader isr = new InputStreamReader(is, Charset.defaultCharset().name())) {
			inputStream = CharStreams.fromReader(isr);
		}
		ddnnfLexer lexer = new ddnnfLexer(inputStream);
		CommonTokenStream commonTokenStream = new CommonTokenStream(lexer);
		ddnnfParser parser = new ddnnfParser(commonTokenStream);
		this.nodes = new HashMap<Integer, Element>();
		this.variables = new HashMap<Integer, Variable>();
		visitDdnnf(parser.ddnnf());
		// The root of the returned Ddnnf is the node declared with id 1; if no node has id 1 the
		// root is null.
		return new Ddnnf(this.nodes.get(1), nbVariables, new Valuation(nbVariables));
	}
	
	/**
	 * Called when the ddnnf rule is matched
	 * @param ctx The ddnnf context
	 */
	@Override
	public Object visitDdnnf(ddnnfParser.DdnnfContext ctx) {
		// All nodes are built before any edge is wired, so an edge may name nodes declared
		// anywhere in the file.
		for(ddnnfParser.NodeContext n : ctx.node())
			visitNode(n);

		for(ddnnfParser.EdgeContext e : ctx.edge())
			visitEdge(e);
		
		return null;
	}
	
	/**
	 * Called when the node rule is matched
	 * @param ctx The node context
	 */
	@Override
	public Object visitNode(ddnnfParser.NodeContext ctx) {
		// The first integer of a node rule is its id; a later declaration with the same id
		// replaces the earlier node in the map.
		int id = (int) visitInteger(ctx.integer(0));
		
		if(ctx.KW_A() != null)
			this.nodes.put(id, new And());
		
		if(ctx.KW_F() != null)
			this.nodes.put(id, False.getInstance());
		
		if(ctx.KW_O() != null)
			this.nodes.put(id, new Or());
		
		if(ctx.KW_T() != null)
			this.nodes.put(id, True.getInstance());
		
		this.nodes.get(id).setID(id);
		
		return null;
	}

	/**
	 * Called when the edge rule is matched
	 * @param ctx The edge context
	 */
	@Override
	public Object visitEdge(ddnnfParser.EdgeContext ctx) {
		// Edges whose source node is neither And nor Or add nothing.
		int node1 = (int) visitInteger(ctx.integer(0));
		int node2 = (int) visitInteger(ctx.integer(1));
		
		// visit the and edge
		if(this.nodes.get(node1) instanceof And)
			visitAndEdge(ctx, node1, node2);
		
		// visit the or edge
		if(this.nodes.get(node1) instanceof Or)
			visitOrEdge(ctx, node1, node2);
		
		return null;
	}

	/**
	 * Called when one edge rule is matched and the node1 is a And gate
	 * @param ctx The edge context a node2 The second node of the edge
	 */

	protected void visitAndEdge(ddnnfParser.EdgeContext ctx, int node1, int node2) {
		((And)this.nodes.get(node1)).addChildrenLast(this.nodes.get(node2));
		
	}
	
	/**
	 * Called when one edge rule is matched and the node1 is a Or gate
	 * @param ctx The edge context and node2 The second node of the edge
	 */
	protected void visitOrEdge(ddnnfParser.EdgeContext ctx, int node1, int node2) {
		Or gate = ((Or)this.nodes.get(node1));
		
		Element node = this.nodes.get(node2);
		
		// literals after the two node ids are conjoined with the child node
		if(ctx.integer().size() > 2) {
			// Example: an edge with integers 1 2 3 -4 gives Or 1 the child And(node 2, variable 3,
			// Not variable 4).
			And res = new And();
			res.addChildrenLast(node);
			for(int i = 2; i < ctx.integer().size(); i++) {
				int id = (int) visitInteger(ctx.integer(i));
				Element tmp = getVariable(id);
				// A negative literal wraps the shared variable of its absolute id in a new Not, so
				// the Variable itself stays positive.
				if(id<0)
					tmp = new Not((Variable) tmp);
				res.addChildrenLast(tmp);
			}
			
			node = res; 
		}
		
		gate.addChildrenLast(node);
	}
	
	/**
	 * Called to create a new variable node
	 * @param id The variable id
	 */
	public Variable getVariable(int id){
		if(id < 0)
			id = -id;
		
		// 3 and -3 map to the same Variable, so all literals of one variable share one instance.
		if(!this.variables.containsKey(id)) {
			this.variables.put(id, new Variable(id));
		}
		return this.variables.get(id);
	}

	/**
	 * Called when the integer rule is matched
	 * @param ctx The ingeger context
	 */
	@Override
	public Object visitInteger(ddnnfParser.IntegerContext ctx) {
		
		// MINUS is a separate token, so the sign is applied after parsing the digits; digits above
		// Integer.MAX_VALUE throw NumberFormatException.
		if(ctx.MINUS() != null)
			return -Integer.parseInt(ctx.UNSIGNEDINTEGER().getText());
		
		return Integer.parseInt(ctx.UNSIGNEDINTEGER().getText());
	}

}
