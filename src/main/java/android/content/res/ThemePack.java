/*
 * Models an installed theme pack: its package name, a name/author/description record, and a map
 * from overlay target package to the module that supplies that target's assets. parseThemePack
 * builds one while the package parser walks a manifest element, reading meta-data entries and
 * nested theme-module elements through parseMetaData and parseThemeModule. For Parcel transport
 * the whole pack is turned into a JSON string by JsonSerializer and rebuilt from it, so field
 * order in that JSON matters. Callers look up a module per app, falling back first to the
 * "default" entry and then to a shared device-wide module. Preview images come from the pack's own
 * APK assets under the previews folder, sorted by file name.
 */
package android.content.res;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.util.TypedValue;

import com.android.internal.R;
import com.android.internal.util.XmlUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Equality and hashing cover package name, description and the full module map. Instances are only
 * built through constructors, parsing or JSON, and the shown code never changes a pack after
 * construction.
 */
public class ThemePack implements Cloneable, Parcelable, Comparable<ThemePack> {

    private static final String EMPTY_STRING = new String();

    /**
     * Map key that getDefaultThemeModule consults when an app has no module of its own.
     */
    private static final String KEY_DEFAULT_PKG = "default";

    /**
     * Meta-data names read inside the theme-pack element. Each one fills one field of the pack's
     * description.
     */
    private static final String PKG_TAG_THEME_PACK_NAME = "themepack-name";
    private static final String PKG_TAG_THEME_PACK_AUTHOR = "themepack-author";
    private static final String PKG_TAG_THEME_PACK_DESCRIPTION = "themepack-description";

    /**
     * Element name for a nested module, and the two meta-data names that parseThemeModule reads
     * inside it.
     */
    private static final String PKG_TAG_THEME_MODULE = "theme-module";
    private static final String PKG_TAG_THEME_MODULE_ASSET_PATH = "asset-path";
    private static final String PKG_TAG_THEME_MODULE_OVERLAY = "overlay";

    private static final String PREVIEW_FOLDER = "previews";

    /**
     * Human-readable identity of a pack. Fields are package-private so JsonSerializer and parsing
     * code in this class can fill them directly.
     */
    public static class ThemeDescription implements Cloneable, Comparable<ThemeDescription> {

        /**
         * Fields start as empty text rather than null, but the JSON reader and public constructor
         * may still store null.
         */
        String mName = EMPTY_STRING;
        String mAuthor = EMPTY_STRING;
        String mDescription = EMPTY_STRING;

        ThemeDescription() {

        }

        /**
         * Stores the given strings as they are, null included. equals and hashCode both tolerate
         * null fields.
         */
        public ThemeDescription(String name, String author, String description) {
            mName = name;
            mAuthor = author;
            mDescription = description;
        }

        /**
         * Orders by name, then author, then description, moving to the next field only on a tie.
         * Example: ("a","x","d") against ("a","y","d") ties on name, then "x".compareTo("y") gives
         * -1. A null argument gives -1.
         */
        @Override
        public int compareTo(ThemeDescription another) {
            int compare = -1;
            if (another == null) {
                return compare;
            }

            // If either name is null, compare stays -1 and the later fields are never consulted.
            if (this.mName != null && another.mName != null) {
                compare = this.mName.compareTo(another.mName);
            }
            // On a name tie, a null author on either side yields -1 instead of comparing further.
            if (compare == 0) {
                if (this.mAuthor != null && another.mAuthor != null) {
                    compare = this.mAuthor.compareTo(another.mAuthor);
                } else {
                    compare = -1;
                }
                if (compare == 0) {
                    if (this.mDescription != null && another.mDescription != null) {
                        compare = this.mDescription.compareTo(another.mDescription);
                    } else {
                        compare = -1;
                    }
                }
            }

            return compare;
		}
		
		/**
		 * Two descriptions are equal when all three fields match, with null treated as empty text.
		 * Thus a null name equals an empty name.
		 */
		@Override
        public boolean equals(Object that) {
            if (that == this) {
                return true;
            }
            if(!(that instanceof ThemeDescription)) {
	        	return false;
            }

            ThemeDescription anotherThemeDesc = (ThemeDescription)that;
            // Each null field is replaced with empty text before comparing, so equals never calls
            // a method on null.
            String targetName = (this.mName == null) ? EMPTY_STRING : this.mName;
            String anotherName = (anotherThemeDesc.mName == null) ? EMPTY_STRING : anotherThemeDesc.mName;
            String targetAuthor = (this.mAuthor == null) ? EMPTY_STRING : this.mAuthor;
            String anotherAuthor = (anotherThemeDesc.mAuthor == null) ? EMPTY_STRING : anotherThemeDesc.mAuthor;

            String targetDesc = (this.mDescription == null) ? EMPTY_STRING : this.mDescription;
            String anotherDesc = (anotherThemeDesc.mDescription == null) ? EMPTY_STRING : anotherThemeDesc.mDescription;

            return (targetName.equals(anotherName) && targetAuthor.equals(anotherAuthor)) && targetDesc.equals(anotherDesc);
        }

