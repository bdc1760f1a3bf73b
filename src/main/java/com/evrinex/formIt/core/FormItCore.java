/*
 * Bridges the Java side of the app to a native engine: a static initializer loads the shared C++
 * runtime and then the engine library, and a lazily created single instance exposes the native
 * methods along with a few Java helpers. Nested enums translate between named constants and
 * integer codes, some through a stored code and some through explicit switch or conditional
 * mappings. Startup runs through configureAndStart, which makes sure the base directory exists,
 * hands it to the engine's start call, and then copies bundled asset folders into the app's
 * private files directory. The remaining Java helpers convert arguments before or after a native
 * call, such as a packed colour into float channels or an integer into a selection kind.
 */
package com.evrinex.formIt.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.evrinex.firefly.FireflyView;
import com.evrinex.formIt.core.nativeStructs.IOResult;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.core.nativeStructs.LevelList;
import com.evrinex.formIt.core.nativeStructs.MaterialData;
import com.evrinex.formIt.core.nativeStructs.ModelMetaData;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.core.nativeStructs.RestoreResult;
import com.evrinex.formIt.core.nativeStructs.SelectedProperties;
import com.evrinex.formIt.core.nativeStructs.SelectionSet;
import com.evrinex.formIt.core.nativeStructs.SimpleDateData;
import com.evrinex.formIt.core.nativeStructs.SunRiseAndSet;
import com.evrinex.formIt.core.nativeStructs.SunSaveData;
import com.evrinex.formIt.core.nativeStructs.UTCData;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * A wrapper class for all communication to the C++ engine.
 */
public class FormItCore {

    /**
     * Each constant carries a fixed integer code that getInt returns. The codes currently match
     * declaration order, but code that needs the number should call getInt, not ordinal(). That
     * way, inserting a constant does not shift the codes of the existing ones.
     */
    public enum ToolType {
        NONE(0),
        CAMERA_ORBIT(1),
        CAMERA_PAN(2),
        CAMERA_ZOOM(3),
        KEYBOARD_SHORTCUTS(4),
        SELECTION(5),
        CREATE_CUBE(6),
        CREATE_PYRAMID(7),
        CREATE_DOME(8),
        CREATE_ROOF(9),
        CREATE_CYLINDER(10),
        DRAG_FACE(11),
        DRAG_EDGE(12),
        DRAG_VERTEX(13),
        POLYLINE(14),
        RECTANGLE(15),
        CIRCLE(16),
        SET_AXES(17),
        TRANSLATION(18),
        ARC(19),
        SCALE_FACE(20),
        ROTATE_FACE(21),
        SPLINE(22),
        ROTATION(23),
        PASTE(24),
        SCALE_OBJECTS(25),
        OFFSET_FACE(26),
        TAPER_FACE(27),
        PAINTBRUSH(28),
        AREA_SELECTION(29),
        MERGE(30),
        REVERSE_FACE(31),
        GROUP(32),
        GROUP_CONTEXTMENU(33),
        UNGROUP(34),
        UNGROUP_CONTEXTMENU(35),
        UNGROUP_ALL(36),
        UNGROUP_ALL_CONTEXTMENU(37),
        GROUP_FLATTEN(38),
        GROUP_MAKE_UNIQUE(39),
        GROUP_MAKE_UNIQUE_CONTEXTMENU(40),
        GROUP_EDIT_IN_CONTEXT(41),
        GROUP_EDIT_IN_CONTEXT_CONTEXTMENU(42),
        FILTERED_SELECTION(43),
        FIRST_PERSON_CAMERA(44),
        HISTORY_PLACEMENT(45),
        SOLAR_RADIATION_SELECTION(46),
        SOLAR_RADIATION_AREA_SELECTION(47),
        JOIN(48),
        CUT(49),
        SWEEP(50),
        OFFSET_BODY(51),
        COVER_EDGES(52),
        JOIN_CONTEXTMENU(53),
        CUT_CONTEXTMENU(54),
        LOFT_EDGES(55),
        SOLAR_RADIATION_MEASURE(56),
        MOVE_OBJECTS(57),
        EXTRUDE_EDGES(58),
        OFFSET_EDGES(59),
        PLACE_LCS(60),
        SHELL_BODY(61),
        MIRROR(62),
        BLEND(63),
        QUICK_SWIPE_DELETE(64),
        ;

        private final int type;

        ToolType(final int aType) {
            type = aType;
        }

        public int getInt() {
            return type;
        }
    }

