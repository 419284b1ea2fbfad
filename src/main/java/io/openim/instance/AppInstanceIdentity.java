/*
 * Computes a lowercase hex SHA-256 fingerprint of the certificates that sign the running app's own
 * package. currentSigners reads them through the API that suits the platform version.
 * signingSha256 then hashes a single certificate directly. With several certificates, it hashes
 * them in an order that does not depend on how the platform lists them. sha256Hex does the hashing
 * and hex formatting for both paths.
 */
package io.openim.instance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Computes the runtime signer identity without depending on hidden platform APIs. */
public final class AppInstanceIdentity {
    private AppInstanceIdentity() {
    }

    public static String signingSha256(Context context)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        Signature[] signers = currentSigners(context);
        // A missing or empty signer list yields null, not a digest.
        if (signers == null || signers.length == 0) {
            return null;
        }
        // With one signer the result is just the digest of its encoded certificate, with no
        // concatenation step.
        if (signers.length == 1) {
            return sha256Hex(signers[0].toByteArray());
        }
        String[] digests = new String[signers.length];
        byte[][] derEncoded = new byte[signers.length][];
        Integer[] order = new Integer[signers.length];
        for (int i = 0; i < signers.length; i++) {
            derEncoded[i] = signers[i].toByteArray();
            digests[i] = sha256Hex(derEncoded[i]);
            order[i] = i;
        }
        // Indices are sorted by each certificate's own hex digest, so the same signer set always
        // concatenates in the same order. For example, digests "b3…" and "4a…" for signers 0 and 1
        // write signer 1 first.
        Arrays.sort(order, (left, right) -> digests[left].compareTo(digests[right]));
        ByteArrayOutputStream canonical = new ByteArrayOutputStream();
        for (int index : order) {
            canonical.write(derEncoded[index]);
        }
        // The result is the digest of the sorted concatenation, not a list of the individual
        // digests.
        return sha256Hex(canonical.toByteArray());
    }

    public static String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte octet : digest) {
            // Masking widens each byte to 0..255 so it prints as exactly two digits, e.g. -1
            // becomes 255 and then "ff".
            hex.append(String.format(Locale.ROOT, "%02x", octet & 0xff));
        }
        return hex.toString();
    }

    @SuppressWarnings("deprecation")
    private static Signature[] currentSigners(Context context)
            throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        // API 28 and later read signingInfo with GET_SIGNING_CERTIFICATES. Earlier versions fall
        // back to the deprecated GET_SIGNATURES field, which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return manager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    }
}
