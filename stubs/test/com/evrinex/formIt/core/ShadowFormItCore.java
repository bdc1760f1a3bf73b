// Stand-in for the native FormIt engine (the native methods of FormItCore), as a Robolectric
// shadow. It has no geometry and draws nothing: it keeps in memory what the app sets on the open
// sketch and answers the matching getters from it. A sketch file is a small text file of its own
// format: saving writes the model's values (with the preview bytes the app passes) at the given
// path, and loading, testing, metadata, previews, copies and restores read such files back. It
// grants no entitlement, ever. The engine's notifications go to every registered observer
// adapter; a test raises one through adapters().
package com.evrinex.formIt.core;

import com.evrinex.firefly.FireflyView;
import com.evrinex.formIt.core.nativeStructs.IOResult;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.core.nativeStructs.SelectionSet;
import com.evrinex.formIt.core.nativeStructs.ModelMetaData;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.core.nativeStructs.RestoreResult;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

@Implements(FormItCore.class)
public class ShadowFormItCore {
    /** First line of every sketch file this engine writes. */
    static final String MAGIC = "FORMIT-SKETCH 1";
    static final double SQ_FT_PER_SQ_M = 10.763910416709722;
    static final String[] BUILDING_TYPES = { "Office", "Residential", "Retail", "School", "Hospital", "Warehouse" };

    /** The open sketch. */
    static Properties model = newModel();
    static boolean modified;
    static String basePath;
    static String restorePath;
    static final List<NotificationObserverAdapter> adapters = new ArrayList<NotificationObserverAdapter>();
    static final Map<String, Integer> tooltipCounters = new HashMap<String, Integer>();
    /** Every engine call the app made, in order, by name; a test reads what reached the engine. */
    public static final List<String> calls = new ArrayList<String>();

    @Resetter
    public static void reset() {
        model = newModel();
        modified = false;
        basePath = null;
        restorePath = null;
        adapters.clear();
        tooltipCounters.clear();
        calls.clear();
        images.clear();
        selection = new int[0];
        selectedImageId = -1;
    }

    /** The registered notification adapters, through which a test raises engine notifications. */
    public static List<NotificationObserverAdapter> adapters() {
        return new ArrayList<NotificationObserverAdapter>(adapters);
    }

    /** Values of the open sketch. */
    public static String modelValue(String key) {
        return model.getProperty(key);
    }

    public static boolean wasCalled(String name) {
        return calls.contains(name);
    }

    static Properties newModel() {
        Properties p = new Properties();
        p.setProperty("uuid", UUID.randomUUID().toString());
        p.setProperty("buildingAddress", "");
        p.setProperty("buildingType", "0");
        p.setProperty("targetArea", "0");
        p.setProperty("siteArea", "0");
        p.setProperty("grossArea", "0");
        p.setProperty("units", "0");
        return p;
    }

    static double number(String key) {
        return Double.parseDouble(model.getProperty(key, "0"));
    }

    static void set(String key, Object value) {
        model.setProperty(key, String.valueOf(value));
        modified = true;
    }