    /**
     * The code field is public and final, so it can be read directly; objectTypeWithInt performs
     * the reverse lookup from an int.
     */
    public enum ObjectType {
        UnSpecifiedType(0),
        BodyType(1),
        LumpType(2),
        ShellType(3),
        FaceType(4),
        LoopType(5),
        CoedgeType(6),
        EdgeType(7),
        VertexType(8),
        MaterialAttributeType(9),
        MaterialType(10),
        CircleAttributeType(11),
        ObjectPropertiesAttributeType(12),
        TextureType(13),
        LevelAttributeType(14),
        LevelType(15),
        SketchPropertiesType(16),
        SplineCurveAttributeType(17),
        CylinderSurfaceAttributeType(18),
        SphereSurfaceAttributeType(19),
        ExtrudeSurfaceAttributeType(20),
        ImageType(21),
        SatelliteDataAttributeType(22),
        GroupType(23),
        InstanceType(24),
        /**
         * Its code, 25, equals the number of constants declared before it, which hold codes 0
         * through 24.
         */
        NumObjectTypes(25),
        ;

        public final int mObjectType;

        ObjectType(int aObjectType) {
            mObjectType = aObjectType;
        }

        /**
         * Maps a code back to its constant with an explicit switch. Zero and every value outside
         * 1..25 fall into the default branch and yield UnSpecifiedType, so the result is never
         * null. For example, 4 gives FaceType, 25 gives NumObjectTypes, and -1 or 26 give
         * UnSpecifiedType.
         */
        public static ObjectType objectTypeWithInt(int aType) {
            ObjectType objectType;
            switch (aType) {
                case 1: {
                    objectType = BodyType;
                    break;
                }
                case 2: {
                    objectType = LumpType;
                    break;
                }
                case 3: {
                    objectType = ShellType;
                    break;
                }
                case 4: {
                    objectType = FaceType;
                    break;
                }
                case 5: {
                    objectType = LoopType;
                    break;
                }
                case 6: {
                    objectType = CoedgeType;
                    break;
                }
                case 7: {
                    objectType = EdgeType;
                    break;
                }
                case 8: {
                    objectType = VertexType;
                    break;
                }
                case 9: {
                    objectType = MaterialAttributeType;
                    break;
                }
                case 10: {
                    objectType = MaterialType;
                    break;
                }
                case 11: {
                    objectType = CircleAttributeType;
                    break;
                }
                case 12: {
                    objectType = ObjectPropertiesAttributeType;
                    break;
                }
                case 13: {
                    objectType = TextureType;
                    break;
                }
                case 14: {
                    objectType = LevelAttributeType;
                    break;
                }
                case 15: {
                    objectType = LevelType;
                    break;
                }
                case 16: {
                    objectType = SketchPropertiesType;
                    break;
                }
                case 17: {
                    objectType = SplineCurveAttributeType;
                    break;
                }
                case 18: {
                    objectType = CylinderSurfaceAttributeType;
                    break;
                }
                case 19: {
                    objectType = SphereSurfaceAttributeType;
                    break;
                }
                case 20: {
                    objectType = ExtrudeSurfaceAttributeType;
                    break;
                }
                case 21: {
                    objectType = ImageType;
                    break;
                }
                case 22: {
                    objectType = SatelliteDataAttributeType;
                    break;
                }
                case 23: {
                    objectType = GroupType;
                    break;
                }
                case 24: {
                    objectType = InstanceType;
                    break;
                }
                case 25: {
                    objectType = NumObjectTypes;
                    break;
                }
                default: {
                    objectType = UnSpecifiedType;
                    break;
                }
            }
            return objectType;
        }
    }

    /**
     * Codes run from 0 to 29 in declaration order; getInt and the public field both expose the
     * code.
     */
    public enum ContextMenuOptionType {
        None(0),
        Appearance(1),
        Array(2),
        BoolSubtract(3),
        BoolUnion(4),
        Copy(5),
        Delete(6),
        Extrude(7),
        Lasso(8),
        Merge(9),
        Move(10),
        OffsetFace(11),
        Paste(12),
        ReverseFace(13),
        Rotate(14),
        SetAxes(15),
        Scale(16),
        Taper(17),
        UnSmoothEdges(18),
        GroupCreate(19),
        GroupUngroup(20),
        GroupUngroupAll(21),
        GroupMakeUnique(22),
        GroupEditInContext(23),
        GroupEndEditInContext(24),
        SmoothEdges(25),
        ExtrudeEdges(26),
        OffsetEdges(27),
        ResetAxes(28),
        Mirror(29),
        ;

        public final int type;

        ContextMenuOptionType(final int aType) {
            type = aType;
        }

        public int getInt() {
            return type;
        }

