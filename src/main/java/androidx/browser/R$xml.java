/*
 * Holds one integer xml resource id, named for image share file paths.
 */
package androidx.browser;

public final class R$xml {
    public static int image_share_filepaths = 2131951622;
}
