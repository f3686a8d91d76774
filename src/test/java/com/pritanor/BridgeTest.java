/*
 * Robolectric tests for the TpNfc and IDReader bridges: each test calls their methods directly and
 * checks the JSON strings they return. Last-read text, the NFC support flag and IDReader's service
 * state are static. Tests set them through static setters and read them back through instance
 * methods. card builds a mock NfcB tag that these tests and StartApp pass to LocalNfcRead.
 */
package com.pritanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final TpNfc nfc = new TpNfc();

    /**
     * Wraps the tag id and application data in a mock tag that reports only NFC-B. NfcB.get reads
     * both extras from the bundle, so both keys must be present; the protocol info here is three
     * zero bytes.
     */
    public static NfcB card(byte[] id, byte[] applicationData) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, applicationData);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        return NfcB.get(Tag.createMockTag(id, new int[] {TagTechnology.NFC_B}, new Bundle[] {extras}, 0));
    }

    @Test
    public void lastReadAndNfcSupport() {
        // Before any SetLastRead, the last read is the empty JSON object, and the static setter's
        // value is then visible through an instance.
        assertEquals("{}", nfc.GetLastRead());
        TpNfc.SetLastRead("{\"tag_id\":\"01\"}");
        assertEquals("{\"tag_id\":\"01\"}", nfc.GetLastRead());

        TpNfc.nfc_support = 1;
        assertEquals(1, nfc.LocalNfcSupport());
    }

    @Test
    public void localNfcReadGivesTagIdAndApplicationData() throws Exception {
        // Tag id bytes 12 34 AB come back as upper-case hex "1234AB", and application data {1, 2}
        // comes back as "0102".
        JSONObject read = new JSONObject(nfc.LocalNfcRead(card(new byte[] {0x12, 0x34, (byte) 0xAB}, new byte[] {1, 2})));

        assertEquals("1234AB", read.getString("tag_id"));
        assertEquals("0102", read.getString("application_data"));
    }

    @Test
    public void terminalIdStaysAndInfoNamesIt() throws Exception {
        TpNfc.Init("/data/nfc");
        String id = nfc.ClientID();

        // The client id is 16 lower-case hex digits, and repeated calls return the same value.
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertEquals(id, nfc.ClientID());
        JSONObject info = new JSONObject(nfc.ClientInfo());
        assertEquals(id, info.getString("client_id"));
        assertEquals("/data/nfc", info.getString("base_path"));
    }

    @Test
    public void recordsAreSavedFoundByTagAndIndexAndGetRemarks() throws Exception {
        int first = new JSONObject(nfc.SaveRecord("R1", "name=A", "NfcB")).getInt("id");
        nfc.SaveRecord("R2", "name=B", "NfcA");
        int second = new JSONObject(nfc.SaveRecord("R1", "name=C", "NfcB")).getInt("id");
        assertTrue(second > first);

        // The index counts only records with the given tag id, oldest first. For R1, index 0 is
        // the first save and index 1 is the third, skipping R2; index 2 is past the end and yields
        // an error object.
        JSONObject record = new JSONObject(nfc.GetClientRecord("query", "R1", 1));
        assertEquals("query", record.getString("action"));
        assertEquals(second, record.getInt("id"));
        assertEquals("name=C", record.getString("info"));
        assertEquals("NfcB", record.getString("tech"));

        assertFalse(new JSONObject(nfc.UpdateRecordRemarks(first, "R1", "checked")).has("error"));
        assertEquals("checked", new JSONObject(nfc.GetClientRecord("query", "R1", 0)).getString("remarks"));

        // Remarks change only when the record id belongs to the given tag id; a mismatch returns
        // an error instead.
        assertTrue(new JSONObject(nfc.UpdateRecordRemarks(first, "R2", "wrong tag")).has("error"));
        assertTrue(new JSONObject(nfc.GetClientRecord("query", "R1", 2)).has("error"));
    }

    @Test
    public void bindThenUnbindTwice() throws Exception {
        assertTrue(new JSONObject(nfc.SendBindRequest("B1", "{}")).getBoolean("bound"));

        JSONObject unbound = new JSONObject(nfc.Unbind("B1", "{}"));
        assertEquals("B1", unbound.getString("tag_id"));
        assertFalse(unbound.getBoolean("bound"));
        // Unbinding a tag that is already unbound yields an error.
        assertTrue(new JSONObject(nfc.Unbind("B1", "{}")).has("error"));
    }

    @Test
    public void webSocketApiRepliesWithRequestAndHeldState() throws Exception {
        IDReader.ServiceStart("/data/reader");
        IDReader.SetHidFD(7);
        IDReader.SetSdtFD(-1);
        IDReader.SetOcrCameraFD(9);

        // The raw request is echoed along with the static state set above, and -1 is kept as given
        // for the SDT descriptor.
        JSONObject reply = new JSONObject(new IDReader().WebSocketAPI("{\"cmd\":\"read\"}"));

        assertEquals("{\"cmd\":\"read\"}", reply.getString("request"));
        assertTrue(reply.getBoolean("service_running"));
        assertEquals("/data/reader", reply.getString("base_path"));
        assertEquals(7, reply.getInt("hid_fd"));
        assertEquals(-1, reply.getInt("sdt_fd"));
        assertEquals(9, reply.getInt("ocr_camera_fd"));
    }
}