    /** A sketch file, or null when the file is missing or not one of this engine's. */
    static Properties read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] magic = new char[MAGIC.length() + 1];
            int n = in.read(magic);
            if (n != magic.length || !new String(magic).equals(MAGIC + "\n")) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean write(Properties p, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(MAGIC + "\n");
            p.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void nativeAppStart(String aPath) {
        calls.add("nativeAppStart");
        basePath = aPath;
    }

    public static String basePath() {
        return basePath;
    }

    @Implementation
    protected void nativeNotificationObserverInit(NotificationObserverAdapter aObserver) {
        adapters.add(aObserver);
    }

    @Implementation
    protected void nativeNotificationObserverDelete(NotificationObserverAdapter aObserver) {
        adapters.remove(aObserver);
    }

    // ---------------------------------------------------------------- the view

    @Implementation
    protected void nativeInitFyApp(FireflyView aFireflyApp) {
        calls.add("nativeInitFyApp");
    }

    @Implementation
    protected void nativeFyShutdown() {
        calls.add("nativeFyShutdown");
    }

    // ---------------------------------------------------------------- sketches

    @Implementation
    protected void nativeCreateDefaultLevels() {
        calls.add("nativeCreateDefaultLevels");
        model = newModel();
        modified = false;
    }

    @Implementation
    protected void nativeLoadModel(String aFullFilePath) {
        calls.add("nativeLoadModel");
        Properties p = read(aFullFilePath);
        model = p != null ? p : newModel();
        modified = false;
    }

    @Implementation
    protected void nativeSaveModel(String aFilePath, boolean aIsNative, byte[] aOutByteArray, boolean aFullSave, boolean aIsAutoSave) {
        calls.add(aIsAutoSave ? "nativeSaveModel(autosave)" : "nativeSaveModel");
        Properties p = (Properties) model.clone();
        p.setProperty("modified", String.valueOf((double) System.currentTimeMillis()));
        if (aOutByteArray != null) {
            p.setProperty("preview", Base64.getEncoder().encodeToString(aOutByteArray));
        }
        if (aIsAutoSave) {
            if (restorePath != null) {
                write(p, restorePath);
            }
        } else {
            model = p;
            write(p, aFilePath);
        }
    }

    @Implementation
    protected ReadResult nativeTestLoad(String aFileName) {
        if (!new File(aFileName).isFile()) {
            return ReadResult.COULDNT_OPEN;
        }
        return read(aFileName) != null ? ReadResult.GOOD : ReadResult.UNRECOGNIZED_FILETYPE;
    }

    @Implementation
    protected Double nativeGetModificationTime(String aSourceFilename) {
        Properties p = read(aSourceFilename);
        return p == null || p.getProperty("modified") == null ? null : Double.valueOf(p.getProperty("modified"));
    }

    @Implementation
    protected byte[] nativeGetPreviewImage(String aFilePath) {
        Properties p = read(aFilePath);
        return p == null || p.getProperty("preview") == null ? null : Base64.getDecoder().decode(p.getProperty("preview"));
    }

    @Implementation
    protected ModelMetaData nativeGetModelMetaData(String aSourceFilename) {
        Properties p = read(aSourceFilename);
        ModelMetaData data = new ModelMetaData();
        if (p != null) {
            data.mBuildingAddress = p.getProperty("buildingAddress");
            data.mBuildingType = Integer.parseInt(p.getProperty("buildingType", "0"));
            data.mTargetBuildableArea = Double.parseDouble(p.getProperty("targetArea", "0"));
            data.mTotalAreaOfSite = Double.parseDouble(p.getProperty("siteArea", "0"));
            data.mTotalGrossArea = Double.parseDouble(p.getProperty("grossArea", "0"));
        }
        return data;
    }

    @Implementation
    protected IOResult nativeCopyModel(String aSourceFilename, String aDestFilename) {
        calls.add("nativeCopyModel");
        Properties p = read(aSourceFilename);
        if (p == null) {
            return IOResult.ioResultWithInts(ReadResult.COULDNT_OPEN.ordinal(), 1);
        }
        // A copy is a sketch of its own.
        p.setProperty("uuid", UUID.randomUUID().toString());
        return IOResult.ioResultWithInts(0, write(p, aDestFilename) ? 0 : 1);
    }

    @Implementation
    protected boolean nativeSceneWasModified() {
        return modified;
    }

    @Implementation
    protected void nativeResetSceneWasModified() {
        modified = false;
    }

    /** An edit made in the 3D view, as a person's touch would make it. */
    public static void edit() {
        modified = true;
    }

    // ---------------------------------------------------------------- crash restore

    @Implementation
    protected void nativeInitializeRestoreSource(String aFilePathString) {
        calls.add("nativeInitializeRestoreSource");
        restorePath = aFilePathString + model.getProperty("uuid");
    }

    @Implementation
    protected void nativeEraseRestoreSource() {
        calls.add("nativeEraseRestoreSource");
        if (restorePath != null) {
            new File(restorePath).delete();
        }
    }

    @Implementation
    protected boolean nativeHasFileUUID(String testPath, String aUUID) {
        Properties p = read(testPath);
        return p != null && aUUID.equals(p.getProperty("uuid"));
    }

    @Implementation
    protected RestoreResult nativeRestore(String aDestPathString, String aRestorePathString, boolean aIsNewFile, String aUUID) {
        calls.add("nativeRestore");
        Properties p = read(aRestorePathString);
        if (p == null || !write(p, aDestPathString)) {
            return RestoreResult.ERROR;
        }
        new File(aRestorePathString).delete();
        return RestoreResult.RESTORED;
    }

    // ---------------------------------------------------------------- building program

    @Implementation
    protected String nativeGetBuildingAddress() {
        return model.getProperty("buildingAddress", "");
    }

    @Implementation
    protected void nativeSetBuildingAddress(String aAddress) {
        set("buildingAddress", aAddress);
    }

    @Implementation
    protected String[] nativeGetBuildingTypeList() {
        return BUILDING_TYPES.clone();
    }

    @Implementation
    protected int nativeGetBuildingType() {
        return (int) number("buildingType");
    }

    @Implementation
    protected void nativeSetBuildingType(int aBuildingType) {
        set("buildingType", aBuildingType);
    }

    @Implementation
    protected double nativeGetTargetBuildableArea() {
        return number("targetArea");
    }

    @Implementation
    protected void nativeSetTargetBuildableArea(double aArea) {
        set("targetArea", aArea);
    }

    @Implementation
    protected double nativeGetTotalAreaOfSite() {
        return number("siteArea");
    }

    @Implementation
    protected void nativeSetTotalAreaOfSite(double aArea) {
        set("siteArea", aArea);
    }

    @Implementation
    protected double nativeGetTotalGrossArea() {
        return number("grossArea");
    }

    // ---------------------------------------------------------------- units

    @Implementation
    protected int nativeUnitSystemGetType() {
        return (int) number("units");
    }

    @Implementation
    protected void nativeSetUnitSystem(int aUnitSystem) {
        set("units", aUnitSystem);
    }

    @Implementation
    protected void nativeUnitSystemChanged(int aUnitSystem) {
        set("units", aUnitSystem);
    }

    static boolean metric() {
        return number("units") == FormItCore.UnitType.METRIC.getInt();
    }

    @Implementation
    protected String nativeGetUnitsString() {
        return metric() ? "m" : "ft";
    }

    @Implementation
    protected String nativeAreaValueToString(double aValue, boolean aIncludeUnits, boolean aForceMetersForMetric) {
        boolean metric = metric();
        String text = String.format(Locale.US, "%.2f", metric ? aValue / SQ_FT_PER_SQ_M : aValue);
        return aIncludeUnits ? text + (metric ? " sq m" : " sq ft") : text;
    }

    // ---------------------------------------------------------------- tooltips

    /** Each status tooltip shows three times. */
    @Implementation
    protected int nativeGetTooltipCounter(String aName) {
        Integer count = tooltipCounters.get(aName);
        return count == null ? 3 : count;
    }

    @Implementation
    protected void nativeSetTooltipCounter(String aName, int aValue) {
        tooltipCounters.put(aName, aValue);
    }

    // ---------------------------------------------------------------- selection and image layers

    /** The image layers of the open sketch, lowest first. */
    static final List<ImageLayerData> images = new ArrayList<ImageLayerData>();
    /** Object types of the selected elements. */
    static int[] selection = new int[0];
    static int selectedImageId = -1;

    @Implementation
    protected ImageLayerData[] nativeGetAllImages() {
        return images.toArray(new ImageLayerData[0]);
    }

    @Implementation
    protected int[] nativeGetActiveSelection() {
        return selection.clone();
    }

    @Implementation
    protected SelectionSet nativeGetSelectedImageData() {
        SelectionSet set = new SelectionSet();
        set.mIsImageSelected = selectedImageId != -1;
        set.mSelectedImageId = selectedImageId;
        return set;
    }

    // ---------------------------------------------------------------- materials

    @Implementation
    protected void nativeGetMaterialIDs(boolean aInSketch, List<ObjectHistoryID> outMaterialIDs) {
    }

    // ---------------------------------------------------------------- entitlements: none, ever

    @Implementation
    protected int nativeGetEntitlements() {
        return 0;
    }

    @Implementation
    protected int nativeGetExpiredEntitlements() {
        return 0;
    }
}
