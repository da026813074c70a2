/*
 * Min-plus semiring over arbitrary-precision integers: star adds, plus keeps the smaller operand,
 * and zero is the neutral element of star.
 */
package spirals.ddnnf.model.semiring;

import java.math.BigInteger;

public class BigIntegerMinTropicalSemiring extends Semiring<BigInteger> {

	@Override
	public BigInteger star(BigInteger e1, BigInteger e2) {
		return e1.add(e2);
	}

	@Override
	public BigInteger plus( BigInteger e1, BigInteger e2) {
		// On a tie, e1 is returned.
		if(e1.compareTo(e2) <= 0)
			return e1;
		return e2;
	}

	@Override
	public BigInteger getNeutralStar() {
		return BigInteger.ZERO;
	}
}