        public String getAuthor() {
            return mAuthor;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getName() {
            return mName;
        }

        /**
         * Combines the three field hashes with the 17/31 scheme, with null contributing 0.
         * Example: with all fields null the result is ((17*31)*31)*31 = 506447.
         */
        @Override
        public int hashCode() {
            synchronized (this) {
                int result = 17;
                result = 31 * result + (this.mName == null ? 0 : this.mName.hashCode());
                result = 31 * result + (this.mAuthor == null ? 0 : this.mAuthor.hashCode());
                result = 31 * result + (this.mDescription == null ? 0 : this.mDescription.hashCode());

                return result;
            }
        }

        /**
         * Appends labelled parts with no separator, skipping null fields. A name "A" and author
         * "B" with a null description give "name:Aauthor:B".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (this.mName != null) {
                builder.append("name:").append(this.mName);
            }
            if (this.mAuthor != null) {
                builder.append("author:").append(this.mAuthor);
            }
            if (this.mDescription != null) {
                builder.append("description:").append(this.mDescription);
            }

            return builder.toString();
        }

    }

    /**
     * Points one overlay target at an asset path inside the pack and at the absolute on-disk
     * location of those assets.
     */
    public static class ThemeModule implements Cloneable, Comparable<ThemeModule> {

        /**
         * Target package that this module overlays, the asset path relative to the pack's module
         * folder, and the full on-disk path built by parseThemeModule.
         */
        String mTargetPkgName = EMPTY_STRING;
        String mAssetPath = EMPTY_STRING;
        String mArchiveSrcPath = EMPTY_STRING;

        ThemeModule() {

        }

        /**
         * Module with only a target and empty paths. The shared device default module is built
         * this way.
         */
        public ThemeModule(String overlayTo) {
            mTargetPkgName = overlayTo;
            mAssetPath = EMPTY_STRING;
            mArchiveSrcPath = EMPTY_STRING;
        }

        /**
         * Stores all three values unchanged. parseThemeModule passes overlay target, relative
         * asset path and full cache path in that order.
         */
        public ThemeModule(String overlayTo, String overlayAssets, String overlaySrc) {
            mTargetPkgName = overlayTo;
            mAssetPath = overlayAssets;
            mArchiveSrcPath = overlaySrc;
        }

        /**
         * Orders by archive path, then asset path, then target package. This is a different field
         * order from equals and hashCode, which list target first. A null argument gives -1.
         */
        @Override
        public int compareTo(ThemeModule another) {
            int compare = -1;
            if (another == null) {
                return compare;
            }

            // A null archive path on either side leaves compare at -1, so no later field is
            // checked.
            if (this.mArchiveSrcPath != null && another.mArchiveSrcPath != null) {
                compare = this.mArchiveSrcPath.compareTo(another.mArchiveSrcPath);
            }
            if (compare == 0) {
                if (this.mAssetPath != null && another.mAssetPath != null) {
                    compare = this.mAssetPath.compareTo(another.mAssetPath);
                } else {
                    compare = -1;
                }
                if (compare == 0) {
                    if (this.mTargetPkgName != null && another.mTargetPkgName != null) {
                        compare = this.mTargetPkgName.compareTo(another.mTargetPkgName);
                    } else {
                        compare = -1;
                    }
                }
            }

            return compare;
		}
		
		/**
		 * All three fields must match, with null treated as empty text. This is what keeps
		 * ThemePack.equals consistent when it compares module maps.
		 */
		@Override
        public boolean equals(Object that) {
            if (that == this) {
                return true;
            }
            if(!(that instanceof ThemeModule)) {
	        	return false;
            }

            ThemeModule anotherThemeModule = (ThemeModule)that;
            String targetTargetPkgName = (this.mTargetPkgName == null) ? EMPTY_STRING : this.mTargetPkgName;
            String anotherTargetPkgName = (anotherThemeModule.mTargetPkgName == null) ? EMPTY_STRING : anotherThemeModule.mTargetPkgName;
            String targetAssetPath = (this.mAssetPath == null) ? EMPTY_STRING : this.mAssetPath;
            String anotherAssetPath = (anotherThemeModule.mAssetPath == null) ? EMPTY_STRING : anotherThemeModule.mAssetPath;

            String targetArchiveSrcPath = (this.mArchiveSrcPath == null) ? EMPTY_STRING : this.mArchiveSrcPath;
            String anotherArchiveSrcPath = (anotherThemeModule.mArchiveSrcPath == null) ? EMPTY_STRING : anotherThemeModule.mArchiveSrcPath;

            return (targetTargetPkgName.equals(anotherTargetPkgName) && targetAssetPath.equals(anotherAssetPath)) && targetArchiveSrcPath.equals(anotherArchiveSrcPath);
        }

        public String getArchiveSrcPath() {
            return mArchiveSrcPath;
        }

        public String getAssetPath() {
            return mAssetPath;
        }

        public String getTargetPkgName() {
            return mTargetPkgName;
        }

        /**
         * Same 17/31 scheme as ThemeDescription, over target, asset path and archive path, with
         * null contributing 0.
         */
        @Override
        public int hashCode() {
            synchronized (this) {
                int result = 17;
                result = 31 * result + (this.mTargetPkgName == null ? 0 : this.mTargetPkgName.hashCode());
                result = 31 * result + (this.mAssetPath == null ? 0 : this.mAssetPath.hashCode());
                result = 31 * result + (this.mArchiveSrcPath == null ? 0 : this.mArchiveSrcPath.hashCode());

                return result;
            }
        }

        /**
         * Labelled parts are concatenated without separators, for example
         * "module:Xasset-path:Yarchive:Z".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (this.mTargetPkgName != null) {
                builder.append("module:").append(this.mTargetPkgName);
            }
            if (this.mAssetPath != null) {
                builder.append("asset-path:").append(this.mAssetPath);
            }
            if (this.mArchiveSrcPath != null) {
                builder.append("archive:").append(this.mArchiveSrcPath);
            }

            return builder.toString();
        }

    }

    private static final ThemeDescription EMPTY_THEME_DESC = new ThemeDescription();

    /**
     * The one device-wide default pack, shared by getBootTheme and getSystemTheme. It has no
     * modules, so every lookup on it falls back to sDeviceDefaultThemeModule. Static fields
     * initialise in textual order, so EMPTY_STRING is already set when this constructor runs.
     */
    private static final ThemePack sDeviceDefaultThemePack = new ThemePack("com.teltario.res.defaulttheme",
			new HashMap<String, ThemeModule>(0));
		
    /**
     * Fallback module targeting the default-theme package, with empty asset and archive paths.
     */
    private static final ThemeModule sDeviceDefaultThemeModule = new ThemeModule("com.teltario.res.defaulttheme");

    /**
     * Converts a pack to and from a JSON object whose first key is the package name and second is
     * the description object. Every remaining key is an overlay target mapped to a module object.
     * Reading depends on that order, and writeTheme produces it.
     */
    public static class JsonSerializer {

        /**
         * JSON key names. The module keys inside each module object are these field names, not the
         * overlay-target map keys.
         */
        private static final String NAME_THEME_PACK_PKG = "mPkgName";

        private static final String NAME_THEME_DESC_TAG = "desc-info";
        private static final String NAME_THEME_DESC_NAME = "mName";
        private static final String NAME_THEME_DESC_AUTHOR = "mAuthor";
        private static final String NAME_THEME_DESC_DESCRIPTION = "mDescription";

        private static final String NAME_THEME_MODULE_TARGET_PKG = "mTargetPkgName";
        private static final String NAME_THEME_MODULE_ASSET_PATH = "mAssetPath";
        private static final String NAME_THEME_MODULE_ARCHIVE_SRC_PATH = "mArchiveSrcPath";

        /**
         * Closes a stream and discards any IOException, so cleanup in finally blocks cannot
         * replace the result.
         */
        private static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {

                }
            }
        }

        /**
         * Returns null for null or empty input, which is also what a parcel gives back when toJson
         * failed and wrote null.
         */
        public static ThemePack fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            String pkgName = EMPTY_STRING;
            ThemeDescription themeDesc = EMPTY_THEME_DESC;
            HashMap<String, ThemeModule> themeModules = new HashMap<String, ThemeModule>();

            Reader mapReader = null;
            JsonReader jsonReader = null;
            try {
                mapReader = new StringReader(json);
                jsonReader = new JsonReader(mapReader);

                // The reader walks keys strictly in order: package name, then desc-info, then any
                // number of modules until the object ends.
                jsonReader.beginObject();

                // If the first key is not mPkgName, its value is skipped and the name stays empty,
                // but parsing continues.
                pkgName = readThemePackPkgName(jsonReader);
                themeDesc = readThemeDesc(jsonReader);
                // Each remaining key becomes one map entry. A repeated key overwrites the earlier
                // module.
                while (jsonReader.hasNext()) {
                    ThemeModule themeModule = new ThemeModule();
                    String overlayName = readThemeModule(jsonReader, themeModule);
                    themeModules.put(overlayName, themeModule);
                }

                jsonReader.endObject();
            } catch (Exception e) {
                // After a parse error the method still returns a pack built from whatever was read
                // so far. For example, a failure inside desc-info leaves the empty package name or
                // the parsed one, EMPTY_THEME_DESC, and no modules.
                Log.e(ThemeManager.ASUS_THEME_LOG_TAG, "Could not parse ThemePack from: " + json,
                        e);
            } finally {
                // Both reader objects are closed here whether parsing succeeded or not.
                closeQuietly(mapReader);
                closeQuietly(jsonReader);
            }

            return new ThemePack(pkgName, themeDesc, themeModules);
        }

