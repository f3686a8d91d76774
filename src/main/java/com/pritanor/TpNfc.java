/*
 * Bridges a WebView page to the NFC functions of the native "idreader" library, most of them
 * native methods exposed through @JavascriptInterface. The latest read result is kept as a string
 * in a static field: Java code stores it with SetLastRead and page script fetches it with
 * GetLastRead.
 */
package com.pritanor;

import android.nfc.tech.NfcB;
import android.webkit.JavascriptInterface;

public class TpNfc {

    public static int nfc_support;  //1 support local nfc, 0 not support
    /**
     * Starts as "{}", so script that calls GetLastRead before any read has been stored gets an
     * empty JSON object.
     */
    static private String last_read = "{}";
    static private final Object last_read_lock = new Object();

    public static void SetLastRead(String s) {
        synchronized (last_read_lock) {
            last_read = s;
        }
    }

    @JavascriptInterface
    public String GetLastRead() {
        synchronized (last_read_lock) {
            return last_read;
        }
    }

    /**
     * Reports nfc_support, which stays 0 until Java code sets it.
     */
    @JavascriptInterface
    public int LocalNfcSupport() { return nfc_support; }

    //初始化（基路径）
    public static native int Init(String base_path);
    //获取终端ID
    @JavascriptInterface
    public native String ClientID();
    //获取终端信息
    @JavascriptInterface
    public native String ClientInfo();
    //获取原始记录
    @JavascriptInterface
    public native String GetClientRecord(String action, String tag_id, int idx);
    //单次读卡
    public native String LocalNfcRead(NfcB tp_nfc_card);
    //保存读卡数据
    @JavascriptInterface
    public native String SaveRecord(String tag_id, String info, String tech);
    //更新备注
    @JavascriptInterface
    public native String UpdateRecordRemarks(int id, String tag_id, String remarks);
    //发绑定请求
    @JavascriptInterface
    public native String SendBindRequest(String tag_id, String info);
    //清除绑定关系
    @JavascriptInterface
    public native String Unbind(String tag_id, String info);

    static {
        System.loadLibrary("idreader");
    }
}
