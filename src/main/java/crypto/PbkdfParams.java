/*
 * Holds the algorithm, provider, salt, iteration count and optional key for key derivation. Only
 * algorithm, iterations and salt can be read, and the salt array is kept and returned by
 * reference.
 */
package crypto;

public class PbkdfParams {
    protected String algorithm;
    protected String provider;
    protected byte[] salt;
    protected int iterations;
    protected byte[] key;

    public PbkdfParams(String algorithm, String provider, byte[] salt, int iterations) {
        this(algorithm, provider, salt, iterations, null);
    }

    public PbkdfParams(String algorithm, String provider, byte[] salt, int iterations, byte[] key) {
        this.algorithm = algorithm;
        this.provider = provider;
        this.salt = salt;
        this.iterations = iterations;
        this.key = key;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getIterations() {
        return iterations;
    }

    public byte[] getSalt() {
        return salt;
    }
}
