/*
 * Holds one integer style resource id for a hidden theme.
 */
package androidx.credentials.play.services.auth;

public final class R$style {
    public static int Theme_Hidden = 2131820850;
}
