/*
 * Solves a hash puzzle: it searches for a nonce whose SHA-1 over token + resource + nonce begins
 * with at least the header's bits zero bits. setHeader parses the header string, getSolution runs
 * the search, and withSolution returns a new header carrying the answer as its fourth field.
 * Without a parsed header getSolution returns a fixed string and withSolution returns null.
 */
package app.security.proofofwork;

import android.util.Log;

import com.mivevex.shared.util.BCLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProofOfWork {
    /**
     * Stays null until setHeader parses a value; a failed parse keeps the previous one.
     */
    public ProofOfWorkHeader header;

    public String getSolution(String token) {
        if (header != null) {
            return findNonce(token, header.version, header.bits, header.resource);
        } else {
            return "n0pe";
        }
    }

    public String findNonce(String token, int version, int bits, String resource) {
        // nonce is inputted to a sha1 hash much like a password
        if (bits == 0) return "noop";
        // Zero difficulty returns a fixed answer without hashing.
        byte[] result;
        String nonce = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            int counter = 0;
            while (nonce == null) {
                // Counter written in base 36, e.g. 35 -> "z", 36 -> "10".
                String tryNonce = Integer.toString(counter, 36);
                String input = token + resource + tryNonce;

                // getBytes uses the platform default charset.
                digest.update(input.getBytes());
                result = digest.digest();
                digest.reset();

                // Count the leading zero bits of the digest
                int zeroBits = 0;
                // Bytes are signed: negative means the top bit is set (no zeros), 0 gives 8, and
                // the ranges give 7 down to 1. Counting stops at the first byte that is not all
                // zero, e.g. digest 00 00 1F... gives 8 + 8 + 3 = 19.
                for (int x = 0; x < result.length; x++) {
                    int b = 0;
                    if (result[x] < 0) {
                        // High bit set: no leading zeros
                    } else if (result[x] < 1) {
                        b = 8;
                    } else if (result[x] < 2) {
                        b = 7;
                    } else if (result[x] < 4) {
                        b = 6;
                    } else if (result[x] < 8) {
                        b = 5;
                    } else if (result[x] < 16) {
                        b = 4;
                    } else if (result[x] < 32) {
                        b = 3;
                    } else if (result[x] < 64) {
                        b = 2;
                    } else if (result[x] < 128) {
                        b = 1;
                    }
                    zeroBits += b;
                    if (b != 8) {
                        break;
                    }
                }

                // e.g. bits 10 accepts the 19-zero digest above; anything short moves on to the
                // next counter.
                if (zeroBits >= bits) {
                    nonce = tryNonce;
                    break;
                }
                counter++;
            }
        } catch (NoSuchAlgorithmException e) {
            // If the SHA1 digest is unavailable, null is returned.
            Log.w("bandcamp", "Unable to compute answer", e);
        }
        return nonce;
    }

    public ProofOfWorkHeader withSolution(String token) {
        if (header != null) {
            String answer = getSolution(token);
            // Version, bits and resource are copied; the found nonce becomes the fourth field.
            return new ProofOfWorkHeader(header.version, header.bits, header.resource, answer);
        } else {
            return null;
        }
    }

    public void setHeader(String headerstr) {
        // Null leaves the header unchanged; a malformed string, such as one with too few fields or
        // a non-numeric count, is logged and also leaves it unchanged.
        try {
            if (headerstr != null) {
                header = new ProofOfWorkHeader(headerstr);
            }
        } catch (Exception e) {
            BCLog.BANDCAMP_LOG.warn("Could not parse proof of work header value", e);
        }
    }

    public static String[] knownHashes = {
            "b1d272d536215fca996ee5ebeae5229db851abc5",
            "d16de3e908f8a1928054fdd800456015709d3d4d",
            "bb4188d95722717a54b1c49206741f7b780dce8f",
            "62315464510d9ef7313b635444c7a4a392ad4296",
            "9a73f97f55d7e3003765a53c51af9e211ae719a8",
            "bb511efccb0200200f2c0a2c59067e7d259d75c2",
            "48249349f41a591a2db1a3f713394e9b3c9b68fc",
            "19166c3508d985b8631ffd0792365a9de106e3fe",
            "5f23b6a3f3a09c02466901c74d45d3888fe0bccd",
            "4b723b588d917ee37cb1038717498d3cfe579200"
    };

    public static int[] thresholds = {
            5, 10, 12, 15, 17, 18
    };
}