        /**
         * Unlike objectTypeWithInt there is no default branch. Codes 0..29 return the matching
         * constant, and any other value leaves optionType at null. Callers must check for null
         * before dereferencing or switching on the result, since a switch on null throws
         * NullPointerException. For example, 29 gives Mirror and 30 gives null.
         */
        public static ContextMenuOptionType fromInteger(int x) {
            ContextMenuOptionType optionType = null;
            switch(x) {
                case 0: {
                    optionType = None;
                    break;
                }
                case 1: {
                    optionType = Appearance;
                    break;
                }
                case 2: {
                    optionType = Array;
                    break;
                }
                case 3: {
                    optionType = BoolSubtract;
                    break;
                }
                case 4: {
                    optionType = BoolUnion;
                    break;
                }
                case 5: {
                    optionType = Copy;
                    break;
                }
                case 6: {
                    optionType = Delete;
                    break;
                }
                case 7: {
                    optionType = Extrude;
                    break;
                }
                case 8: {
                    optionType = Lasso;
                    break;
                }
                case 9: {
                    optionType = Merge;
                    break;
                }
                case 10: {
                    optionType = Move;
                    break;
                }
                case 11: {
                    optionType = OffsetFace;
                    break;
                }
                case 12: {
                    optionType = Paste;
                    break;
                }
                case 13: {
                    optionType = ReverseFace;
                    break;
                }
                case 14: {
                    optionType = Rotate;
                    break;
                }
                case 15: {
                    optionType = SetAxes;
                    break;
                }
                case 16: {
                    optionType = Scale;
                    break;
                }
                case 17: {
                    optionType = Taper;
                    break;
                }
                case 18: {
                    optionType = UnSmoothEdges;
                    break;
                }
                case 19: {
                    optionType = GroupCreate;
                    break;
                }
                case 20: {
                    optionType = GroupUngroup;
                    break;
                }
                case 21: {
                    optionType = GroupUngroupAll;
                    break;
                }
                case 22: {
                    optionType = GroupMakeUnique;
                    break;
                }
                case 23: {
                    optionType = GroupEditInContext;
                    break;
                }
                case 24: {
                    optionType = GroupEndEditInContext;
                    break;
                }
                case 25: {
                    optionType = SmoothEdges;
                    break;
                }
                case 26: {
                    optionType = ExtrudeEdges;
                    break;
                }
                case 27: {
                    optionType = OffsetEdges;
                    break;
                }
                case 28: {
                    optionType = ResetAxes;
                    break;
                }
                case 29: {
                    optionType = Mirror;
                    break;
                }
            }
            return optionType;
        }
    }

    /**
     * Each constant is a single bit, so several can be OR-ed into one int. Bit 0x08 and the bits
     * from 0x20 to 0x400 have no constant here.
     */
    public enum SketchSolidRendererFlags {
        OVERSHOOT_SILHOUETTE_AND_DRAFTING(0x01),
        DRAFTING_ALWAYS_VISIBLE(0x02),
        SKETCHY_EDGES(0x04),
        HIDE_EDGES(0x10),
        MONOTONE(0x800),
        ;

        private final int flags;

        private SketchSolidRendererFlags(final int aFlags) {
            flags = aFlags;
        }

        public int getInt() {
            return flags;
        }

        /**
         * Tests one bit with a bitwise AND. For aFlags = 0x14, SKETCHY_EDGES (0x04) and HIDE_EDGES
         * (0x10) report true, while MONOTONE (0x800) reports false. Bits in aFlags with no
         * matching constant never affect the result.
         */
        public static boolean isFlagOn(int aFlags, SketchSolidRendererFlags aFlagToTest) {
            return (aFlagToTest.getInt() & aFlags) != 0;
        }
    }

    /**
     * IMPERIAL is 0 and METRIC is 1. isEqualTo lets a raw int code be compared against a constant
     * without converting the int to a constant first.
     */
    public enum UnitType {
        IMPERIAL(0),
        METRIC(1),
        ;
        private final int type;

        UnitType(final int aType) {
            type = aType;
        }

        public int getInt() {
            return this.type;
        }

        public boolean isEqualTo(int aType) {
            return type == aType;
        }
    }

    /**
     * Stores no code of its own; toInt and fromInt do the conversion, with SNAP as 0, STATUS as 1
     * and NONE as 2.
     */
    public enum TooltipType {
        SNAP,
        STATUS,
        NONE;

        /**
         * Checks STATUS before SNAP, and anything else, including NONE, gives 2.
         */
        public static int toInt(TooltipType type) {
            if (type == STATUS)
                return 1;
            else if (type == SNAP)
                return 0;
            else
                return 2;
        }

        /**
         * Only 0 and 1 are recognised. Two and every other value, negatives included, map to NONE,
         * so fromInt(toInt(t)) returns t for all three constants.
         */
        public static TooltipType fromInt(int aType) {
            if (aType == 1)
                return STATUS;
            else if (aType == 0)
                return SNAP;
            else
                return NONE;
        }
    }

