// Stand-in for the device framework's ThemeManager: only the log tag ThemePack uses.
package android.content.res;

public class ThemeManager {
    public static final String ASUS_THEME_LOG_TAG = "ThemeManager";
}