        /**
         * Requires the next key to be desc-info holding a non-null value. Otherwise it throws
         * IllegalStateException, which fromJson catches and logs.
         */
        private static ThemeDescription readThemeDesc(JsonReader reader) throws IOException {
            String nodeName = reader.nextName();
            // The check peeks at the value only after reading the name, so a null desc-info is
            // rejected instead of being read as an object.
            if (!NAME_THEME_DESC_TAG.equals(nodeName) || reader.peek() == JsonToken.NULL) {
                throw new IllegalStateException("Expected a " + NAME_THEME_DESC_TAG + " but was "
                        + nodeName);
            }

            ThemeDescription desc = new ThemeDescription();
            reader.beginObject();
            // Unknown keys and JSON nulls are skipped, leaving that field at its empty default.
            while (reader.hasNext()) {
                nodeName = reader.nextName();
                if (NAME_THEME_DESC_NAME.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    desc.mName = reader.nextString();
                } else if (NAME_THEME_DESC_AUTHOR.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    desc.mAuthor = reader.nextString();
                } else if (NAME_THEME_DESC_DESCRIPTION.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    desc.mDescription = reader.nextString();
                } else {
                    // skipValue also consumes a JSON null for a known key, so the reader stays
                    // aligned.
                    reader.skipValue();
                }
            }
            reader.endObject();

            return desc;
        }

