package app.codec;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class NestedAsn1Parser {
    public static ASN1Primitive parseNested(byte[] encodedSequence) throws IOException {
        ASN1Primitive outer = ASN1Primitive.fromByteArray(encodedSequence);
        // Throws IOException when the outer value is not an ASN1OctetString; only that case is handled.
        if (!(outer instanceof ASN1OctetString)) {
            throw new IOException("outer value is not an octet string");
        }
        ASN1OctetString innerOctetString = (ASN1OctetString) outer;
        byte[] innerEncoded = innerOctetString.getOctets();     // Extract the inner bytes
        return ASN1Primitive.fromByteArray(innerEncoded);                      // Then parse the inner encoding
    }
}
