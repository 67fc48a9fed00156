// Stand-in for the device framework's PackageParser.Package: only the theme fields ThemePack uses
// (Robolectric's own android.content.pm.PackageParser has none of them).
package android.content.res;

public class PackageParser {
    public static class Package {
        public String packageName;
        public final ApplicationInfo applicationInfo = new ApplicationInfo();
        public ThemePack mThemePack;
        public boolean mIsThemePack;

        public Package(String packageName) {
            this.packageName = packageName;
        }
    }

    public static class ApplicationInfo {
        public boolean isThemeable = true;
    }
}