        /**
         * Reads one module entry into the caller's module and returns its key, which fromJson uses
         * as the map key. The key can differ from the module's own mTargetPkgName.
         */
        private static String readThemeModule(JsonReader reader, ThemeModule module)
                throws IOException {

            // The key is read before beginObject, so the value under it must be an object or
            // beginObject throws.
            String target = reader.nextName();

            reader.beginObject();
            while (reader.hasNext()) {
                String nodeName = reader.nextName();
                if (NAME_THEME_MODULE_TARGET_PKG.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    module.mTargetPkgName = reader.nextString();
                } else if (NAME_THEME_MODULE_ASSET_PATH.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    module.mAssetPath = reader.nextString();
                } else if (NAME_THEME_MODULE_ARCHIVE_SRC_PATH.equals(nodeName)
                        && reader.peek() != JsonToken.NULL) {
                    module.mArchiveSrcPath = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return target;
        }

        /**
         * Reads exactly one key/value pair. It returns the string value only when the key is
         * mPkgName and the value is non-null, and otherwise consumes the value and returns empty
         * text.
         */
        private static String readThemePackPkgName(JsonReader reader) throws IOException {
            String name = EMPTY_STRING;

            // for the pkgName object
            String nodeName = reader.nextName();
            // Returning straight from nextString leaves the reader positioned at the desc-info key
            // that readThemeDesc expects next.
            if (NAME_THEME_PACK_PKG.equals(nodeName) && reader.peek() != JsonToken.NULL) {
                return reader.nextString();
            } else {
                reader.skipValue();
            }

            return name;
        }

        /**
         * Returns null if writing fails. writeToParcel then writes a null string, and
         * createFromParcel turns that into a null pack.
         */
        public static String toJson(ThemePack themePack) {
            String json = null;

            StringWriter stringWriter = null;
            JsonWriter jsonWriter = null;
            try {
                stringWriter = new StringWriter();
                jsonWriter = new JsonWriter(stringWriter);
                // The writer emits into the StringWriter buffer, and the text is taken from that
                // buffer once writeTheme has closed the top-level object.
                writeTheme(jsonWriter, themePack);
                json = stringWriter.toString();
            } catch (IOException e) {
                Log.e(ThemeManager.ASUS_THEME_LOG_TAG, "Could not write theme mapping", e);
            } finally {
                closeQuietly(stringWriter);
                closeQuietly(jsonWriter);
            }

            return json;
        }

        /**
         * Writes keys in the same order fromJson reads them: package name, desc-info, then one
         * entry per module. Putting modules first would make readThemePackPkgName skip data.
         */
        private static void writeTheme(JsonWriter writer, ThemePack themePack) throws IOException {

            writer.beginObject();

            writeThemePackPkgName(writer, themePack);
            writeThemeDesc(writer, themePack);
            // Map keys, not the module's own target fields, become the JSON keys, so the reader
            // restores the same map keys.
            for (Map.Entry<String, ThemeModule> entry : themePack.mThemeModules.entrySet()) {
                String target = entry.getKey();
                ThemeModule module = entry.getValue();
                writeThemeModule(writer, target, module);
            }

            writer.endObject();
        }

        /**
         * Writes the three description fields, with nulls written as JSON null. The reader skips
         * those nulls and keeps empty defaults.
         */
        private static void writeThemeDesc(JsonWriter writer, ThemePack themePack)
                throws IOException {
            writer.name(NAME_THEME_DESC_TAG);
            writer.beginObject();
            writer.name(NAME_THEME_DESC_NAME).value(themePack.mThemeDesc.mName);
            writer.name(NAME_THEME_DESC_AUTHOR).value(themePack.mThemeDesc.mAuthor);
            writer.name(NAME_THEME_DESC_DESCRIPTION).value(themePack.mThemeDesc.mDescription);
            writer.endObject();
        }

        /**
         * The overlay-target key is written first, then an object holding the module's three
         * fields.
         */
        private static void writeThemeModule(JsonWriter writer, String target, ThemeModule module)
                throws IOException {

            writer.name(target);

            writer.beginObject();
            writer.name(NAME_THEME_MODULE_TARGET_PKG).value(module.mTargetPkgName);

            writer.name(NAME_THEME_MODULE_ASSET_PATH).value(module.mAssetPath);

            writer.name(NAME_THEME_MODULE_ARCHIVE_SRC_PATH).value(module.mArchiveSrcPath);

            writer.endObject();
        }

        /**
         * A null package name becomes JSON null. On reading, that gives back empty text, not null.
         */
        private static void writeThemePackPkgName(JsonWriter writer, ThemePack themePack)
                throws IOException {
            writer.name(NAME_THEME_PACK_PKG).value(themePack.mPkgName);
        }

    }

    /**
     * Parcel form is a single JSON string, so only the fields JsonSerializer writes survive a
     * round trip.
     */
    public static final Parcelable.Creator<ThemePack> CREATOR = new Parcelable.Creator<ThemePack>() {
        @Override
        public ThemePack createFromParcel(Parcel source) {
            return JsonSerializer.fromJson(source.readString());
        }

        @Override
        public ThemePack[] newArray(int size) {
            return new ThemePack[size];
        }
    };

    /**
     * Installed package name of the pack. PackageManager looks it up when reading previews.
     */
    protected final String mPkgName;
    /**
     * Description record. The copy constructor shares this instance instead of copying it.
     */
    protected final ThemeDescription mThemeDesc;
    /**
     * Modules keyed by overlay target package. The field is final and always allocated, and
     * constructors only add to it.
     */
    protected final Map<String, ThemeModule> mThemeModules = new HashMap<String, ThemeModule>();

    /**
     * A null argument produces a pack with the device default's name, description and modules.
     * Otherwise entries are copied into this pack's own map, while the module objects themselves
     * are shared.
     */
    public ThemePack(ThemePack other) {
        if (other != null) {
            this.mPkgName = other.mPkgName;
            this.mThemeDesc = other.mThemeDesc;
            this.mThemeModules.putAll(other.mThemeModules);
        } else {
            this.mPkgName = ThemePack.sDeviceDefaultThemePack.mPkgName;
            this.mThemeDesc = ThemePack.sDeviceDefaultThemePack.mThemeDesc;
            this.mThemeModules.putAll(ThemePack.sDeviceDefaultThemePack.mThemeModules);
        }
    }

    /**
     * A null module map leaves the pack with no modules. The description is stored as given, null
     * included.
     */
    public ThemePack(String pkgName, ThemeDescription themeDesc,
            Map<String, ThemeModule> themeModules) {
        this.mPkgName = pkgName;
        this.mThemeDesc = themeDesc;
        if (themeModules != null) {
            this.mThemeModules.putAll(themeModules);
        }
    }

    /**
     * Used by parseThemePack. Each module is keyed by its own target package, and parseThemePack
     * has already rejected duplicate targets, so no entry is overwritten.
     */
    private ThemePack(String pkgName, String name, String author, String description,
            List<ThemeModule> themeModules) {
        this.mPkgName = pkgName;
        this.mThemeDesc = new ThemeDescription(name, author, description);
        if (themeModules != null) {
            for (ThemeModule module : themeModules) {
                this.mThemeModules.put(module.getTargetPkgName(), module);
            }
        }
    }

    /**
     * Builds a fresh description from the three strings and copies the given map entries.
     */
    public ThemePack(String pkgName, String name, String author, String description,
            Map<String, ThemeModule> themeModules) {
        this.mPkgName = pkgName;
        this.mThemeDesc = new ThemeDescription(name, author, description);
        if (themeModules != null) {
            this.mThemeModules.putAll(themeModules);
        }

    }

    /**
     * Pack with an all-empty description. The device default pack is built this way.
     */
    public ThemePack(String pkgName, Map<String, ThemeModule> themeModules) {
        this.mPkgName = pkgName;
        this.mThemeDesc = new ThemeDescription(EMPTY_STRING, EMPTY_STRING, EMPTY_STRING);
        if (themeModules != null) {
            this.mThemeModules.putAll(themeModules);
        }
    }

    /**
     * Returns the shared default instance itself, the same object as getSystemTheme.
     */
    public static ThemePack getBootTheme() {
        return sDeviceDefaultThemePack;
    }

    /**
     * Uses the module stored under "default" when present, otherwise the shared device default
     * module.
     */
    private ThemeModule getDefaultThemeModule() {

        ThemeModule module = this.mThemeModules.get(KEY_DEFAULT_PKG);
        if (module == null) {
            module = sDeviceDefaultThemeModule;
        }
        return module;
    }

    /**
     * Creates a private AssetManager, lists the preview files, and closes it. Callers that open
     * files afterwards use the two-argument form instead.
     */
    private String[] getPaths(Context context) {
        AssetManager am = new AssetManager();
        // package path
        String[] fileList = getPaths(context, am);
        // close it
        am.close();

        return fileList;
    }

    /**
     * Adds the pack's APK to the given AssetManager and lists its previews folder in sorted order.
     * If the package is not installed, the add is skipped and listing still runs against whatever
     * the manager already holds.
     */
    private String[] getPaths(Context context, AssetManager am) {
        String[] fileList = new String[] {};

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pkgInfo = pm.getPackageInfo(mPkgName, 0);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;

            // sourceDir is the installed APK path, so later am.list and am.open calls see that
            // APK's assets.
            am.addAssetPath(appInfo.sourceDir);
        } catch (NameNotFoundException e) {
            Log.d(ThemeManager.ASUS_THEME_LOG_TAG, "pkg name not found", e);
        }
        // Listing or sorting failures are logged, and the result stays the initial empty array.
        // The sort puts names in String order, which decides which preview counts as the icon.
        try {
            // figure out the name of image
            fileList = am.list(PREVIEW_FOLDER);

            // sort it
            Arrays.sort(fileList);
        } catch (Exception e) {
            Log.d(ThemeManager.ASUS_THEME_LOG_TAG, "fail to list paths", e);
        }

        return fileList;
    }

