/*
 * Draws a BigInteger in [0, n) for positive n by reducing a random value 128 bits wider than n
 * modulo n.
 */
package spirals.ddnnf.util;

import java.math.BigInteger;
import java.util.Random;

public class BigIntergerRandom {

    protected Random rnd;
    
    public BigIntergerRandom() {
	rnd = new Random();
    }

    public BigInteger nextBigInteger(BigInteger n){
	return new BigInteger(n.bitLength()+128,rnd).remainder(n);
    }
}
