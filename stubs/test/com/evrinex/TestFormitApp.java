// Stand-in for what Android does when it starts the app's process. Robolectric, the host here,
// runs every test in one JVM and creates no bound service by itself: this clears the app's
// process-wide singletons (the image loader's and the engine's state too) as a new install would
// have them, creates NitrogenService as Android
// would and hands its binder to every bindService for it. Robolectric runs the app with this
// class in place of FormitApp because of its name; the app itself is unchanged. It also starts the
// replacement sign-in, cloud, map and weather servers once, and points the app's server settings at them.
package com.evrinex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.cyvatro.sketchbook.coloreditor.ColorEditor;
import com.cyvatro.sketchbook.colormanager.ColorManager;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.google_services.GoogleServicesManager;
import com.evrinex.formIt.nitorgen.pending_operation.PendingOperationsManager;
import com.evrinex.formIt.nitorgen.service.NitrogenService;
import com.evrinex.formIt.nitorgen.service.NitrogenServiceClient;
import com.evrinex.formIt.util.CustomToast;
import com.evrinex.server.GbsServer;
import com.evrinex.server.MapsServer;
import com.evrinex.server.NitrogenServer;
import com.evrinex.server.OxygenServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.WeakHashMap;

public class TestFormitApp extends FormitApp {
    public static final OxygenServer OXYGEN = new OxygenServer();
    public static final NitrogenServer NITROGEN = new NitrogenServer(OXYGEN, new File("target/cloud"));
    public static final MapsServer MAPS = new MapsServer();
    public static GbsServer GBS;

    @Override
    public void onCreate() {
        try {
            OXYGEN.start();
            NITROGEN.start();
            MAPS.start();
            if (GBS == null) {
                GBS = new GbsServer(OXYGEN);
                GBS.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("formit.oxygen.url", OXYGEN.url());
        System.setProperty("formit.nitrogen.url", NITROGEN.url());
        System.setProperty("formit.staticmap.url", MAPS.url());
        System.setProperty("formit.gbs.url", GBS.url());
        System.setProperty("formit.places.url", MAPS.url());
        OXYGEN.clear();
        NITROGEN.clear();
        // Creating the service runs the main looper, so what an earlier test left on it runs now,
        // before the state below is cleared.
        NitrogenService service = Robolectric.setupService(NitrogenService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, NitrogenService.class),
                service.onBind(new Intent(this, NitrogenService.class)));
        ShadowFormItCore.reset();
        ReflectionHelpers.setStaticField(GoogleServicesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CustomToast.class, "instance", null);
        ReflectionHelpers.setStaticField(NitrogenServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(PendingOperationsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ColorManager.class, "sColorManager", null);
        ReflectionHelpers.setStaticField(ColorEditor.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FormitApp.class, "appState", AppState.IDLE);
        ReflectionHelpers.setStaticField(FormitApp.class, "listeners", new WeakHashMap<AppStateListener, Void>());

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }
}
