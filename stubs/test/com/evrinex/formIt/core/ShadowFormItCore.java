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
import com.evrinex.formIt.core.nativeStructs.LevelData;
import com.evrinex.formIt.core.nativeStructs.LevelList;
import com.evrinex.formIt.core.nativeStructs.LibraryType;
import com.evrinex.formIt.core.nativeStructs.MaterialData;
import com.evrinex.formIt.core.nativeStructs.SelectedProperties;
import com.evrinex.formIt.core.nativeStructs.SelectionSet;
import com.evrinex.formIt.core.nativeStructs.SimpleDateData;
import com.evrinex.formIt.core.nativeStructs.SunRiseAndSet;
import com.evrinex.formIt.core.nativeStructs.SunSaveData;
import com.evrinex.formIt.core.nativeStructs.ModelMetaData;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.core.nativeStructs.RestoreResult;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All engine state lives in static fields, so every FormItCore instance shares one engine; reset()
 * must restore each field, and the test hooks (select, selectImage, edit, adapters) change the
 * same state that the native getters read back.
 */
@Implements(FormItCore.class)
public class ShadowFormItCore {
    /** First line of every sketch file this engine writes. */
    static final String MAGIC = "FORMIT-SKETCH 1";
    /**
     * Square feet per square metre: in metric, nativeAreaValueToString divides by it, so 1076.39
     * sq ft shows as "100.00 sq m".
     */
    static final double SQ_FT_PER_SQ_M = 10.763910416709722;
    static final String[] BUILDING_TYPES = { "Office", "Residential", "Retail", "School", "Hospital", "Warehouse" };

    /** The open sketch. */
    static Properties model = newModel();
    static boolean modified;
    static String basePath;
    static String restorePath;
    static final List<NotificationObserverAdapter> adapters = Collections.synchronizedList(new ArrayList<NotificationObserverAdapter>());
    static final Map<String, Integer> tooltipCounters = new HashMap<String, Integer>();
    /** Every engine call the app made, in order, by name; a test reads what reached the engine. */
    public static final List<String> calls = new ArrayList<String>();

    /** A new install's engine: called when the app's process starts. */
    public static void reset() {
        model = newModel();
        modified = false;
        basePath = null;
        restorePath = null;
        adapters.clear();
        tooltipCounters.clear();
        calls.clear();
        images.clear();
        nextImage = 1;
        layerPaths.clear();
        satelliteLayer = -1;
        selection = new int[0];
        selectedImageId = -1;
        selectedName = "";
        areaByLevel = false;
        selectionLevels.clear();
        nextLevel = 1;
        // nextLevel was set to 1 just before, so the single ground level gets id 1 again after
        // each reset.
        defaultLevels();
        firstRun = true;
        snap = true;
        solidSnap = true;
        gridVisible = true;
        levelsVisible = false;
        rendererFlags = 0;
        undoSteps = 0;
        redoSteps = 0;
        contextMenuOptions = null;
        latitude = 37.7756;
        longitude = -122.4193;
        year = 2026;
        month = 6;
        day = 21;
        time = 12.0;
        dst = false;
        shadows = false;
        // The static initializer also runs defaultMaterials, so material ids start at 5 again for
        // each new process.
        defaultMaterials();
        temporalImages = 0;
    }

    /** The registered notification adapters, through which a test raises engine notifications. */
    public static List<NotificationObserverAdapter> adapters() {
        // Returns a copy, so an observer that registers or unregisters while being notified does
        // not disturb the loop over the list.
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
        // A missing key counts as 0; a value that is not a number throws NumberFormatException.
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
            // The first read must yield exactly MAGIC plus a newline; anything else, including an
            // empty file, makes read return null.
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
            // The header line comes first, then Properties.store text, which is the order read
            // checks and loads.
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

    static boolean firstRun = true;

    @Implementation
    protected boolean nativeGetIsFirstRun() {
        return firstRun;
    }

    @Implementation
    protected void nativeSetIsFirstRun(boolean aValue) {
        calls.add("nativeSetIsFirstRun " + aValue);
        firstRun = aValue;
    }

    @Implementation
    protected void nativeFyShutdown() {
        calls.add("nativeFyShutdown");
    }

    // ---------------------------------------------------------------- sketches

    @Implementation
    protected void nativeCreateDefaultLevels() {
        calls.add("nativeCreateDefaultLevels");
        defaultLevels();
        // The fresh model gets a new uuid, so a restore file named after the old sketch no longer
        // matches it.
        model = newModel();
        modified = false;
    }

    @Implementation
    protected void nativeLoadModel(String aFullFilePath) {
        calls.add("nativeLoadModel");
        Properties p = read(aFullFilePath);
        // In this stub, a missing or foreign file opens an empty sketch instead of failing.
        model = p != null ? p : newModel();
        modified = false;
    }

    @Implementation
    protected void nativeSaveModel(String aFilePath, boolean aIsNative, byte[] aOutByteArray, boolean aFullSave, boolean aIsAutoSave) {
        // aIsNative and aFullSave are ignored in this stub.
        calls.add(aIsAutoSave ? "nativeSaveModel(autosave)" : "nativeSaveModel");
        Properties p = (Properties) model.clone();
        // The save time is milliseconds written as a double, which nativeGetModificationTime
        // parses back.
        p.setProperty("modified", String.valueOf((double) System.currentTimeMillis()));
        if (aOutByteArray != null) {
            p.setProperty("preview", Base64.getEncoder().encodeToString(aOutByteArray));
        }
        // An autosave writes only to the restore file and leaves the open model unchanged; before
        // nativeInitializeRestoreSource it writes nothing. A normal save makes the stamped copy
        // the open model.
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
        // A missing path gives COULDNT_OPEN; a file without the header gives
        // UNRECOGNIZED_FILETYPE.
        return read(aFileName) != null ? ReadResult.LOADED : ReadResult.UNRECOGNIZED_FILETYPE;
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
            // An unreadable source gives (COULDNT_OPEN's ordinal, 1). A readable one gives 0
            // first, then 0 if the write succeeded and 1 if it failed.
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
        // The uuid is appended to the given prefix with no separator added. A later
        // nativeLoadModel keeps this path, so an autosave still goes to the earlier sketch's
        // restore file until this is called again.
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
        // aIsNewFile and aUUID are ignored in this stub.
        calls.add("nativeRestore");
        Properties p = read(aRestorePathString);
        if (p == null || !write(p, aDestPathString)) {
            return RestoreResult.ERROR;
        }
        // The restore file is deleted only after the copy has been written.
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
        // Units are stored as a number; only the int of UnitType.METRIC counts as metric, and
        // every other value gives feet.
        return number("units") == FormItCore.UnitType.METRIC.getInt();
    }

    @Implementation
    protected String nativeGetUnitsString() {
        return metric() ? "m" : "ft";
    }

    @Implementation
    protected String nativeAreaValueToString(double aValue, boolean aIncludeUnits, boolean aForceMetersForMetric) {
        boolean metric = metric();
        // aForceMetersForMetric is ignored; values come in square feet and are converted only for
        // display.
        String text = String.format(Locale.US, "%.2f", metric ? aValue / SQ_FT_PER_SQ_M : aValue);
        return aIncludeUnits ? text + (metric ? " sq m" : " sq ft") : text;
    }

    // ---------------------------------------------------------------- tooltips

    /** Each status tooltip shows three times. */
    @Implementation
    protected int nativeGetTooltipCounter(String aName) {
        Integer count = tooltipCounters.get(aName);
        // A tooltip with no stored count starts at 3.
        return count == null ? 3 : count;
    }

    @Implementation
    protected void nativeSetTooltipCounter(String aName, int aValue) {
        tooltipCounters.put(aName, aValue);
    }

    // ---------------------------------------------------------------- selection and image layers

    static final double FEET_PER_METER = 3.2808399;

    /** The image layers of the open sketch. */
    static final List<ImageLayerData> images = new ArrayList<ImageLayerData>();
    static int nextImage;
    /** Object types of the selected elements. */
    static int[] selection = new int[0];
    static int selectedImageId = -1;
    static String selectedName = "";
    static double selectedArea;
    static double selectedVolume;
    static double selectedLength;
    static boolean areaByLevel;
    /** Ids of the levels the selected objects are on. */
    static final List<Integer> selectionLevels = new ArrayList<Integer>();

    /**
     * A person's tap selects elements of these object types, with these values in feet; the
     * observers hear of the new selection.
     */
    public static void select(String name, double area, double volume, double length, int... objectTypes) {
        selection = objectTypes.clone();
        selectedImageId = -1;
        selectedName = name;
        selectedArea = area;
        selectedVolume = volume;
        selectedLength = length;
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.selectionSetChanged();
        }
    }

