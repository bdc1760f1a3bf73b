// Corrects a difference between Robolectric, the host here, and Android: listing an asset folder
// of the APK gives every file below it as a relative path ("a/b.txt"), where Android gives the
// folder's own entries, files and subfolders alike ("a"). The app's asset copy relies on Android's
// answer, so this shadow gives it.
package com.evrinex;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class ShadowAssetDirectoryList extends ShadowArscAssetManager14 {
    /**
     * Applies from SDK 34 up; on older SDKs the listing still differs from Android's as described
     * above.
     */
    @Implementation(minSdk = 34)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<String>();
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            children.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