    /**
     * Same shared instance as getBootTheme.
     */
    public static ThemePack getSystemTheme() {
        return sDeviceDefaultThemePack;
    }

    /**
     * Reads one meta-data element into data, or into a new Bundle when data is null, under its
     * android:name. It returns null with outError[0] set on any rule failure, and otherwise skips
     * to the end of the tag.
     */
    private static Bundle parseMetaData(Resources res, XmlPullParser parser, AttributeSet attrs,
            Bundle data, String[] outError) throws XmlPullParserException, IOException {

        // The TypedArray must be recycled on every path, including the early return when the name
        // is missing.
        TypedArray sa = res.obtainAttributes(attrs, R.styleable.AndroidManifestMetaData);

        if (data == null) {
            data = new Bundle();
        }

        String name = sa.getNonConfigurationString(
                com.android.internal.R.styleable.AndroidManifestMetaData_name, 0);
        // A missing name is an error even when a value or resource is present.
        if (name == null) {
            outError[0] = "<meta-data> requires an android:name attribute";
            sa.recycle();
            return null;
        }
        // Interning lets repeated meta-data names share one String instance.
        name = name.intern();

        TypedValue v = sa.peekValue(
                com.android.internal.R.styleable.AndroidManifestMetaData_resource);
        // A non-zero resource reference takes priority over android:value and is stored as its int
        // id.
        if (v != null && v.resourceId != 0) {
            data.putInt(name, v.resourceId);
        } else {
            v = sa.peekValue(
                    com.android.internal.R.styleable.AndroidManifestMetaData_value);
            if (v != null) {
                // String values are also interned. A value that coerces to null is stored as a
                // null string under the name.
                if (v.type == TypedValue.TYPE_STRING) {
                    CharSequence cs = v.coerceToString();
                    data.putString(name, cs != null ? cs.toString().intern() : null);
                } else if (v.type == TypedValue.TYPE_INT_BOOLEAN) {
                    data.putBoolean(name, v.data != 0);
                } else if (v.type >= TypedValue.TYPE_FIRST_INT && v.type <= TypedValue.TYPE_LAST_INT) {
                    data.putInt(name, v.data);
                } else if (v.type == TypedValue.TYPE_FLOAT) {
                    data.putFloat(name, v.getFloat());
                } else {
                    // Other value types, such as dimensions or fractions, fail the whole element.
                    outError[0] = "<meta-data> only supports string, integer, float, color, "
                            + "boolean, and resource reference types";
                    data = null;
                }
            } else {
                outError[0] = "<meta-data> requires an android:value or android:resource attribute";
                data = null;
            }
        }

        sa.recycle();

        // Consumes the rest of the meta-data element, so the caller's loop resumes after its end
        // tag.
        XmlUtils.skipCurrentTag(parser);

        return data;
    }

