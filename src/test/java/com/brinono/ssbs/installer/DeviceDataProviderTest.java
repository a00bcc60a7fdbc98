/*
 * Checks what the device data content provider hands to another app through ContentResolver.call:
 * each known method returns the matching saved file's bytes under the "result" key, and null is
 * expected while that file is missing or for a method it does not serve.
 */
package com.brinono.ssbs.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataProviderTest {
    @Test
    public void anotherAppGetsTheSavedFiles() throws Exception {
        String authority = "com.solroren.swe.installer.devicedata";
        // Registers the provider under the authority the resolver calls below are addressed to.
        Robolectric.setupContentProvider(DeviceDataProvider.class, authority);
        ContentResolver otherApp = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://" + authority);
        byte[] devData = "<device place=\"Zürich\"/>".getBytes(StandardCharsets.UTF_8);
        byte[] msc = "<MobileSyncConfig/>".getBytes(StandardCharsets.UTF_8);
        // A count of 1, a length of 1, then the single byte 42: the same big-endian layout
        // InstallTest reads back from the saved certificates file.
        byte[] certs = {0, 0, 0, 1, 0, 0, 0, 1, 42};
        Files.write(LoaderStatus.getFile(RuntimeEnvironment.getApplication(), LoaderStatus.DEVDATA_NAME).toPath(), devData);
        Files.write(LoaderStatus.getFile(RuntimeEnvironment.getApplication(), LoaderStatus.MSC_NAME).toPath(), msc);

        assertArrayEquals(devData, otherApp.call(uri, "GET_DEVICE_DATA", null, null).getByteArray("result"));
        assertArrayEquals(msc, otherApp.call(uri, "GET_MOBILE_SYNC_CONFIG", null, null).getByteArray("result"));
        // The certificates file has not been written yet, so this call is expected to give null
        // rather than an empty result.
        assertNull(otherApp.call(uri, "GET_SERVER_CERTS", null, null));
        Files.write(LoaderStatus.getFile(RuntimeEnvironment.getApplication(), LoaderStatus.SERVER_CERTS_NAME).toPath(), certs);
        assertArrayEquals(certs, otherApp.call(uri, "GET_SERVER_CERTS", null, null).getByteArray("result"));
        assertNull(otherApp.call(uri, "GET_PASSWORD", null, null));
    }
}
