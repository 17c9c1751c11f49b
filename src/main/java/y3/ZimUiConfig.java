package y3;

/**
 * Page look set by the caller: a fixed title, and the progress colour as "#RRGGBB".
 */
public class ZimUiConfig {
    public static String titleText;
    public static String progressColor;
}