    /**
     * Reads one theme-module element. It needs an asset-path and an overlay meta-data entry and
     * returns null with outError[0] set when either is missing or the path escapes the module
     * folder.
     */
    private static ThemeModule parseThemeModule(PackageParser.Package pkg, Resources res, XmlPullParser parser,
            AttributeSet attrs, String[] outError) throws XmlPullParserException, IOException {
        Bundle metaData = new Bundle();
        String assetPath = null;
        String overlayTo = null;
        // Depth of the theme-module start tag. The loop ends at the matching end tag or at end of
        // document.
        final int innerDepth = parser.getDepth();
        int type;
        // Any child other than meta-data is not skipped here, so only meta-data children are
        // consumed explicitly.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > innerDepth)) {
            if (parser.getName().equals("meta-data")) {
                Bundle data = parseMetaData(res, parser, attrs, metaData, outError);
                if (data == null) {
                    // error
                    return null;
                }
                // Only one key is checked per entry. Since metaData is cleared after each element,
                // the bundle holds just the latest entry, and a later entry with the same key
                // replaces the earlier value.
                if (data.containsKey(PKG_TAG_THEME_MODULE_ASSET_PATH)) {
                    assetPath = data.getString(PKG_TAG_THEME_MODULE_ASSET_PATH);
                } else if (data.containsKey(PKG_TAG_THEME_MODULE_OVERLAY)) {
                    overlayTo = data.getString(PKG_TAG_THEME_MODULE_OVERLAY);
                }
                // Clearing keeps an earlier entry from matching the key checks on the next
                // meta-data element.
                metaData.clear();
            }
        }

        // Null and empty values count as missing.
        if (TextUtils.isEmpty(assetPath)) {
            outError[0] = "<theme-module> does not specify asset-path";
            return null;

        }
        if (TextUtils.isEmpty(overlayTo)) {
            outError[0] = "<theme-pack> does not specify overlay target";
            return null;

        }

        // Canonical paths resolve "..", "." and symbolic links before the prefix test. With a
        // package folder of /data/themepack-module/p, an asset-path of "../q" canonicalises to
        // /data/themepack-module/q and is rejected.
        final File moduleBase = new File(new File(Environment.getDataDirectory(),
                "themepack-module"), pkg.packageName);
        final String basePath = moduleBase.getCanonicalPath();
        final String modulePath = new File(moduleBase, assetPath).getCanonicalPath();
        // Adding the separator stops a sibling folder such as ".../p2" from matching ".../p". It
        // also rejects an asset-path of "." whose canonical form equals the base itself.
        if (!modulePath.startsWith(basePath + File.separator)) {
            outError[0] = "<theme-module> asset-path must stay inside the module folder";
            return null;
        }

        // The stored archive path is built from the raw asset-path, not the canonical one. With a
        // data directory of /data, package "p" and asset-path "x", it becomes
        // "/data/themepack-module/p/x".
        final StringBuilder cacheDir = new StringBuilder(512);
        cacheDir.append(Environment.getDataDirectory()).append("/")
                .append("themepack-module").append("/")
                .append(pkg.packageName).append("/").append(assetPath);
        return new ThemeModule(overlayTo, assetPath, cacheDir.toString());
    }

