/*
 * Checks AppInstanceIdentity.signingSha256 against signers installed into Robolectric's package
 * manager. One signer gives the lowercase hex SHA-256 of its bytes. Several signers give one
 * digest whatever their order, and no signer gives null.
 */
package io.openim.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class AppInstanceIdentityTest {
    private static final Signature A = new Signature(new byte[] {1, 2, 3});
    private static final Signature B = new Signature(new byte[] {4, 5, 6});

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the app's signingInfo in the package manager's own record, so each call sees only
     * the signers passed to it.
     */
    private String signedBy(Signature... signers) throws Exception {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info.signingInfo);
        shadow.setSignatures(signers);
        return AppInstanceIdentity.signingSha256(context);
    }

    @Test
    public void oneSignerGivesTheDigestOfItsBytes() throws Exception {
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", signedBy(A));
    }

    @Test
    public void severalSignersGiveOneDigestInAnyOrderAndNoneGivesNull() throws Exception {
        // SHA-256 of A's bytes followed by B's: A's own digest sorts first.
        String both = "7192385c3c0605de55bb9476ce1d90748190ecb32a8eed7f5207b30cf6a1fe89";
        assertEquals(both, signedBy(A, B));
        // Swapping the signers gives the same digest, so the result does not depend on the order
        // the platform lists them in.
        assertEquals(both, signedBy(B, A));
        // An empty signer list yields null rather than a digest of nothing.
        assertNull(signedBy());
    }
}
