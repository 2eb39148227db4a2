/*
 * Builds a string from the app's own signing certificates: each signature is SHA-1 hashed,
 * Base64-encoded and the results joined with ":". If the package or the digest algorithm cannot be
 * found, an empty string is returned.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureHasher {
    public static final SignatureHasher INSTANCE = new SignatureHasher();

    private SignatureHasher() {
    }

    public static final String computeSignatureDigest(Context ctx) {
        String digest = "";

        try {
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 64);
            Signature[] signatureList = pkgInfo.signatures;
            StringBuilder sb = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            int index = 0;

            for(int count = signatureList.length; index < count; ++index) {
                Signature signature = signatureList[index];
                byte[] signatureBytes = signature.toByteArray();
                md.update(signatureBytes);
                // digest() also resets the MessageDigest, so each signature is hashed on its own
                // rather than cumulatively.
                StringBuilder appended = sb.append(Base64.encodeToString(md.digest(), 0));
                String separator = ":";
                appended.append(separator);
            }

            // Drops the trailing ":" left by the loop; with no signatures the builder stays empty
            // and nothing is trimmed.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            digest = sb.toString();
            return digest;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return digest;
        }
    }
}
