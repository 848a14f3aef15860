/*
 * Pairs a private key, decoded once in the constructor, with a signature algorithm name. sign
 * builds a new Signature on each call, so no state carries over between calls.
 */
package com.esri.gw.security.comm;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs data with a private key given in PKCS#8 (DER) encoding.
 */
public class GWSigner {

    private final String signatureAlgorithm;
    private final PrivateKey privateKey;

    public GWSigner(String keyPairAlgorithm, String signatureAlgorithm, byte[] privateKey)
            throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        // An unknown key algorithm or malformed key bytes throw here rather than at the first sign
        // call.
        this.privateKey = KeyFactory.getInstance(keyPairAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        // The two algorithm names must match, for example "RSA" with "SHA256withRSA"; a mismatch
        // fails in initSign.
        Signature signer = Signature.getInstance(signatureAlgorithm);
        signer.initSign(privateKey);
        signer.update(data);
        return signer.sign();
    }
}