    /**
     * The declaration order here differs from the integer codes that fromInt accepts, so ordinal()
     * must not be used as the code.
     */
    public enum SelectionType {
        NONE,
        SINGLE_SOLID,
        MULTI_SOLID,
        BODY,
        FACE,
        EDGE,
        DIMENSION;

        /**
         * Package-private decoder used by getActiveSelectionType. Note the codes: 3 is EDGE, 4 is
         * FACE and 5 is BODY, the reverse of the declared order of those three. Six is DIMENSION,
         * and 0 or any unknown value gives NONE, so the result is never null.
         */
        static SelectionType fromInt(int aType) {
            return
                (aType == 0) ? NONE
                    : (aType == 1) ? SINGLE_SOLID
                        : (aType == 2) ? MULTI_SOLID
                            : (aType == 3) ? EDGE
                                : (aType == 4) ? FACE
                                    : (aType == 5) ? BODY
                                        : (aType == 6) ? DIMENSION
                                            : NONE
            ;
        }
    }
    /**
     * The single shared instance, created on the first call to inst() and then kept in this static
     * field.
     */
    private static FormItCore _inst = null;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    static {
        // Runs once when the class is initialised, which happens before any native method here can
        // be called. The shared C++ runtime is loaded before the engine library; on Android a
        // library built against c++_shared needs that runtime loaded first, so this order must be
        // kept.
        System.loadLibrary("c++_shared");
        System.loadLibrary("FormIt");
    }

    /**
     * Creates the instance on the first call; later calls return the same object. The constructor
     * is empty, so getting the instance does no engine work, and start-up is the separate step in
     * configureAndStart.
     */
    public static FormItCore inst() {
        if (_inst == null)
            _inst = new FormItCore();
        return _inst;
    }

    /**
     * Private so that instances come only from inst().
     */
    private FormItCore() {}

    /**
     * Wraps the path in a File and leaves the removal to IOUtils.recursiveRemove, so how a missing
     * path or a failure is handled depends on that helper.
     */
    public void removeDir(String aDirOrFileName) {
        File file = new File(aDirOrFileName);
        IOUtils.recursiveRemove(file);
    }

