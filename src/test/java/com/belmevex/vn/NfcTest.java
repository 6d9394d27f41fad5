/*
 * Tests NFC from MainActivity to the page: a tag arriving in a discovery intent, and the page
 * calling checkNfc and writeNfc on the bridge. Every result is read back from the last javascript:
 * URL the activity loaded. Tags are simulated in memory with a chosen block count and block size,
 * and failures are checked by their NFC-ERR codes. Because the adapter and current tag are statics
 * on MainActivity, later intents and calls in a test act on whatever tag was handed over last.
 */
package com.belmevex.vn;

import static com.belmevex.vn.TestSupport.bridge;
import static com.belmevex.vn.TestSupport.lastPageUrl;
import static com.belmevex.vn.TestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.belmevex.vn.service.NfcService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.nfc.InMemoryNfcVTag;

/** NFC through MainActivity: the tag it is handed, and the page's checkNfc and writeNfc. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * The same identifier is used for every simulated tag.
     */
    private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8};

    private static Intent discovered(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** What MainActivity last handed to the page. */
    private static JSONObject pageResult(MainActivity activity) throws Exception {
        String url = lastPageUrl(activity);
        String prefix = "javascript:webView_connect.receiveString('";
        assertTrue(url, url.startsWith(prefix));
        // Cuts off the prefix and the trailing quote and parenthesis, leaving the JSON placed
        // between the quotes: receiveString('{"success":true}') yields {"success":true}.
        return new JSONObject(url.substring(prefix.length(), url.length() - 2));
    }

    @Test
    public void checkNfcTellsWhetherNfcIsThereAndOn() throws Exception {
        // Hardware presence is set before the activity starts because onCreate fetches the adapter
        // once, which is why a second activity is started after hardware is removed to get
        // NFC-ERR-1.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SendToJS bridge = bridge(startMain(new Intent(Intent.ACTION_MAIN)));
        // The enabled state changes after start, so the same bridge reports success, then
        // NFC-ERR-2 once NFC is off.
        shadowOf(MainActivity.nfcAdapter).setEnabled(true);
        assertTrue(new JSONObject(bridge.checkNfc()).getBoolean("success"));
        shadowOf(MainActivity.nfcAdapter).setEnabled(false);
        assertEquals("NFC-ERR-2", new JSONObject(bridge.checkNfc()).getString("code"));

        ShadowNfcAdapter.setNfcHardwareExists(false);
        JSONObject none = new JSONObject(bridge(startMain(new Intent(Intent.ACTION_MAIN))).checkNfc());
        assertFalse(none.getBoolean("success"));
        assertEquals("NFC-ERR-1", none.getString("code"));
    }

    @Test
    public void discoveredTagIsReadToThePage() throws Exception {
        // Three blocks of four zero bytes read as twelve zeros; a tag with no blocks, handed over
        // through onNewIntent, gives NFC-ERR-3.
        InMemoryNfcVTag tag = new InMemoryNfcVTag(ID, 3, 4);
        MainActivity activity = startMain(discovered(tag.toTag()));
        JSONObject read = pageResult(activity);
        assertTrue(read.getBoolean("success"));
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", read.getString("data"));

        activity.onNewIntent(discovered(new InMemoryNfcVTag(ID, 0, 0).toTag()));
        assertEquals("NFC-ERR-3", pageResult(activity).getString("code"));
    }

    @Test
    public void writeNfcPutsTheBytesIntoTheTagsBlocks() throws Exception {
        InMemoryNfcVTag tag = new InMemoryNfcVTag(ID, 4, 4);
        MainActivity activity = startMain(discovered(tag.toTag()));
        // Six bytes fill block 0 and the first two bytes of block 1, leaving the rest zero;
        // reading all four blocks then gives the six values followed by ten zeros.
        bridge(activity).writeNfc("[1, -2, 3, 4, 127, -128]");
        assertTrue(pageResult(activity).getBoolean("success"));
        assertArrayEquals(new byte[]{1, -2, 3, 4}, tag.block(0));
        assertArrayEquals(new byte[]{127, -128, 0, 0}, tag.block(1));

        // Reads again the tag MainActivity last received, which is still the written one.
        NfcService.readFromTag();
        assertEquals("[1, -2, 3, 4, 127, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", pageResult(activity).getString("data"));
    }

    @Test
    public void tagErrorsReachThePageWithTheirCodes() throws Exception {
        // A tag that isn't the simulated kind fails both read and write with NFC-ERR-5.
        MainActivity activity = startMain(discovered(ShadowNfcAdapter.createMockTag()));
        assertEquals("NFC-ERR-5", pageResult(activity).getString("code"));
        bridge(activity).writeNfc("[1]");
        assertEquals("NFC-ERR-5", pageResult(activity).getString("code"));

        InMemoryNfcVTag tag = new InMemoryNfcVTag(ID, 2, 4);
        activity.onNewIntent(discovered(tag.toTag()));
        // Removing the tag after discovery makes the later read and write fail with NFC-ERR-4; a
        // tag whose block 0 is protected fails the same way already on discovery and again on
        // write.
        tag.remove();
        NfcService.readFromTag();
        assertEquals("NFC-ERR-4", pageResult(activity).getString("code"));
        bridge(activity).writeNfc("[1]");
        JSONObject written = pageResult(activity);
        assertFalse(written.getBoolean("success"));
        assertEquals("NFC-ERR-4", written.getString("code"));

        InMemoryNfcVTag locked = new InMemoryNfcVTag(ID, 2, 4);
        locked.protect(0);
        activity.onNewIntent(discovered(locked.toTag()));
        assertEquals("NFC-ERR-4", pageResult(activity).getString("code"));
        bridge(activity).writeNfc("[1]");
        assertFalse(pageResult(activity).getBoolean("success"));
        assertEquals("NFC-ERR-4", pageResult(activity).getString("code"));
    }
}