    /**
     * Parses a theme-pack manifest element into pkg.mThemePack and returns true. On failure it
     * sets outError[0], returns false and leaves pkg unchanged. Name, author, description and at
     * least one module are all required.
     */
    public static boolean parseThemePack(PackageParser.Package pkg, Resources res, XmlPullParser parser,
            AttributeSet attrs, String[] outError) throws XmlPullParserException, IOException {
        // Only one theme-pack element is allowed per package. A second one fails here because the
        // first has already set mThemePack.
        if (pkg.mThemePack != null) {
            outError[0] = "Multiple <theme-pack> elements definition found in manifest";
            return false;
        }

        Bundle metaData = new Bundle();
        List<ThemeModule> modules = new ArrayList<ThemeModule>();
        String packName = null;
        String packAuthor = null;
        String packDesc = null;
        // Depth of the theme-pack start tag, so the loop stops at its own end tag and not at a
        // nested one.
        final int innerDepth = parser.getDepth();
        // parse meta-data and theme modules
        int type;
        // Child elements are handled in document order: meta-data fills the description fields,
        // theme-module adds a module, and anything else is skipped whole.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > innerDepth)) {
            if (parser.getName().equals("meta-data")) {
                Bundle data = parseMetaData(res, parser, attrs, metaData, outError);
                if (data == null) {
                    // error
                    return false;
                }
                // Each meta-data element matches at most one of the three keys. A repeated key
                // keeps the last value read.
                if (data.containsKey(PKG_TAG_THEME_PACK_NAME)) {
                    packName = data.getString(PKG_TAG_THEME_PACK_NAME);
                } else if (data.containsKey(PKG_TAG_THEME_PACK_AUTHOR)) {
                    packAuthor = data.getString(PKG_TAG_THEME_PACK_AUTHOR);
                } else if (data.containsKey(PKG_TAG_THEME_PACK_DESCRIPTION)) {
                    packDesc = data.getString(PKG_TAG_THEME_PACK_DESCRIPTION);
                }
                // The shared bundle is emptied so the next element's key checks see only its own
                // entry.
                metaData.clear();
            } else if (parser.getName().equals(PKG_TAG_THEME_MODULE)) {
                // Any module error fails the whole pack, with outError[0] already set by
                // parseThemeModule.
                ThemeModule tMod = parseThemeModule(pkg, res, parser, attrs, outError);
                if (tMod == null) {
                    // something wrong
                    return false;
                }
                // duplicate target check
                for (ThemeModule module : modules) {
                    // Each new module is checked against every earlier one. A shared target or a
                    // shared asset-path fails the pack, so no two modules overlay the same package
                    // or use the same folder.
                    if (module.getTargetPkgName().equals(tMod.getTargetPkgName())) {
                        outError[0] = "Duplicate overlay targets found " + tMod.getTargetPkgName();
                        return false;
                    } else if (module.getAssetPath().equals(tMod.getAssetPath())) {
                        outError[0] = "Duplicate asset-path found " + tMod.getAssetPath();
                        return false;
                    }
                }
                // List order follows the manifest, but the constructor turns it into a map keyed
                // by target package.
                modules.add(tMod);
            } else {
                // Unknown children are consumed whole, so their nested tags never reach the checks
                // above.
                XmlUtils.skipCurrentTag(parser);
            }
        }

        // These checks run only after the whole element is read, so meta-data may appear before or
        // after the modules.
        if (TextUtils.isEmpty(packName)) {
            outError[0] = "<theme-pack> does not specify themepack-name";
            return false;
        }
        if (TextUtils.isEmpty(packAuthor)) {
            outError[0] = "<theme-pack> does not specify themepack-author";
            return false;
        }
        if (TextUtils.isEmpty(packDesc)) {
            outError[0] = "<theme-pack> does not specify themepack-description";
            return false;
        }
        // A pack with description fields but no theme-module element is rejected.
        if (modules.isEmpty()) {
            outError[0] = "<theme-pack> must have at least one <theme-module> element";
            return false;
        }

        // create theme-pack object when parsing done
        pkg.mIsThemePack = true;
        // The pack is assigned only after every check passes, together with marking the package as
        // a theme pack. The package is also marked as not themeable itself.
        pkg.mThemePack = new ThemePack(pkg.packageName, packName, packAuthor, packDesc, modules);
        pkg.applicationInfo.isThemeable = false;

