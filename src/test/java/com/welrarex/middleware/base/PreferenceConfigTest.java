/*
 * Checks that the first PreferenceConfig.init copies chosen keys, such as CROP and TOKEN_TIME, out
 * of MMKV's default store and leaves others, such as OTHER, behind. It also checks that the copies
 * survive a restart and are not copied again.
 */
package com.welrarex.middleware.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferenceConfigTest {

    @Test
    public void firstInitImportsListedKeysFromDefaultOnce() {
        Context context = RuntimeEnvironment.getApplication();
        String root = new File(context.getFilesDir(), "prefs").getPath();
        // MMKV must be initialized with this root before defaultMMKV can be written.
        MMKV.initialize(context, root);
        MMKV.defaultMMKV().encode("CROP", "c");
        MMKV.defaultMMKV().encode("TOKEN_TIME", 123456789012L);
        MMKV.defaultMMKV().encode("OTHER", "x");

        PreferenceConfig.init(context, null);
        assertEquals("c", PreferenceConfig.decodeString("CROP"));
        assertEquals(123456789012L, PreferenceConfig.decodeLong("TOKEN_TIME"));
        assertNull(PreferenceConfig.decodeString("OTHER"));

        // persisted: a fresh start reads the same values, and the import does not run again
        MMKV.defaultMMKV().encode("CROP", "changed");
        MMKV.initialize(context, root);
        PreferenceConfig.init(context, null);
        // Still "c" although the default store now holds "changed", which shows that the second
        // init did not import again.
        assertEquals("c", PreferenceConfig.decodeString("CROP"));
        PreferenceConfig.encode("BRIGHTNESS", 70L);
        // A value written as the long 70 reads back as the int 70.
        assertEquals(70, PreferenceConfig.decodeInt("BRIGHTNESS"));
    }
}
