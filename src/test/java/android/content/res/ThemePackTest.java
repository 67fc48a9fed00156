/*
 * Exercises ThemePack against a compiled theme APK. It covers JSON and Parcel round trips, module
 * lookup with fallback to the "default" module, and parsing of <theme-pack> elements from compiled
 * XML. It also covers previews and icon read from an installed package, and equals with hashCode.
 * The static helpers open compiled XML from the APK, move a parser to each <theme-pack> tag, and
 * register the package with Robolectric's package manager. The preview and icon tests must install
 * the package first.
 */
package android.content.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ThemePack.ThemeDescription;
import android.content.res.ThemePack.ThemeModule;
import android.graphics.Bitmap;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThemePackTest {
    /** The theme package, built from src/test/themepack by .ci/android-prepare. */
    public static final String THEME_APK = "target/themepack.apk";
    /**
     * Used both as the package name of parsed packages and as the name of the installed package.
     */
    public static final String THEME_PKG = "com.example.bluetheme";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens a compiled XML file of the theme package. */
    public static XmlResourceParser openXml(String file) throws Exception {
        AssetManager am = new AssetManager();
        // addAssetPath returns a cookie, and passing it makes the file be read from that APK
        // rather than from any other loaded asset path.
        return am.openXmlResourceParser(am.addAssetPath(THEME_APK), file);
    }

    /** Moves the parser to the next <theme-pack> start tag; false at the end. */
    public static boolean nextThemePack(XmlResourceParser parser) throws Exception {
        int type;
        // Skips other tags, text and end tags. On true, the parser rests on the <theme-pack> start
        // tag, ready for parseThemePack to read that element.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && parser.getName().equals("theme-pack")) {
                return true;
            }
        }
        return false;
    }

    public static void installThemePackage(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = THEME_PKG;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = THEME_PKG;
        // sourceDir points at the same APK file the XML tests read.
        info.applicationInfo.sourceDir = THEME_APK;
        // The shadow's installPackage makes this test's package manager know THEME_PKG.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void survivesJsonAndParcelAndFallsBackToDefaultModule() {
        HashMap<String, ThemeModule> modules = new HashMap<String, ThemeModule>();
        modules.put("com.android.settings", new ThemeModule("com.android.settings", "settings", "/data/s"));
        // With a settings module and a "default" module, com.android.phone has no module of its
        // own and resolves to the default's asset path "all".
        modules.put("default", new ThemeModule("default", "all", "/data/all"));
        ThemePack pack = new ThemePack(THEME_PKG, "Blue", "Example", "A blue theme", modules);

        // Compared with equals, so the round trip passes only if equals finds the decoded pack the
        // same as the original.
        assertEquals(pack, ThemePack.JsonSerializer.fromJson(ThemePack.JsonSerializer.toJson(pack)));
        Parcel parcel = Parcel.obtain();
        pack.writeToParcel(parcel, 0);
        // Rewinds so CREATOR reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals(pack, ThemePack.CREATOR.createFromParcel(parcel));

        assertEquals("settings", pack.getThemeModuleForApp("com.android.settings").getAssetPath());
        assertEquals("all", pack.getThemeModuleForApp("com.android.phone").getAssetPath());
        // The built-in system theme must also resolve an app without its own module, here to the
        // named target package.
        assertEquals("com.teltario.res.defaulttheme",
                ThemePack.getSystemTheme().getThemeModuleForApp("com.android.phone").getTargetPkgName());
    }

    @Test
    public void parseThemePackSetsThePackagesThemePack() throws Exception {
        XmlResourceParser parser = openXml("AndroidManifest.xml");
        assertTrue(nextThemePack(parser));
        PackageParser.Package pkg = new PackageParser.Package(THEME_PKG);
        // One-element slot that parseThemePack fills with its message when it fails.
        String[] error = new String[1];

        // The parser is passed twice because an XmlResourceParser is also the AttributeSet for the
        // current tag.
        assertTrue(ThemePack.parseThemePack(pkg, context.getResources(), parser, parser, error));
        assertTrue(pkg.mIsThemePack);
        // A package parsed as a theme pack is itself marked as not themeable.
        assertFalse(pkg.applicationInfo.isThemeable);
        assertEquals("Blue", pkg.mThemePack.getThemeDescription().getName());
        assertEquals(THEME_PKG, pkg.mThemePack.getPkgName());
        // The archive path is built from a fixed folder, the package name and the module's asset
        // path "settings".
        assertEquals("/data/themepack-module/" + THEME_PKG + "/settings",
                pkg.mThemePack.getThemeModuleForApp("com.android.settings").getArchiveSrcPath());
    }

    @Test
    public void packLevelMetaDataOfAnotherNameKeepsAllModules() throws Exception {
        XmlResourceParser parser = openXml("res/xml/versioned_pack.xml");
        assertTrue(nextThemePack(parser));
        PackageParser.Package pkg = new PackageParser.Package(THEME_PKG);

        assertTrue(ThemePack.parseThemePack(pkg, context.getResources(), parser, parser, new String[1]));
        // Pack-level meta-data of another name must not drop modules: settings and phone each keep
        // their own asset path.
        assertEquals("settings", pkg.mThemePack.getThemeModuleForApp("com.android.settings").getAssetPath());
        assertEquals("phone", pkg.mThemePack.getThemeModuleForApp("com.android.phone").getAssetPath());
    }

    @Test
    public void parseThemePackReportsErrors() throws Exception {
        XmlResourceParser parser = openXml("res/xml/broken_packs.xml");
        List<String> errors = new ArrayList<String>();
        // Each <theme-pack> in the file gets a fresh package and error slot, must fail, and adds
        // its message in document order.
        while (nextThemePack(parser)) {
            String[] error = new String[1];
            PackageParser.Package pkg = new PackageParser.Package(THEME_PKG);
            assertFalse(ThemePack.parseThemePack(pkg, context.getResources(), parser, parser, error));
            errors.add(error[0]);
        }
        // List equality also demands exactly three failing packs, in this order.
        assertEquals(List.of("<theme-pack> does not specify themepack-name",
                "Duplicate overlay targets found com.android.settings",
                "<theme-module> asset-path must stay inside the module folder"), errors);
    }

    @Test
    public void previewsAndIconComeFromTheInstalledPackage() {
        installThemePackage(context);
        // Built from the package name alone, so previews and icon must come through the installed
        // package.
        ThemePack pack = new ThemePack(THEME_PKG, null);

        // Two previews are expected, matching the two paths below. The icon must be 4 pixels wide.
        assertEquals(2, pack.getPreviews(context, new ArrayList<Bitmap>()).size());
        assertArrayEquals(new String[] {"previews/1.png", "previews/2.png"}, pack.getPreviewsPath(context));
        assertEquals(4, pack.getThemeIcon(context).getWidth());
    }

    @Test
    public void themeIconPathIsTheFirstPreviewOrNullWithoutPreviews() {
        installThemePackage(context);

        assertEquals("previews/1.png", new ThemePack(THEME_PKG, null).getThemeIconPath(context));
        // This package was never installed, and the expected result is null rather than an
        // exception.
        assertNull(new ThemePack("com.example.nopreviews", null).getThemeIconPath(context));
    }

    @Test
    public void equalPacksHashAlike() {
        ThemePack pack = new ThemePack(THEME_PKG, "Blue", "Example", "A blue theme",
                Map.of("com.android.settings", new ThemeModule("com.android.settings", "settings", "/data/s")));
        ThemePack empty = new ThemePack("", new ThemeDescription("", "", ""), null);
        Parcel parcel = Parcel.obtain();
        pack.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The set holds the full pack and the empty one. Lookups below go through hashCode and
        // then equals.
        HashSet<ThemePack> set = new HashSet<ThemePack>(List.of(pack, empty));

        // A copy read back from the parcel must hash and compare equal to the original.
        assertTrue(set.contains(ThemePack.CREATOR.createFromParcel(parcel)));
        // The pack built from three nulls must match the one built from empty values.
        assertTrue(set.contains(new ThemePack(null, null, null)));
    }
}
