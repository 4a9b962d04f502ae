/*
 * Stores a string that is not a UUID under the install-id key, then calls getUUID twice. The test
 * expects the first call to replace the stored value with a UUID and the second call to return
 * that same value.
 */
package cn.galrovex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallUUIDTest {

    @Test
    public void keepsOneUuidAndReplacesAStoredValueThatIsNotOne() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("galrovex_install_uiid", "not-a-uuid").commit();

        String uuid = InstallUUID.getUUID(context);

        assertNotEquals("not-a-uuid", uuid);
        // fromString accepts some non-canonical forms, but toString always gives lowercase
        // canonical text. Equality here therefore also checks the format.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, InstallUUID.getUUID(context));
    }
}