    /**
     * Copies every file directly inside one asset folder of the APK into a folder under the app's
     * private files directory, overwriting any existing copies. Each call handles a single level,
     * so nested folders need their own call, as the public overload makes.
     */
    private void loadAssets(Context aContext, String aAssetDirName, String aDestPath) {
        // aDestPath is relative to getFilesDir(). For example, "assets/crosshatches" becomes
        // <files dir>/assets/crosshatches.
        File file = new File(aContext.getFilesDir() + File.separator + aDestPath);
        boolean fileExists = false;
        // mkdirs also creates missing parents, so one call covers nested destinations. isDirectory
        // is checked first because mkdirs returns false for a folder that already exists.
        if (file.isDirectory() || file.mkdirs())
            fileExists = true;
        // Java asserts only run when assertions are enabled. Otherwise execution continues, and a
        // missing folder shows up later when FileOutputStream throws, which the catch block logs.
        assert(fileExists);
        AssetManager assets = aContext.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // list returns entry names without the folder prefix, which is why path is prepended
            // before each entry is opened.
            final String[] files = assets.list(aAssetDirName);
            final String path = aAssetDirName + File.separator;
            for (String fileName : files) {
                // Skip entries without an extension, such as subdirectories
                if (fileName.matches("^[^.]*$")) {
                    // The test is purely textual: a name with no dot at all is skipped, whatever
                    // kind of entry it is.
                    continue;
                }
                inputStream = assets.open(path + fileName);
                // A fresh 32 KB buffer is made for each file; its size only sets how many bytes
                // move per read.
                byte[] buffer = new byte[32768];
                // append is false, so an existing copy is truncated and rewritten on every call
                // rather than extended.
                outputStream = new BufferedOutputStream(new FileOutputStream(file + File.separator + fileName, false));
                int readCount = 0;
                // read returns -1 only at end of stream, so the loop ends there; a read of zero
                // bytes writes nothing and the loop keeps going. For a 70,000-byte file, the reads
                // return 32768, 32768, 4464 and then -1.
                while (readCount != -1) {
                        readCount = inputStream.read(buffer);
                        if (readCount > 0) {
                            outputStream.write(buffer, 0, readCount);
                        }
                }
                // Closing inside the loop releases each file's handles before the next file is
                // opened, and the output close also flushes the buffered tail.
                outputStream.close();
                inputStream.close();
            }
        }
        catch (Exception e) {
            // Any failure while listing, opening, reading or writing ends the whole copy. Files
            // already copied stay in place, the rest of the folder is not attempted, and the stack
            // trace is logged as a single string.
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            final String exceptionAsString = sw.toString();
            Logger.error(exceptionAsString);
            //noinspection ConstantConditions, ConstantAssertCondition
            assert(false);
        }
        finally {
            // Closes whichever streams were open when an exception interrupted the loop. A failure
            // to close is logged the same way and does not propagate to the caller.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    final String exceptionAsString = sw.toString();
                    Logger.error(exceptionAsString);
                    //noinspection ConstantConditions, ConstantAssertCondition
                    assert(false);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    final String exceptionAsString = sw.toString();
                    Logger.error(exceptionAsString);
                    //noinspection ConstantConditions, ConstantAssertCondition
                    assert(false);
                }
            }
        }
    }

    /**
     * Copies the top-level asset folder and then two of its subfolders, each with its own call
     * because a single call skips subfolders. The destinations mirror the source layout under
     * assets/ in the files directory, so adding another nested asset folder needs another line
     * here.
     */
    public void loadAssets(Context aContext) {
        loadAssets(aContext, "formItAssets", "assets");
        loadAssets(aContext, "formItAssets/envmaps/default", "assets/envmaps/default");
        loadAssets(aContext, "formItAssets/crosshatches", "assets/crosshatches");
    }

    /**
     * Order of start-up: the base path is made to exist and passed to the engine's start call, and
     * then the bundled assets are copied. Both steps run on the caller's thread, and the copy
     * rewrites every asset file each time this method is called.
     */
    public void configureAndStart(Context aContext) {
        nativeAppStart(getBasePath());
        loadAssets(aContext);
    }

    /**
     * Ensures Config.BASE_PATH exists as a directory, creating parents as needed, and returns it
     * unchanged. The return value is the same whether or not creation succeeded; only the assert
     * reacts to a failure.
     */
    private String getBasePath() {
        boolean sdcardPathValid = false;

            File appDirectory = new File(Config.BASE_PATH);

        if (appDirectory.isDirectory() || appDirectory.mkdirs())
            sdcardPathValid = true;

        assert(sdcardPathValid);
        return Config.BASE_PATH;
    }

    /**
     * Splits a packed ARGB colour int into four channels scaled to the range 0..1 before the
     * native call. For 0x80FF8000, red 255 gives 1.0, green 128 gives about 0.502, blue 0 gives
     * 0.0 and alpha 128 gives about 0.502. The arguments are passed on by position, so aInSketch,
     * aType and aID arrive as the native aUseAlpha, aHistoryID and aMaterialID.
     */
    public void setMaterialColor(boolean aInSketch, int aType, int aID, int aColor) {
        final float r = Color.red(aColor) / 255.0f;
        final float g = Color.green(aColor) / 255.0f;
        final float b = Color.blue(aColor) / 255.0f;
        final float a = Color.alpha(aColor) / 255.0f;

        nativeOnSetMaterialColor(aInSketch, aType, aID, r, g, b, a);
    }

    /**
     * Turns the private native integer into a SelectionType through SelectionType.fromInt, so
     * callers never handle the raw code, and unknown codes come back as NONE.
     */
    public SelectionType getActiveSelectionType() {
        return (SelectionType.fromInt(nativeGetActiveSelectionType()));
    }

    /**
     * Convenience overload that calls the native version with a fixed window of 5, passed as
     * aDaysBeforeEXpiration.
     */
    public boolean nativeShouldShowTrialExpirationReminder() {
        return nativeShouldShowTrialExpirationReminder(5);
    }

    /**
     * Native methods from here on are bound through JNI to functions in the libraries loaded by
     * the static block. Their arguments reach native code exactly as given, and a native symbol
     * that cannot be found raises UnsatisfiedLinkError at its first call.
     */
    public native SelectionSet nativeGetSelectedImageData();
    public native int nativeGetSatelliteImageLayerID();

    public native void nativeOnMenuCancel();
    public native void nativeOnMenuShow();
    public native void nativeOnMenuMovePressed();
    public native void nativeOnMenuRotatePressed();
    public native void nativeOnMenuScalePressed();
    public native void nativeOnMenuSetAxesPressed();
    public native void nativeOnMenuResetAxesPressed();
    /**
     * Unlike the other menu callbacks here, this one takes an x and y pair as doubles.
     */
    public native void nativeOnMenuAreaSelectPressed(double x, double y);
    public native void nativeOnMenuCutPressed();
    public native void nativeOnMenuJoinPressed();
    public native void nativeOnFitToModelPressed();
    public native void nativeOnFitToModelAndImagePressed();
    public native void nativeOnShapeCancel();
    public native void nativeOnMenuDeletePressed();

    public native void nativeOnTopViewPressed();
    public native void nativeOnHomeView3dPressed();


	/**
	 * App level start function that configures and initializes the engine
	 */
	public native void	nativeAppStart(String aPath);
	private native void nativeSetBasePath(String aPath);
	public native void	nativeAddLevels(double aStart, double aEnd, int aNumLevels);
	public native void	nativeOnTick();
	public native String nativeGetEdgeLength();
	public native void nativeUpdateLevel(int aIdx, double aNewVal);
	/**
	 * The no-argument overload above calls this with 5; callers can call it directly with another
	 * number of days.
	 */
	public native boolean nativeShouldShowTrialExpirationReminder(final int aDaysBeforeEXpiration);

	public native void nativeSetSketchRenderer(FireflyView aFireflyView);
	public native void nativeInitFyApp(FireflyView aFireflyApp);

	public native void nativeFyShutdown();
	public native void nativeClear3DUI();

	public native void nativeLoadModel(String aFullFilePath);

	public native void nativeSaveModel(String aFilePath, boolean aIsNative, byte[] aOutByteArray, boolean aFullSave, boolean aIsAutoSave);

	/**
	 * Copies a model from one location to another
	 */
	public native IOResult nativeCopyModel(String aSourceFilename, String aDestFilename);

	/**
	 * Tests a model with a given path to determine if it is likely loadable.
	 */
	public native ReadResult nativeTestLoad(String aFileName);

	public native void nativeSetGridVisible(boolean aVisible);

	public native double nativeGetMaxElevation();

	public native ImageLayerData[] nativeGetAllImages();
	public native int nativeGetLayerCount();

	public native void nativeCreateDefaultLevels();
	public native void nativeDeleteLevel(int aID);

	public native LevelList nativeGetLevelList(boolean aActiveOnly);
	public native void nativeRemoveSatelliteImageLayer();

	public native ImageLayerData[] nativeGetAllLayers();

	/* Image Functions */
	public native ImageLayerData nativeGetImageLayerData(int aLayerID);
	public native float nativeGetLayerAlphaLevel(int aLayerID);
	public native boolean nativeSetLayerAlphaLevel(int aLayerID, float aVal);
	public native String nativeGetImageLayerPath(int aLayerID, int aType);
	public native void nativeOnLayerDeletePressed(int aLayerID);
    public native boolean nativeMoveImage(int aID, int aNewOrdinal);
    public native ImageLayerData nativeGetImageData(int aID);
    public native void nativeReloadLayer(int aLayerID, byte[] aFileStream);
    public native void nativeReloadLayerWithPlaceholder(int aLayerID, String aFilePath);
    public native boolean nativeSetImageAlphaLevel(int aImageID, float aVal, boolean aIgnoreActiveCheck);
    public native boolean nativeSetImageName(int aImageID, String aName);
    public native void nativeOnImportImage(ImageLayerData aImage);

    /* Model Meta Data */
    public native ModelMetaData nativeGetModelMetaData(String aSourceFilename);
    public native void nativeSetModelMetaData(String aName, double aTotalBuildableArea, double aTargetBuildableArea);
    public native void nativeSetObjectName(String aName);

    /* Sun / Planner Functions */
    public native SimpleDateData nativeGetSeptemberEquinox(int aYear);
    public native SimpleDateData nativeGetMarchEquinox(int aYear);
    public native SimpleDateData nativeGetJuneSolstice(int aYear);
    public native SimpleDateData nativeGetDecemberSolstice(int aYear);
    public native UTCData nativeGetUTCData();
    public native SunRiseAndSet nativeGetSunRiseAndSet();
    public native SunSaveData nativeGetActiveSunSaveData();
    public native void nativeSetSnap(boolean aSnap);
    public native boolean nativeGetSnap();
    public native void nativeSetSolidSnap(boolean aSnap);
    public native boolean nativeGetSolidSnap();
    public native void nativeSetShadowsActive(boolean aActive);
    public native void nativeSetTime(double aTime, boolean aUpdate);
    public native void nativeSetUnitSystem(int aUnitSystem);
    public native void nativeUnitSystemChanged(int aUnitSystem);
    public native void nativeSetDST(boolean aDaylightSavings, boolean aApplyNow);
    public native void nativeSetLocation(double aLongitude, double aLatitude, boolean aApplyNow);
    public native void nativeSetDate(int aYear, int aMonth, int aDay, boolean aSaveDate);
    public native int nativeUnitSystemGetType();
    public native String nativeAreaValueToString(double aValue, boolean aIncludeUnits, boolean aForceMetersForMetric);
    public native String nativeVolumeValueToString(double aValue, boolean aIncludeUnits, boolean aForceMetersForMetric);
    public native String nativeLinearValueToString(double aValue);
    /**
     * Returns a boxed Double, as does nativeGetModificationTime, so a null result is possible at
     * the language level. Code that unboxes the result must allow for that.
     */
    public native Double nativeStringToLinearValue(String aValue);
    public native Double nativeGetModificationTime(String aSourceFilename);
    public native boolean nativeGetShadowsActive();

    public native void nativeRendererModeUpdated(int aEnable, boolean aUpdateMaterials);
    public native int nativeRendererSettingsGetFlags();

    public native boolean nativeExportObjFile(String aExportFilePath);
    public native boolean nativeLoadObjFile(String aPath, String aFileName, double aPosX, double aPosY);

    public native byte[] nativeGetPreviewImage(String aFilePath);

    public native boolean nativeGetGridVisible();
    public native boolean nativeHasFileUUID(String testPath, String aUUID);
	public native void nativeSetTotalAreaOfSite(double aArea);
	public native void nativeSetTargetBuildableArea(double aArea);
	public native double nativeGetTotalAreaOfSite();

    public native double nativeGetTargetBuildableArea();
    public native double nativeGetTotalGrossArea();
    public native int nativeGetNumLevels();
    public native double nativeGetDefaultLevelHeight();
    public native boolean nativeGetLevelsVisible();
    public native void nativeSetLevelsVisible(boolean aIsFirstRun);

	public native void	nativeCreateFyAppContext(Context aContext);

	public native String nativeGetUnitsString();

    public native double[] nativeGetAnalysisLimits();
    public native boolean nativeIsSingleGroupInstanceSelection();

	/**
	 * The gesture callbacks take coordinates in two forms: begin, change, long-press and single-
	 * or double-tap calls take doubles, while the end, pinch-changed, two-touch double-tap and
	 * cancel calls take ints, so callers must convert to match.
	 */
	public native void	nativeOnGestureSingleTap(double x, double y, int aTouches, int aTaps, int aState);
	public native void	nativeOnGesturePanBegan(double x, double y, int aTouches, int aDeltaX, int aDeltaY, int aState);
	public native void	nativeOnGesturePanChanged(double x, double y, int aTouches, int aDeltaX, int aDeltaY, int aState);
	public native void	nativeOnGesturePanEnded(int x, int y, int aTouches);
	public native void	nativeOnGestureLongPress(double x, double y, int aTouches, int aTaps, int aState);
	public native void	nativeOnGestureDoubleTap(double x, double y, int aTouches, int aTaps, int aState);
	public native void	nativeOnGestureDoubleTapTwoTouches(int x, int y, int aTouches);
	public native void	nativeOnGesturePinchBegan(double aCenterX, double aCenterY, int aTouches, int aTaps, int aState);
	public native void	nativeOnGesturePinchChanged(double aScale, int x, int y, int aTouches);
	public native void	nativeOnGesturePinchEnded(int x, int y, int aTouches);
    public native void	nativeOnProcessGestures(boolean aIsProcessing);

    ///Menu Functions
	public native void	nativeOnToolPressed(int aTypeOfTool);
	public native void	nativeOnCopyPressed();
    public native void	nativeOnCopyArrayPressed(
            double offsetX, double
            offsetY, int
            aNumberOfCopies,
            boolean
            aDoRelativeDistance);

    public native void	nativeOnPastePressed(double aX, double aY);

    public native void nativeOnSolarAnalysisModeStart();
    public native void nativeOnSolarAnalysisModeExit();
    public native void nativeOnSolarAnalysisPressed();
    public native void nativeOnSolarAnalysisResetPressed();
    public native void nativeOnSolarAnalysisPeakMonthChanged(int aMonth);
    public native void nativeOnSolarAnalysisMethodChanged(boolean aUseActiveMethod);
    public native void nativeMarkAnalysisCanceled();
    public native void nativeOnTargetBuildableAreaChanged(double aArea);
    public native void nativeOnTotalAreaOfSiteChanged(double aArea);
	public native void	nativeOnTouchBegan(double x, double y, int aTouches, int aTaps, int aState);

	public native void	nativeOnUndoPressed();
	public native void	nativeOnRedoPressed();
	public native boolean	nativeCanAnalyze();

	public native void	nativeOnLigthSettingsChangesEnded();

	public native void				nativeChangesEnded();
	public native void				nativeEndGroupActions();
	/**
	 * Private so callers go through getActiveSelectionType, which decodes this integer.
	 */
	private native int			nativeGetActiveSelectionType();
	public native int[]             nativeGetActiveSelection();
	/**
	 * The two level-assignment calls take their IDs in different containers: an int array here and
	 * a List of Integer in the next call. Callers must build the matching one.
	 */
	public native void              nativeSetLevelsToSelectedSolids(int[] aIDs, int aLevelID);
	public native void              nativeSetSelectedElementsLevels(List<Integer> aIDs, int aLevelID);
	public native boolean           nativeNothingSelected();

	public native void				nativeNotifyScreenResize(int aWidth, int aHeight);
	public native void				nativeZoomFit(boolean aAnimate);
	public native SelectedProperties nativeGetPropertiesForSelected();
	public native void           nativeSetDimensionString(int aType, String aNewVal);

    public native void nativeMakeRenderRequest();
    public native boolean nativeIsRenderRequestFulfilled();
    public native void nativeSetRenderRequestFulfilled();
    public native void nativePostRendering();
    public native void nativePrepareForRendering();
    public native boolean nativeUserHadFormItTrialSubscription();
    public native boolean nativeUserHasFormItProSubscription();
    public native void nativeSetBuildingType(int aBuildingType);
    public native void nativeSetBuildingAddress(String aAddress);
    public native void nativeSetTooltipCounter(String aName, int aValue);
    public native int  nativeGetTooltipCounter(String aName);
    public native int  nativeGetBuildingType();
    public native String nativeGetBuildingAddress();
    public native String[] nativeGetBuildingTypeList();
    public native int nativeGetFormItProTrialRemainingDays();
    public native void nativeClearEntitlements();
    public native int nativeGetEntitlements();
    public native int nativeGetExpiredEntitlements();
    public native String nativeGetPathWithNameForTemporalImage(String aImageName);

	//============================
	// Defaults Manager
	public native boolean	nativeGetIsFirstRun();
	public native void		nativeSetIsFirstRun(boolean aValue);
    public native boolean	nativeLoadEntitlementsForCurrentUser(String aUserName,
                                                                 int    aSubscriptionLevel);

    //============================
	// Content Transfer Manager
	public native void		nativeInitializeRestoreSource(String aFilePathString);
	public native RestoreResult			nativeRestore(String aDestPathString,
                                                      String aMaterialPackPathString,
                                                      boolean aUseTranslucentBackground,
                                                      String aReplaceImagesPath);
	public native void		nativeEraseRestoreSource();

    public native boolean nativeSceneWasModified();
	public native void nativeResetSceneWasModified();

	public native void nativeIncludeSelectedInLevelsCalculations(boolean aInclude);

    /* Notification observers */
    public native void nativeNotificationObserverInit(NotificationObserverAdapter aObserver);
    public native void nativeNotificationObserverDelete(NotificationObserverAdapter aObserver);

	//=========================
	//Apply Material
    public native boolean            nativeOnSetMaterialTexture(boolean aUseAlpha,
                                                                int aHistoryID,
                                                                int aMaterialID,
                                                                byte[] aFileStream,
                                                                double aWidth,
                                                                double aHeight);
	/**
	 * Private so colour changes go through setMaterialColor, which supplies the four channels as
	 * floats in the range 0..1.
	 */
	private native void   nativeOnSetMaterialColor(boolean aUseAlpha,
                                                    int aHistoryID,
                                                    int aMaterialID,
                                                    float aRed,
                                                    float aGreen,
                                                    float aBlue,
                                                    float aAlpha);
    public native void       nativeApplyMaterial(boolean aUseAlpha,
                                                      int aHistoryID,
                                                      int aMaterialID);
    public native MaterialData       nativeGetMaterialData(boolean aUseAlpha,
                                                            int objHistoryID,
                                                            int aMaterialID);
    /**
     * Takes the material ID as a long, where the neighbouring material calls take an int, so an
     * int ID widens automatically when passed here.
     */
    public native MaterialData nativeGetMaterialColor(boolean aUseAlpha,
                                                        int objHistoryID,
                                                        long aMaterialID);
    /**
     * Returns void and receives a List of ObjectHistoryID, so the caller supplies the list object.
     */
    public native void	             nativeGetMaterialIDs(boolean aUseAlpha,
                                                          List<ObjectHistoryID> outMaterialIDs);
    public native boolean		     nativeOnMaterialDeleted(boolean aUseAlpha,
                                                             int aHistoryID,
                                                             int aMaterialID);
    public native ObjectHistoryID            nativeOnMaterialAdded();
    public native ObjectHistoryID            nativeOnMaterialCopy(boolean aUseAlpha,
                                                                  int aHistoryID,
                                                                  int aMaterialID,
                                                                  int aTargetMaterialID);
    public native ObjectHistoryID    nativeOnAddToLibrary(boolean aUseAlpha,
                                                           int aHistoryID,
                                                           int aMaterialID);
	public native void					 nativeOnToggleMaterialsPalette(boolean aPaletteOpen);

    public native boolean    nativeNewAnalysisEnabled();

	/**
	 * Takes int coordinates, like the other end-of-gesture calls above.
	 */
	public native void					nativeOnGestureCancel(int x, int y, int aTouches);
}