        return true;
    }

    /**
     * Because the class implements Cloneable, super.clone makes a field-by-field copy, so the
     * clone shares the module map and description with this pack.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            Log.d(ThemeManager.ASUS_THEME_LOG_TAG, "clone not supported", e);
        }

        return obj;
    }

    /**
     * Compares package names, then descriptions. Module maps are only tested for equality, giving
     * 0 or 1 rather than a real ordering. A null argument or a null package name on either side
     * gives -1.
     */
    @Override
    public int compareTo(ThemePack another) {
        int compare = -1;
        if (another == null) {
            return compare;
        }

        if (this.mPkgName != null && another.mPkgName != null) {
            compare = this.mPkgName.compareTo(another.mPkgName);
        }
        if (compare == 0) {
            if (this.mThemeDesc != null && another.mThemeDesc != null) {
                compare = this.mThemeDesc.compareTo(another.mThemeDesc);
            } else {
                compare = -1;
            }
            if (compare == 0) {
                // HashMap equality compares every entry with ThemeModule.equals, so key order does
                // not matter.
                compare = this.mThemeModules.equals(another.mThemeModules) ? 0 : 1;
                if (compare != 0) {
                    return compare;
                }
            }
        }

        return compare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Package name, description and module map must all match. A null package name is treated as
     * empty text and a null description as EMPTY_THEME_DESC.
     */
    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof ThemePack)) {
            return false;
        }

        ThemePack anotherThemePack = (ThemePack) that;
        // Normalising nulls here keeps equals in step with hashCode, which maps the same nulls to
        // the same values.
        String targetPkgName = (this.mPkgName == null) ? EMPTY_STRING : this.mPkgName;
        String anotherPkgName = (anotherThemePack.mPkgName == null) ? EMPTY_STRING
                : anotherThemePack.mPkgName;
        ThemeDescription targetThemeDesc = (this.mThemeDesc == null) ? EMPTY_THEME_DESC
                : this.mThemeDesc;
        ThemeDescription anotherThemeDesc = (anotherThemePack.mThemeDesc == null) ? EMPTY_THEME_DESC
                : anotherThemePack.mThemeDesc;

        // Map equality delegates to ThemeModule.equals for each value under matching keys.
        Map<String, ThemeModule> targetModules = (this.mThemeModules == null) ? new HashMap<String, ThemeModule>()
                : this.mThemeModules;
        Map<String, ThemeModule> anotherModules = (anotherThemePack.mThemeModules == null) ? new HashMap<String, ThemeModule>()
                : anotherThemePack.mThemeModules;

        return (targetPkgName.equals(anotherPkgName) && targetThemeDesc
                .equals(anotherThemeDesc)) && targetModules.equals(anotherModules);
    }

    public String getPkgName() {
        return mPkgName;
    }

    /**
     * Decodes each sorted preview file into outPreviews and returns the same list. With a null
     * list, nothing is read and null is returned.
     */
    public ArrayList<Bitmap> getPreviews(Context context, ArrayList<Bitmap> outPreviews) {
        if (outPreviews != null) {
            AssetManager am = new AssetManager();
            // package path
            String[] fileList = getPaths(context, am);
            // A file that fails to open or decode with an exception is logged and skipped, so the
            // list can end up shorter than the file list.
            for (int i = 0; i < fileList.length; i++) {
                String fileName = fileList[i];
                Bitmap preview = null;
                try (InputStream in = am.open(PREVIEW_FOLDER + "/" + fileName)) {
                    // read the image to memory
                    preview = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode, and that null is still
                    // added to the list.
                    outPreviews.add(preview);
                } catch (Exception e) {
                    Log.d(ThemeManager.ASUS_THEME_LOG_TAG, "fail to read bitmap", e);
                }

            }
            // The manager stays open through the loop because each file is opened from it.
            am.close();
        }
        return outPreviews;
    }

    /**
     * Returns asset-relative paths in sorted order. For example, a listing of "b.png" and "a.png"
     * becomes "previews/a.png" then "previews/b.png".
     */
    public String[] getPreviewsPath(Context context) {
        String[] fileList = getPaths(context);

        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            // The array from getPaths is rewritten in place, with the folder prefix added to each
            // name.
            fileList[i] = PREVIEW_FOLDER + "/" + fileName;
        }

        return fileList;
    }

    public ThemeDescription getThemeDescription() {
        return mThemeDesc;
    }

    /**
     * Decodes the first preview in sorted order. It returns null when there are no previews or
     * opening or decoding fails.
     */
    public Bitmap getThemeIcon(Context context) {
        AssetManager am = new AssetManager();
        // package path
        Bitmap icon = null;
        String[] fileList = getPaths(context, am);

        // An empty listing, such as when the package is not installed, skips decoding and leaves
        // icon null.
        if (fileList.length > 0) {
            String fileName = fileList[0];
            try (InputStream in = am.open(PREVIEW_FOLDER + "/" + fileName)) {
                // read the image to memory
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.d(ThemeManager.ASUS_THEME_LOG_TAG, "fail to read bitmap", e);
            }

        }

        am.close();

        return icon;
    }

    /**
     * Like getThemeIcon: with no preview files the result is null.
     */
    public String getThemeIconPath(Context context) {
        String[] fileList = getPaths(context);

        return (fileList.length > 0) ? PREVIEW_FOLDER + "/" + fileList[0] : null;
    }

    /**
     * Looks up the module by target package, first falling back to the "default" entry and then to
     * the device default module. The result is never null.
     */
    public ThemeModule getThemeModuleForApp(String overlayTo) {
        ThemeModule tMod = this.mThemeModules.get(overlayTo);
        if (tMod == null) {
            // fallback to global theme if it can't find target module.
            tMod = getDefaultThemeModule();
        }
        return tMod;
    }

    /**
     * Returns a new map so callers cannot change this pack's entries. The module objects
     * themselves are the same instances.
     */
    public HashMap<String, ThemeModule> getThemeModules() {
        if (this.mThemeModules != null) {
            return new HashMap<String, ThemeModule>(this.mThemeModules);
        } else {
            return new HashMap<String, ThemeModule>();
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: a null package name hashes as the empty one, a null description as
        // EMPTY_THEME_DESC.
        int result = 17;
        result = 31 * result + (this.mPkgName == null ? 0 : this.mPkgName.hashCode());
        result = 31 * result + (this.mThemeDesc == null ? EMPTY_THEME_DESC : this.mThemeDesc).hashCode();
        result = 31 * result + this.mThemeModules.hashCode();

        return result;
    }

    /**
     * Parts are concatenated without separators, and the modules appear in HashMap's own toString
     * form.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.mPkgName != null) {
            builder.append("theme:").append(this.mPkgName);
        }
        if (this.mThemeDesc != null) {
            builder.append("theme-desc:").append(this.mThemeDesc);
        }
        if (this.mThemeModules != null) {
            builder.append("theme-modules:").append(this.mThemeModules);
        }

        return builder.toString();
    }

    /**
     * Parcel content is the JSON text from toJson, so flags are not used and a failed write puts a
     * null string in the parcel.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(JsonSerializer.toJson(this));
    }

}