    /** A person's tap selects the image layer. */
    public static void selectImage(int id) {
        selection = new int[] { FormItCore.ObjectType.ImageType.mObjectType };
        selectedImageId = id;
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.selectionSetChanged();
        }
    }

    public static String selectedName() {
        return selectedName;
    }

    public static boolean areaByLevel() {
        return areaByLevel;
    }

    public static List<Integer> selectionLevels() {
        return new ArrayList<Integer>(selectionLevels);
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

    @Implementation
    protected SelectedProperties nativeGetPropertiesForSelected() {
        SelectedProperties properties = new SelectedProperties();
        properties.numObjectsSelected = selection.length;
        properties.isCalculatingAreaByLevel = areaByLevel ? 1 : 0;
        properties.imageId = selectedImageId;
        properties.name = selectedName;
        properties.area = nativeAreaValueToString(selectedArea, true, false);
        // Cubic feet are divided by 3.2808399³ (about 35.315), so 353.15 cu ft shows as "10.00 cu
        // m".
        properties.volume = String.format(Locale.US, "%.2f %s", metric() ? selectedVolume / Math.pow(FEET_PER_METER, 3) : selectedVolume,
                metric() ? "cu m" : "cu ft");
        return properties;
    }

    @Implementation
    protected String nativeGetEdgeLength() {
        return nativeLinearValueToString(display(selectedLength));
    }

    @Implementation
    protected boolean nativeIsSingleGroupInstanceSelection() {
        return selection.length == 1 && selection[0] == FormItCore.ObjectType.InstanceType.mObjectType;
    }

    @Implementation
    protected void nativeSetObjectName(String aName) {
        calls.add("nativeSetObjectName " + aName);
        selectedName = aName;
        modified = true;
    }

    @Implementation
    protected void nativeIncludeSelectedInLevelsCalculations(boolean aInclude) {
        calls.add("nativeIncludeSelectedInLevelsCalculations " + aInclude);
        areaByLevel = aInclude;
        modified = true;
    }

    /** The texture file of each layer; none ("") for a satellite layer until its image comes. */
    static final Map<Integer, String> layerPaths = new HashMap<Integer, String>();
    static int satelliteLayer = -1;

    /**
     * Imports an image as the top layer, fully opaque. A satellite layer replaces the sketch's
     * satellite layer and is reported visible with no image yet.
     */
    @Implementation
    protected void nativeOnImportImage(ImageLayerData aImage) {
        calls.add("nativeOnImportImage " + aImage.mPath);
        // Importing a second satellite image first removes the current one, so the sketch has at
        // most one satellite layer.
        if (aImage.mIsSatelliteImage && satelliteLayer != -1) {
            nativeRemoveSatelliteImageLayer();
        }
        // The new z is the layer count before adding, which puts it on top: the third import gets
        // z 2.
        int z = images.size();
        String name = aImage.mName != null && !aImage.mName.isEmpty() ? aImage.mName
                : aImage.mPath == null ? "Satellite" : new File(aImage.mPath).getName();
        int id = nextImage++;
        images.add(new ImageLayerData(id, aImage.mWidthInPixels, aImage.mHeightInPixels, aImage.mWidthInFeet,
                aImage.mHeightInFeet, name, aImage.mPath, z, 1.0f, aImage.mIsSatelliteImage, aImage.mLatitude,
                aImage.mLongitude, aImage.mLatSpan, aImage.mLonSpan));
        layerPaths.put(id, aImage.mIsSatelliteImage || aImage.mPath == null ? "" : aImage.mPath);
        modified = true;
        if (aImage.mIsSatelliteImage) {
            satelliteLayer = id;
            for (NotificationObserverAdapter adapter : adapters()) {
                adapter.satelliteImageLayerIsVisible(0, id);
            }
        }
    }

    @Implementation
    protected int nativeGetSatelliteImageLayerID() {
        return satelliteLayer;
    }

    @Implementation
    protected String nativeGetImageLayerPath(int aHistoryID, int aLayerID) {
        // aHistoryID is ignored; a layer id that is not known gives "".
        return layerPaths.getOrDefault(aLayerID, "");
    }

    /** The layer's texture becomes the given image, kept in the temp folder. */
    @Implementation
    protected void nativeReloadLayer(int aLayerID, byte[] aImage) {
        calls.add("nativeReloadLayer " + aLayerID);
        // The folder comes from nativeAppStart's path and the name from the layer id alone, so
        // reloading the same layer overwrites its file.
        File file = new File(basePath, "temp/layer" + aLayerID + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(aImage);
            layerPaths.put(aLayerID, file.getPath());
        } catch (IOException e) {
            layerPaths.put(aLayerID, "");
        }
    }

    @Implementation
    protected void nativeReloadLayerWithPlaceholder(int aLayerID, String aPlaceholder) {
        calls.add("nativeReloadLayerWithPlaceholder " + aLayerID);
        layerPaths.put(aLayerID, aPlaceholder);
    }

    @Implementation
    protected void nativeRemoveSatelliteImageLayer() {
        calls.add("nativeRemoveSatelliteImageLayer");
        ImageLayerData layer = image(satelliteLayer);
        if (layer != null) {
            images.remove(layer);
            layerPaths.remove(layer.mTextureId);
            satelliteLayer = -1;
            modified = true;
            for (NotificationObserverAdapter adapter : adapters()) {
                adapter.satelliteImageLayerIsHidden(0, layer.mTextureId);
            }
        }
    }

    /** The image layers, highest first. */
    static List<ImageLayerData> stacked() {
        List<ImageLayerData> stacked = new ArrayList<ImageLayerData>(images);
        java.util.Collections.sort(stacked, (a, b) -> b.mZPosition - a.mZPosition);
        return stacked;
    }

    /** The names of the image layers, highest first. */
    public static List<String> imageStack() {
        List<String> names = new ArrayList<String>();
        for (ImageLayerData image : stacked()) {
            names.add(image.mName);
        }
        return names;
    }

    static ImageLayerData image(int id) {
        for (ImageLayerData image : images) {
            if (image.mTextureId == id) {
                return image;
            }
        }
        return null;
    }

    static void replace(ImageLayerData old, String name, int z, float alpha) {
        images.set(images.indexOf(old), new ImageLayerData(old.mTextureId, old.mWidthInPixels, old.mHeightInPixels,
                old.mWidthInFeet, old.mHeightInFeet, name, old.mPath, z, alpha, old.mIsSatelliteImage,
                old.mLatitude, old.mLongitude, old.mLatSpan, old.mLonSpan));
        modified = true;
    }

    @Implementation
    protected ImageLayerData[] nativeGetAllImages() {
        return images.toArray(new ImageLayerData[0]);
    }

    @Implementation
    protected int nativeGetLayerCount() {
        return images.size();
    }

    @Implementation
    protected ImageLayerData nativeGetImageData(int aID) {
        return image(aID);
    }

    @Implementation
    protected ImageLayerData nativeGetImageLayerData(int aLayerID) {
        return image(aLayerID);
    }

    @Implementation
    protected boolean nativeSetImageAlphaLevel(int aImageID, float aVal, boolean aIgnoreActiveCheck) {
        ImageLayerData image = image(aImageID);
        if (image == null) {
            return false;
        }
        replace(image, image.mName, image.mZPosition, aVal);
        return true;
    }

    @Implementation
    protected boolean nativeSetImageName(int aImageID, String aName) {
        calls.add("nativeSetImageName " + aImageID + " " + aName);
        ImageLayerData image = image(aImageID);
        replace(image, aName, image.mZPosition, image.mAlphaLevel);
        return true;
    }

    /** Moves the layer at one place of the highest-first order to another. */
    @Implementation
    protected boolean nativeMoveImage(int aID, int aNewOrdinal) {
        calls.add("nativeMoveImage " + aID + " " + aNewOrdinal);
        List<ImageLayerData> stacked = stacked();
        // aID is used as an index into the highest-first list, not as a layer id, and every z is
        // renumbered afterwards. Example: C, B, A (z 2, 1, 0) with move(0, 2) gives B, A, C, so B
        // gets z 2, A gets z 1 and C gets z 0.
        stacked.add(aNewOrdinal, stacked.remove(aID));
        for (int i = 0; i < stacked.size(); i++) {
            replace(stacked.get(i), stacked.get(i).mName, stacked.size() - 1 - i, stacked.get(i).mAlphaLevel);
        }
        return true;
    }

    /** The alpha of an image layer, for a test. */
    public static float imageAlpha(int id) {
        return image(id).mAlphaLevel;
    }

    // ---------------------------------------------------------------- levels

    /** A level; elevations are kept in feet. */
    static final class Level {
        final int id;
        double elevation;

        Level(int id, double elevation) {
            this.id = id;
            this.elevation = elevation;
        }
    }

    static final List<Level> levels = new ArrayList<Level>();
    static int nextLevel;
    static final double DEFAULT_LEVEL_HEIGHT_FEET = 12.0;

    static void defaultLevels() {
        levels.clear();
        levels.add(new Level(nextLevel++, 0));
    }

    /** A length in feet, in the user's units. */
    static double display(double feet) {
        // For example, a 12 ft default level height shows as 3.66 m in metric.
        return metric() ? feet / FEET_PER_METER : feet;
    }

    static double feet(double displayed) {
        return metric() ? displayed * FEET_PER_METER : displayed;
    }

    static List<Level> sortedLevels() {
        List<Level> sorted = new ArrayList<Level>(levels);
        java.util.Collections.sort(sorted, (a, b) -> Double.compare(a.elevation, b.elevation));
        return sorted;
    }

    /** Elevations in feet, lowest first, for a test. */
    public static List<Double> levelElevations() {
        List<Double> elevations = new ArrayList<Double>();
        for (Level level : sortedLevels()) {
            elevations.add(level.elevation);
        }
        return elevations;
    }

    @Implementation
    protected LevelList nativeGetLevelList(boolean aActiveOnly) {
        LevelList list = new LevelList();
        list.itemList = new ArrayList<LevelData>();
        List<Level> sorted = sortedLevels();
        for (int i = 0; i < sorted.size(); i++) {
            Level level = sorted.get(i);
            LevelData data = new LevelData();
            data.id = level.id;
            data.isSelected = selectionLevels.contains(level.id) ? 1 : 0;
            data.elevation = display(level.elevation);
            // Names follow elevation order, so adding a level below another renames it; the area
            // is always zero.
            data.name = "Level " + (i + 1);
            data.elevationStr = nativeLinearValueToString(data.elevation);
            data.areaStr = nativeAreaValueToString(0, true, false);
            list.itemList.add(data);
        }
        list.numItems = list.itemList.size();
        return list;
    }

    @Implementation
    protected int nativeGetNumLevels() {
        return levels.size();
    }

    @Implementation
    protected double nativeGetMaxElevation() {
        return display(sortedLevels().get(levels.size() - 1).elevation);
    }

    @Implementation
    protected double nativeGetDefaultLevelHeight() {
        return display(DEFAULT_LEVEL_HEIGHT_FEET);
    }

    /** Adds the given number of levels, the given spacing apart, above the given elevation. */
    @Implementation
    protected void nativeAddLevels(double aSpacing, double aBase, int aNumLevels) {
        calls.add(String.format(Locale.US, "nativeAddLevels %.2f %.2f %d", aSpacing, aBase, aNumLevels));
        for (int i = 1; i <= aNumLevels; i++) {
            // aBase and aSpacing are in the user's units and are stored in feet. For example,
            // spacing 12, base 0 and three levels add elevations 12, 24 and 36.
            levels.add(new Level(nextLevel++, feet(aBase + aSpacing * i)));
        }
        modified = true;
    }

    @Implementation
    protected void nativeUpdateLevel(int aIdx, double aNewVal) {
        calls.add(String.format(Locale.US, "nativeUpdateLevel %d %.2f", aIdx, aNewVal));
        for (Level level : levels) {
            // aIdx is matched against level ids, not against positions.
            if (level.id == aIdx) {
                level.elevation = feet(aNewVal);
            }
        }
        modified = true;
    }

    @Implementation
    protected void nativeDeleteLevel(int aID) {
        calls.add("nativeDeleteLevel " + aID);
        for (Level level : new ArrayList<Level>(levels)) {
            if (level.id == aID) {
                levels.remove(level);
            }
        }
        selectionLevels.remove(Integer.valueOf(aID));
        modified = true;
    }

    @Implementation
    protected void nativeSetLevelsToSelectedSolids(int[] aIDs, int aLevelID) {
        // aLevelID is ignored in this stub.
        calls.add("nativeSetLevelsToSelectedSolids " + java.util.Arrays.toString(aIDs));
        selectionLevels.clear();
        for (int id : aIDs) {
            selectionLevels.add(id);
        }
        modified = true;
    }

    @Implementation
    protected void nativeSetSelectedElementsLevels(List<Integer> aIDs, int aLevelID) {
        calls.add("nativeSetSelectedElementsLevels " + aIDs);
        selectionLevels.clear();
        selectionLevels.addAll(aIDs);
    }

    /** A length in the user's units, with its unit. */
    @Implementation
    protected String nativeLinearValueToString(double aValue) {
        return String.format(Locale.US, "%.2f %s", aValue, metric() ? "m" : "ft");
    }

    /** A typed length in the user's units, with or without its unit; null when it is no number. */
    @Implementation
    protected Double nativeStringToLinearValue(String aValue) {
        String text = aValue.trim();
        // At most one unit of each kind is stripped, in this order: "12 ft" gives 12.0 and "3.5m"
        // gives 3.5.
        for (String unit : new String[] { "ft", "m", "'" }) {
            if (text.endsWith(unit)) {
                text = text.substring(0, text.length() - unit.length()).trim();
            }
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- view settings

    static boolean snap = true;
    static boolean solidSnap = true;
    static boolean gridVisible = true;
    static boolean levelsVisible = false;
    static int rendererFlags = 0;

    @Implementation
    protected boolean nativeGetSnap() {
        return snap;
    }

    @Implementation
    protected void nativeSetSnap(boolean aSnap) {
        calls.add("nativeSetSnap " + aSnap);
        snap = aSnap;
    }

    @Implementation
    protected boolean nativeGetSolidSnap() {
        return solidSnap;
    }

    @Implementation
    protected void nativeSetSolidSnap(boolean aSnap) {
        solidSnap = aSnap;
    }

    @Implementation
    protected boolean nativeGetGridVisible() {
        return gridVisible;
    }

    @Implementation
    protected void nativeSetGridVisible(boolean aVisible) {
        calls.add("nativeSetGridVisible " + aVisible);
        gridVisible = aVisible;
    }

    @Implementation
    protected boolean nativeGetLevelsVisible() {
        return levelsVisible;
    }

    @Implementation
    protected void nativeSetLevelsVisible(boolean aVisible) {
        calls.add("nativeSetLevelsVisible " + aVisible);
        levelsVisible = aVisible;
    }

    @Implementation
    protected int nativeRendererSettingsGetFlags() {
        return rendererFlags;
    }

    /** Turns the given renderer flag on or off. */
    @Implementation
    protected void nativeRendererModeUpdated(int aFlag, boolean aOn) {
        calls.add("nativeRendererModeUpdated " + aFlag + " " + aOn);
        // Example: flags 0 with flag 4 turned on give 4, and turning it off again gives 0.
        rendererFlags = aOn ? rendererFlags | aFlag : rendererFlags & ~aFlag;
    }

    public static int rendererFlags() {
        return rendererFlags;
    }

    // ---------------------------------------------------------------- tools, menus and undo

    static int undoSteps;
    static int redoSteps;
    /**
     * They start at 1, so a long press before any resize still divides by a nonzero size.
     */
    static int screenWidth = 1;
    static int screenHeight = 1;
    /** The options the engine offers on the next long press, as a test sets them. */
    public static int[] contextMenuOptions;

    /** An edit of the model: it can be undone, and nothing is left to redo. */
    static void modelEdit(String call) {
        calls.add(call);
        modified = true;
        // Observers hear only of changes: undo becomes available on the first edit, and redo
        // becomes unavailable when an edit clears it.
        boolean undoWas = undoSteps > 0;
        boolean redoWas = redoSteps > 0;
        undoSteps++;
        redoSteps = 0;
        for (NotificationObserverAdapter adapter : adapters()) {
            if (!undoWas) {
                adapter.undoAvailabilityHasChanged(true);
            }
            if (redoWas) {
                adapter.redoAvailabilityHasChanged(false);
            }
        }
    }

    @Implementation
    protected void nativeOnUndoPressed() {
        calls.add("nativeOnUndoPressed");
        if (undoSteps == 0) {
            return;
        }
        undoSteps--;
        redoSteps++;
        modified = true;
        for (NotificationObserverAdapter adapter : adapters()) {
            if (undoSteps == 0) {
                adapter.undoAvailabilityHasChanged(false);
            }
            if (redoSteps == 1) {
                adapter.redoAvailabilityHasChanged(true);
            }
        }
    }

    @Implementation
    protected void nativeOnRedoPressed() {
        calls.add("nativeOnRedoPressed");
        if (redoSteps == 0) {
            return;
        }
        redoSteps--;
        undoSteps++;
        modified = true;
        for (NotificationObserverAdapter adapter : adapters()) {
            if (redoSteps == 0) {
                adapter.redoAvailabilityHasChanged(false);
            }
            if (undoSteps == 1) {
                adapter.undoAvailabilityHasChanged(true);
            }
        }
    }

    @Implementation
    protected void nativeNotifyScreenResize(int aWidth, int aHeight) {
        screenWidth = aWidth;
        screenHeight = aHeight;
    }

    /**
     * Grouping, ungrouping and making a group unique change the model at once; editing a group in
     * context starts group edit mode.
     */
    @Implementation
    protected void nativeOnToolPressed(int aTypeOfTool) {
        if (aTypeOfTool == FormItCore.ToolType.GROUP_CONTEXTMENU.getInt()
                || aTypeOfTool == FormItCore.ToolType.UNGROUP_CONTEXTMENU.getInt()
                || aTypeOfTool == FormItCore.ToolType.GROUP_MAKE_UNIQUE_CONTEXTMENU.getInt()) {
            modelEdit("nativeOnToolPressed " + aTypeOfTool);
            return;
        }
        calls.add("nativeOnToolPressed " + aTypeOfTool);
        if (aTypeOfTool == FormItCore.ToolType.GROUP_EDIT_IN_CONTEXT_CONTEXTMENU.getInt()) {
            for (NotificationObserverAdapter adapter : adapters()) {
                adapter.contextEditing(true);
            }
        }
    }

    @Implementation
    protected void nativeOnShapeCancel() {
        calls.add("nativeOnShapeCancel");
    }

    @Implementation
    protected void nativeOnGestureSingleTap(double x, double y, int aTouches, int aTaps, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGestureSingleTap %.0f,%.0f", x, y));
    }

    /** A long press shows the context menu with the options set for it, at the pressed point. */
    @Implementation
    protected void nativeOnGestureLongPress(double x, double y, int aTouches, int aTaps, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGestureLongPress %.0f,%.0f", x, y));
        if (contextMenuOptions != null) {
            for (NotificationObserverAdapter adapter : adapters()) {
                // The point is passed as a fraction of the screen: (480, 300) on a 960×600 screen
                // gives (0.5, 0.5).
                adapter.showContextMenu(contextMenuOptions.clone(), (float) x / screenWidth, (float) y / screenHeight);
            }
        }
    }

    @Implementation
    protected void nativeOnGestureDoubleTap(double x, double y, int aTouches, int aTaps, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGestureDoubleTap %.0f,%.0f", x, y));
    }

    @Implementation
    protected void nativeOnGesturePanBegan(double x, double y, int aTouches, int aDeltaX, int aDeltaY, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGesturePanBegan %.0f,%.0f", x, y));
    }

    @Implementation
    protected void nativeOnGesturePanChanged(double x, double y, int aTouches, int aDeltaX, int aDeltaY, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGesturePanChanged %.0f,%.0f", x, y));
    }

    @Implementation
    protected void nativeOnGesturePanEnded(int x, int y, int aTouches) {
        calls.add("nativeOnGesturePanEnded " + x + "," + y);
    }

    @Implementation
    protected void nativeOnGesturePinchBegan(double aCenterX, double aCenterY, int aTouches, int aTaps, int aState) {
        calls.add(String.format(Locale.US, "nativeOnGesturePinchBegan %.0f,%.0f", aCenterX, aCenterY));
    }

    @Implementation
    protected void nativeOnGesturePinchChanged(double aScale, int x, int y, int aTouches) {
        calls.add("nativeOnGesturePinchChanged " + x + "," + y);
    }

    @Implementation
    protected void nativeOnGesturePinchEnded(int x, int y, int aTouches) {
        calls.add("nativeOnGesturePinchEnded " + x + "," + y);
    }

    @Implementation
    protected void nativeOnGestureDoubleTapTwoTouches(int x, int y, int aTouches) {
        calls.add("nativeOnGestureDoubleTapTwoTouches " + x + "," + y);
    }

    @Implementation
    protected void nativeOnTouchBegan(double x, double y, int aTouches, int aTaps, int aState) {
        calls.add(String.format(Locale.US, "nativeOnTouchBegan %.0f,%.0f", x, y));
    }

    @Implementation
    protected void nativeOnMenuShow() {
        calls.add("nativeOnMenuShow");
    }

    @Implementation
    protected void nativeOnMenuCancel() {
        calls.add("nativeOnMenuCancel");
    }

    @Implementation
    protected void nativeOnMenuDeletePressed() {
        modelEdit("nativeOnMenuDeletePressed");
    }

    @Implementation
    protected void nativeOnCopyPressed() {
        calls.add("nativeOnCopyPressed");
    }

    @Implementation
    protected void nativeOnPastePressed(double aX, double aY) {
        modelEdit(String.format(Locale.US, "nativeOnPastePressed %.2f,%.2f", aX, aY));
    }

    @Implementation
    protected void nativeOnMenuCutPressed() {
        modelEdit("nativeOnMenuCutPressed");
    }

    @Implementation
    protected void nativeOnMenuJoinPressed() {
        modelEdit("nativeOnMenuJoinPressed");
    }

    @Implementation
    protected void nativeOnMenuMovePressed() {
        calls.add("nativeOnMenuMovePressed");
    }

    @Implementation
    protected void nativeOnMenuRotatePressed() {
        calls.add("nativeOnMenuRotatePressed");
    }

    @Implementation
    protected void nativeOnMenuScalePressed() {
        calls.add("nativeOnMenuScalePressed");
    }

    @Implementation
    protected void nativeOnMenuSetAxesPressed() {
        calls.add("nativeOnMenuSetAxesPressed");
    }

    @Implementation
    protected void nativeOnMenuResetAxesPressed() {
        calls.add("nativeOnMenuResetAxesPressed");
    }

    @Implementation
    protected void nativeOnMenuAreaSelectPressed(double x, double y) {
        calls.add(String.format(Locale.US, "nativeOnMenuAreaSelectPressed %.2f,%.2f", x, y));
    }

    @Implementation
    protected void nativeOnCopyArrayPressed(double offsetX, double offsetY, int aNumberOfCopies, boolean aDoRelativeDistance) {
        modelEdit(String.format(Locale.US, "nativeOnCopyArrayPressed %.2f,%.2f %d %b", offsetX, offsetY, aNumberOfCopies, aDoRelativeDistance));
    }

    @Implementation
    protected void nativeSetDimensionString(int aType, String aNewVal) {
        modelEdit("nativeSetDimensionString " + aType + " " + aNewVal);
    }

    @Implementation
    protected void nativeEndGroupActions() {
        calls.add("nativeEndGroupActions");
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.contextEditing(false);
        }
    }

    @Implementation
    protected void nativeOnHomeView3dPressed() {
        calls.add("nativeOnHomeView3dPressed");
    }

    @Implementation
    protected void nativeOnTopViewPressed() {
        calls.add("nativeOnTopViewPressed");
    }

    @Implementation
    protected void nativeOnFitToModelPressed() {
        calls.add("nativeOnFitToModelPressed");
    }

    @Implementation
    protected void nativeOnFitToModelAndImagePressed() {
        calls.add("nativeOnFitToModelAndImagePressed");
    }

    // ---------------------------------------------------------------- sun

    static double latitude = 37.7756;
    static double longitude = -122.4193;
    static int year = 2026;
    static int month = 6;
    static int day = 21;
    /** Local clock time, in decimal hours. */
    static double time = 12.0;
    static boolean dst = false;
    static boolean shadows = false;

    static double utcOffset() {
        // The time zone is longitude / 15, rounded: the default -122.4193 gives -8.
        return Math.round(longitude / 15.0);
    }

    /** Solar analysis: the calls are recorded; no analysis is worked out here. */
    @Implementation
    protected void nativeOnSolarAnalysisModeStart() {
        calls.add("nativeOnSolarAnalysisModeStart");
    }

    @Implementation
    protected void nativeOnSolarAnalysisModeExit() {
        calls.add("nativeOnSolarAnalysisModeExit");
    }

    @Implementation
    protected void nativeOnSolarAnalysisPressed() {
        calls.add("nativeOnSolarAnalysisPressed");
    }

    @Implementation
    protected SunSaveData nativeGetActiveSunSaveData() {
        return new SunSaveData(latitude, longitude, time, utcOffset(), dst ? 1 : 0, day, month, year, dst ? 1 : 0);
    }

    @Implementation
    protected boolean nativeGetShadowsActive() {
        return shadows;
    }

    @Implementation
    protected void nativeSetShadowsActive(boolean aActive) {
        calls.add("nativeSetShadowsActive " + aActive);
        shadows = aActive;
    }

    @Implementation
    protected void nativeSetDate(int aYear, int aMonth, int aDay, boolean aSaveDate) {
        calls.add("nativeSetDate " + aYear + "-" + aMonth + "-" + aDay);
        year = aYear;
        month = aMonth;
        day = aDay;
    }

    @Implementation
    protected void nativeSetTime(double aTime, boolean aUpdate) {
        calls.add(String.format(Locale.US, "nativeSetTime %.2f", aTime));
        time = aTime;
    }

    @Implementation
    protected void nativeSetDST(boolean aDaylightSavings, boolean aApplyNow) {
        calls.add("nativeSetDST " + aDaylightSavings);
        dst = aDaylightSavings;
    }

    @Implementation
    protected void nativeSetLocation(double aLongitude, double aLatitude, boolean aApplyNow) {
        calls.add(String.format(Locale.US, "nativeSetLocation %.4f,%.4f", aLongitude, aLatitude));
        longitude = aLongitude;
        latitude = aLatitude;
    }

    @Implementation
    protected void nativeOnLigthSettingsChangesEnded() {
        calls.add("nativeOnLigthSettingsChangesEnded");
    }

    /**
     * Sunrise and sunset on the local clock for the sun's date and place, from the sun's
     * declination and the equation of time.
     */
    @Implementation
    protected SunRiseAndSet nativeGetSunRiseAndSet() {
        int dayOfYear = new java.util.GregorianCalendar(year, month - 1, day).get(java.util.Calendar.DAY_OF_YEAR);
        double b = Math.toRadians(360.0 / 365.0 * (dayOfYear - 81));
        double declination = Math.toRadians(23.44) * Math.sin(b);
        double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        // For the defaults (June 21 2026, day 172), noon comes to about 12.18 and the half-day to
        // about 7.31 hours, which gives sunrise near 4.88 and sunset near 19.49.
        double noon = 12 - longitude / 15.0 + utcOffset() - equationOfTime / 60.0 + (dst ? 1 : 0);
        double cosHourAngle = -Math.tan(Math.toRadians(latitude)) * Math.tan(declination);
        // When the sun never sets, the result is 0 to 24 with flag 1; when it never rises, both
        // times are noon with flag 2.
        if (cosHourAngle <= -1) {
            return new SunRiseAndSet(0, 24, 1);
        }
        if (cosHourAngle >= 1) {
            return new SunRiseAndSet(noon, noon, 2);
        }
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) / 15.0;
        return new SunRiseAndSet(noon - halfDay, noon + halfDay, 0);
    }

    /** The date of an equinox or solstice (Julian ephemeris day from its series), with solar noon. */
    static SimpleDateData seasonDate(double jde) {
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Julian day 2440587.5 is the Unix epoch, so the difference in days converts straight to
        // milliseconds.
        utc.setTimeInMillis(Math.round((jde - 2440587.5) * 86400000.0));
        return new SimpleDateData(utc.get(java.util.Calendar.DAY_OF_MONTH), utc.get(java.util.Calendar.MONTH) + 1,
                12 - longitude / 15.0 + utcOffset());
    }

    static double series(int aYear, double a, double b, double c, double d, double e) {
        // y counts millennia from 2000; for 2000 the March series gives Julian day 2451623.80984,
        // which falls on March 20.
        double y = (aYear - 2000) / 1000.0;
        return a + b * y + c * y * y + d * y * y * y + e * y * y * y * y;
    }

    @Implementation
    protected SimpleDateData nativeGetMarchEquinox(int aYear) {
        return seasonDate(series(aYear, 2451623.80984, 365242.37404, 0.05169, -0.00411, -0.00057));
    }

    @Implementation
    protected SimpleDateData nativeGetJuneSolstice(int aYear) {
        return seasonDate(series(aYear, 2451716.56767, 365241.62603, 0.00325, 0.00888, -0.00030));
    }

    @Implementation
    protected SimpleDateData nativeGetSeptemberEquinox(int aYear) {
        return seasonDate(series(aYear, 2451810.21715, 365242.01767, -0.11575, 0.00337, 0.00078));
    }

    @Implementation
    protected SimpleDateData nativeGetDecemberSolstice(int aYear) {
        return seasonDate(series(aYear, 2451900.05952, 365242.74049, -0.06223, -0.00823, 0.00032));
    }

    // ---------------------------------------------------------------- materials

    /** A material of the library or of the sketch. */
    static final class Material {
        final ObjectHistoryID id;
        final boolean inSketch;
        final boolean canModify;
        int r, g, b, a;
        byte[] texture;
        double scaleX, scaleY;

        Material(int objectId, boolean inSketch, int r, int g, int b, int a) {
            this.id = new ObjectHistoryID(0, objectId);
            this.inSketch = inSketch;
            // Only sketch materials can be modified, so nativeOnMaterialDeleted refuses library
            // ones.
            this.canModify = inSketch;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        MaterialData data() {
            MaterialData data = new MaterialData();
            data.mR = r;
            data.mG = g;
            data.mB = b;
            data.mA = a;
            data.mTextureImage = texture;
            data.mScaleX = scaleX;
            data.mScaleY = scaleY;
            data.mCanModify = canModify;
            return data;
        }
    }

    /** The library's materials, which can't be changed, and the sketch's own. */
    static final List<Material> materials = new ArrayList<Material>();
    static int nextMaterial;
    static int temporalImages;

    static void defaultMaterials() {
        materials.clear();
        // Ids 1 to 3 are library materials and id 4 is the sketch's own.
        materials.add(new Material(1, false, 178, 34, 34, 255));
        materials.add(new Material(2, false, 173, 216, 230, 128));
        materials.add(new Material(3, false, 160, 160, 160, 255));
        materials.add(new Material(4, true, 255, 255, 255, 255));
        nextMaterial = 5;
    }

    static {
        defaultMaterials();
    }

    static Material material(int objectId) {
        for (Material material : materials) {
            if (material.id.m_nObject == objectId) {
                return material;
            }
        }
        return null;
    }

    /** The material, for a test to read what the editors set. */
    public static MaterialData materialData(ObjectHistoryID id) {
        Material material = material(id.m_nObject);
        return material == null ? null : material.data();
    }

    /** Adds a material and tells the observers. */
    static ObjectHistoryID addMaterial(Material material) {
        materials.add(material);
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.materialAdded(material.id, material.inSketch ? LibraryType.SKETCH : LibraryType.APPLICATION);
        }
        return material.id;
    }

    static void materialChanged(Material material) {
        modified = true;
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.materialChanged(material.id, LibraryType.SKETCH);
        }
    }

    @Implementation
    protected void nativeGetMaterialIDs(boolean aInSketch, List<ObjectHistoryID> outMaterialIDs) {
        for (Material material : materials) {
            if (material.inSketch == aInSketch) {
                outMaterialIDs.add(material.id);
            }
        }
    }

    @Implementation
    protected MaterialData nativeGetMaterialData(boolean aInSketch, int objHistoryID, int aMaterialID) {
        Material material = material(aMaterialID);
        return material == null ? null : material.data();
    }

    @Implementation
    protected MaterialData nativeGetMaterialColor(boolean aInSketch, int objHistoryID, long aMaterialID) {
        return nativeGetMaterialData(aInSketch, objHistoryID, (int) aMaterialID);
    }

    @Implementation
    protected void nativeApplyMaterial(boolean aInSketch, int aHistoryID, int aMaterialID) {
        modelEdit("nativeApplyMaterial " + aMaterialID);
    }

    @Implementation
    protected ObjectHistoryID nativeOnMaterialAdded() {
        calls.add("nativeOnMaterialAdded");
        modified = true;
        return addMaterial(new Material(nextMaterial++, true, 255, 255, 255, 255));
    }

    @Implementation
    protected ObjectHistoryID nativeOnMaterialCopy(boolean aInSketch, int aHistoryID, int aMaterialID, int aTargetMaterialID) {
        calls.add("nativeOnMaterialCopy " + aMaterialID);
        Material source = material(aMaterialID);
        Material copy = new Material(nextMaterial++, true, source.r, source.g, source.b, source.a);
        copy.texture = source.texture;
        copy.scaleX = source.scaleX;
        copy.scaleY = source.scaleY;
        modified = true;
        return addMaterial(copy);
    }

    @Implementation
    protected ObjectHistoryID nativeOnAddToLibrary(boolean aInSketch, int aHistoryID, int aMaterialID) {
        calls.add("nativeOnAddToLibrary " + aMaterialID);
        Material source = material(aMaterialID);
        return addMaterial(new Material(nextMaterial++, false, source.r, source.g, source.b, source.a));
    }

    @Implementation
    protected boolean nativeOnMaterialDeleted(boolean aInSketch, int aHistoryID, int aMaterialID) {
        calls.add("nativeOnMaterialDeleted " + aMaterialID);
        Material material = material(aMaterialID);
        if (material == null || !material.canModify) {
            return false;
        }
        materials.remove(material);
        modified = true;
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.materialDeleted(material.id, LibraryType.SKETCH);
        }
        return true;
    }

    @Implementation
    protected void nativeOnSetMaterialColor(boolean aUseAlpha, int aHistoryID, int aMaterialID, float aRed, float aGreen, float aBlue, float aAlpha) {
        calls.add(String.format(Locale.US, "nativeOnSetMaterialColor %d %.3f,%.3f,%.3f,%.3f", aMaterialID, aRed, aGreen, aBlue, aAlpha));
        Material material = material(aMaterialID);
        // Channels from 0 to 1 are rounded to 0 to 255: 0.5 gives 128.
        material.r = Math.round(aRed * 255);
        material.g = Math.round(aGreen * 255);
        material.b = Math.round(aBlue * 255);
        material.a = Math.round(aAlpha * 255);
        materialChanged(material);
    }

    @Implementation
    protected boolean nativeOnSetMaterialTexture(boolean aUseAlpha, int aHistoryID, int aMaterialID, byte[] aFileStream, double aWidth, double aHeight) {
        calls.add(String.format(Locale.US, "nativeOnSetMaterialTexture %d %.1fx%.1f", aMaterialID, aWidth, aHeight));
        Material material = material(aMaterialID);
        material.texture = aFileStream;
        material.scaleX = aWidth;
        material.scaleY = aHeight;
        materialChanged(material);
        return true;
    }

    @Implementation
    protected void nativeOnToggleMaterialsPalette(boolean aPaletteOpen) {
        calls.add("nativeOnToggleMaterialsPalette " + aPaletteOpen);
    }

    /** A new file for a temporary image, in the engine's folder. */
    @Implementation
    protected String nativeGetPathWithNameForTemporalImage(String aImageName) {
        File folder = new File(basePath, "temp");
        folder.mkdirs();
        // Names come from a counter: given "png", calls return temporal_image_0.png, then
        // temporal_image_1.png.
        return new File(folder, "temporal_image_" + (temporalImages++) + "." + aImageName).getPath();
    }

    // ---------------------------------------------------------------- entitlements: none, ever

    /** Writes the model as OBJ text at the path, and the .zip of the same name that holds it. */
    @Implementation
    protected boolean nativeExportObjFile(String aExportFilePath) {
        calls.add("nativeExportObjFile");
        File obj = new File(aExportFilePath);
        String text = "# " + model.getProperty("name", obj.getName()) + "\no sketch\n";
        // The zip shares the OBJ path with its extension replaced, so model.obj also writes
        // model.zip.
        String base = aExportFilePath.substring(0, aExportFilePath.lastIndexOf('.'));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(obj), StandardCharsets.UTF_8);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base + ".zip"))) {
            out.write(text);
            zip.putNextEntry(new ZipEntry(obj.getName()));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Places the OBJ file's objects in the model: here, counts the "o" lines it holds. */
    @Implementation
    protected boolean nativeLoadObjFile(String aPath, String aFileName, double aPosX, double aPosY) {
        try {
            // aFileName, aPosX and aPosY are ignored. The "o " lines are added to the model's
            // importedObjects count, and a file without any returns false.
            long objects = java.nio.file.Files.readAllLines(new File(aPath).toPath()).stream()
                    .filter(line -> line.startsWith("o ")).count();
            calls.add("nativeLoadObjFile " + objects);
            set("importedObjects", (long) number("importedObjects") + objects);
            return objects > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Loads the user's entitlements, none here, and tells the observers as the engine does. */
    @Implementation
    protected boolean nativeLoadEntitlementsForCurrentUser(String aUserName, int aSubscriptionLevel) {
        calls.add("nativeLoadEntitlementsForCurrentUser");
        // A null user gives false and notifies no observer.
        if (aUserName == null) {
            return false;
        }
        for (NotificationObserverAdapter adapter : adapters()) {
            adapter.onUserEntitlementsChanged(nativeGetEntitlements(), nativeGetExpiredEntitlements());
        }
        return true;
    }

    @Implementation
    protected void nativeClearEntitlements() {
        calls.add("nativeClearEntitlements");
    }

    /** Days left of a Pro trial: none, as no trial is ever granted here. */
    @Implementation
    protected int nativeGetFormItProTrialRemainingDays() {
        return 0;
    }

    /** A reminder is due for a running trial with at most that many days left. */
    @Implementation
    protected boolean nativeShouldShowTrialExpirationReminder(int aDaysBeforeExpiration) {
        calls.add("nativeShouldShowTrialExpirationReminder " + aDaysBeforeExpiration);
        // Entitlements are always 0 here, so this is always false.
        return (nativeGetEntitlements() & 0x2) != 0 && nativeGetFormItProTrialRemainingDays() <= aDaysBeforeExpiration;
    }

    @Implementation
    protected int nativeGetEntitlements() {
        return 0;
    }

    @Implementation
    protected int nativeGetExpiredEntitlements() {
        return 0;
    }
}
