/*
 * Pairs a public key, decoded once in the constructor, with a signature algorithm name. Each
 * verify call builds a new Signature, so no state carries over between calls.
 */
package com.esri.gw.security.comm;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies signatures with a public key given in X.509 (DER) encoding.
 */
public class GWSignatureVerifier {

    private final String signatureAlgorithm;
    private final PublicKey publicKey;

    public GWSignatureVerifier(String keyPairAlgorithm, String signatureAlgorithm, byte[] publicKey)
            throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        // An unknown key algorithm, or bytes that are not an X.509 SubjectPublicKeyInfo, make the
        // constructor throw, so no verifier exists with a bad key.
        this.publicKey = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
    }

    public boolean verify(byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(signatureAlgorithm);
        verifier.initVerify(publicKey);
        verifier.update(data);
        // Returns false for a signature that does not match. A malformed signature can throw
        // SignatureException instead.
        return verifier.verify(signature);
    }
}
