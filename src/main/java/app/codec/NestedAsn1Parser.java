package app.codec;

import java.io.IOException;

import org.bouncycastle.asn1.l;
import org.bouncycastle.asn1.n_2;

public class NestedAsn1Parser {
    public static n_2 parseNested(byte[] encodedSequence) throws IOException {
        n_2 outer = n_2.o(encodedSequence);
        // Throws ClassCastException when the outer value is not an l; only that case is handled.
        l innerOctetString = (l) outer;
        byte[] innerEncoded = innerOctetString.x();     // Extract the inner bytes
        return n_2.o(innerEncoded);                      // Then parse the inner encoding
    }
}
