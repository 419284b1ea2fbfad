/*
 * Holds integer string resource ids for a copy toast message and three fallback menu item labels.
 */
package androidx.browser;

public final class R$string {
    public static int copy_toast_msg = 2131755068;
    public static int fallback_menu_item_copy_link = 2131755081;
    public static int fallback_menu_item_open_in_browser = 2131755082;
    public static int fallback_menu_item_share_link = 2131755083;
}
