// Stand-in for Android's binding of the app's cloud service. Robolectric, the host here, creates
// no bound service by itself: before the app starts, this creates NitrogenService as Android
// would and hands its binder to every bindService for it. Robolectric runs the app with this
// class in place of FormitApp because of its name; the app itself is unchanged.
package com.evrinex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.evrinex.formIt.nitorgen.service.NitrogenService;

import org.robolectric.Robolectric;

public class TestFormitApp extends FormitApp {
    @Override
    public void onCreate() {
        NitrogenService service = Robolectric.setupService(NitrogenService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, NitrogenService.class),
                service.onBind(new Intent(this, NitrogenService.class)));
        super.onCreate();
    }
}
