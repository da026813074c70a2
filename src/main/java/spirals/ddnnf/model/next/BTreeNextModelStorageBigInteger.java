/*
 * B-tree storage for BigInteger results: each value is written as its decimal string and read back
 * with the BigInteger string constructor.
 */
package spirals.ddnnf.model.next;

import java.math.BigInteger;
import java.util.Comparator;

public class BTreeNextModelStorageBigInteger extends BTreeNextModelStorage<BigInteger>{

	public BTreeNextModelStorageBigInteger(Comparator<BigInteger> comparator) {
		super(comparator);
	}

	@Override
	public String serializeResult(BigInteger result) {
		return result.toString();
	}

	@Override
	public BigInteger loadResult(String data) {
		return new BigInteger(data);
	}

}
