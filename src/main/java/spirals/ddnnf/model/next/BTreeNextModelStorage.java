/*
 * Keeps each element's history of next results in a B-tree index on disk, in a temporary file,
 * while the ranked options and counters stay in the inherited in-memory maps. Each element gets an
 * integer id in the order it is first seen, so a key can be the text "id,idx". A result is written
 * as text and parsed back by getResult, and subclasses decide how the value itself becomes a
 * string. getNext answers from this history first; otherwise, for And, DecisionGate and Or
 * elements, getNextMin pops the next minimum and records it.
 */
package spirals.ddnnf.model.next;

import btree4j.BTreeException;
import btree4j.BTreeIndex;
import btree4j.Value;
import btree4j.utils.io.FileUtils;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.util.Pair;

public abstract class BTreeNextModelStorage<T> extends NextModelStorage<T>{

	/**
	 * Ids are handed out by getID in first-seen order and live only in this map, so stored keys
	 * are meaningful only within this instance.
	 */
	protected Map<Element,Integer> ids= new HashMap<>();
	protected Integer nextID = 0;
	protected BTreeIndex btree;
	
	
	public BTreeNextModelStorage(Comparator<T> comparator){
		super.initStorage(comparator);
		initBTree();
	}
	
	public int getID(Element e){
		if(!ids.containsKey(e)){
			ids.put(e, nextID++);
		}
		return ids.get(e);
	}
	
	@Override
	public void init(Element e) {
		super.init(e);
	}
	
	public void initBTree(){
		File tmpDir=FileUtils.getTempDir();
		if(!tmpDir.exists()){
			throw new RuntimeException("TempDir doesn't exists");
		}
		Random r = new Random();
		// The random double in the name makes it unlikely that two instances share one index file,
		// and deleteOnExit removes the file when the JVM exits.
		File tmpFile=new File(tmpDir,"BIndexFile"+r.nextDouble()+".idx");
		tmpFile.deleteOnExit();
		
		if(tmpFile.exists()){
			tmpFile.delete();
		}
		btree=new BTreeIndex(tmpFile);
		try {
			btree.init(false);
		} catch (BTreeException e) {
			throw new RuntimeException("Error initializing the btree");
		}
	}
	
	public int getFirstChildPointer(And element){
		return firstChildPointer.get(element);
	}

	public abstract String serializeResult(T result);
	public abstract T loadResult(String data);
	
	/**
	 * The key is "id,idx"; for example, an element with id 3 at index 2 gives "3,2".
	 */
	protected Value getKey(Pair<Element, Integer> pair){
		return new Value(getID(pair.element1)+","+pair.element2);
	}
	
	// Stored as "idx1,idx2:serializedValue", or "null" when there is no result
	protected Value getValue(NextState<T> result){
		if(result == null){
			return new Value("null");
		}
		return new Value(result.getDecision().element1 + "," + result.getDecision().element2 + ":" + serializeResult(result.getValue()));
	}
	
	@Override
	public void putInHistory(Element e, int idx, NextState<T> result) {
		try {
			btree.putValue(getKey(new Pair<>(e,  idx)), getValue(result));
		} catch (BTreeException err) {
			err.printStackTrace();
			throw new RuntimeException("Error inserting");
		}
	}
	
	@Override
	public NextState<T> getResult(Element element, int idx) {
		try {
			Value value = btree.getValue(getKey(new Pair<>(element,  idx)));
			if(value == null){
				return null;
			}
			String v = value.toString();
			if(v.equals("null")){
				return null;
			}
			// For a stored "4,1:17", idx1 is 4, idx2 is 1, and the text after the colon, "17",
			// goes to loadResult.
			int idx1 = Integer.parseInt(v.split(",")[0]);
			int idx2 = Integer.parseInt(v.split(",")[1].split(":")[0]);
			
			T res = loadResult(v.split(":")[1]);
			
			return new NextState<>(res, new Pair<>(idx1,  idx2));
		} catch (NumberFormatException | BTreeException e) {
			e.printStackTrace();
			throw new RuntimeException("Error in btree with get " + e.getLocalizedMessage());
		}
	}
	
	@Override
	public NextState<T> getNext(Element element, int idx) {
		NextState<T> result = getResult(element, idx);
		if(result != null){
			return result;
		}
		if(element instanceof And || element instanceof DecisionGate || element instanceof Or){
			return getNextMin(element);	
		}
		return null;
	}
	
}
