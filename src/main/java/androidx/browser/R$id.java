/*
 * Holds integer view ids for the parts of a browser actions menu, as public static fields that
 * code reads by name.
 */
package androidx.browser;

public final class R$id {
    public static int browser_actions_header_text = 2131296359;
    public static int browser_actions_menu_item_icon = 2131296360;
    public static int browser_actions_menu_item_text = 2131296361;
    public static int browser_actions_menu_items = 2131296362;
    public static int browser_actions_menu_view = 2131296363;
}
