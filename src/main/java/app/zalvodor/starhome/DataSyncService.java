/*
 * Runs as a background IntentService that refreshes the client setting, checks the server and app
 * version, downloads changed records into SQLite tables and SharedPreferences, and posts a
 * notification for new items. onHandleIntent decides whether the run came from an activity or from
 * a scheduled start, and for scheduled starts computeSyncDue gates the work by the configured hour
 * window. Control then passes through checkClientSetting (at most once per device date) to
 * startSyncFlow, which picks checkAppVersion, syncData or fetchNotifications. All steps share
 * mutable fields such as responseText, requestParams, httpHelper and the status flags, so
 * AppSettings must be loaded and httpHelper built before any request. Progress and results go back
 * to the caller as numbered ResultReceiver codes only when fromActivity is set.
 */
package app.zalvodor.starhome;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import gf.zalvodor.starhome.data.HttpClient;
import gf.zalvodor.starhome.data.JsonArrayWrapper;
import gf.zalvodor.starhome.data.JsonResponse;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Lint warnings are suppressed for the newer Notification.Builder and InboxStyle APIs and for the
 * locale-less SimpleDateFormat("yyyy-MM-dd") used to stamp the device date.
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class DataSyncService extends IntentService {

    // Set only for activity runs. A fresh Bundle is created per intent and reused for every send
    // in that run, so keys put by earlier sends (for example ToActivity_UpdateStatus) are still
    // present in later messages.
    protected ResultReceiver resultReceiver;
    protected Bundle resultBundle;
    // Opened at the start of syncData and released by databaseHelper.close() at its end; all table
    // writes happen between those two points.
    protected SQLiteDatabase database;
    protected DatabaseHelper databaseHelper;
    protected JsonResponse responseParser;
    // Holds the body of the most recent HTTP request. Every request overwrites it, and
    // checkClientSetting reads the value that fetchPromo left here, so the call order between them
    // matters.
    protected String responseText;
    // Both flags are cleared at the start of each request that sets them, and they feed the
    // ldownload_* result keys sent to the activity.
    protected boolean objectNotFound;
    protected boolean connectionTimedOut;
    // Replaces responseText when the reply is classified as object-not-found, so later string
    // checks see a known value instead of the raw error body.
    protected final String objectNotFoundMessage = "Object not found";
    // Matched with contains, so the marker may appear anywhere in the reply body.
    protected final String setupDatabaseMessage = "run setupdb.php";
    protected boolean databaseNeedsSetup = false;
    // Written only by computeSyncDue; scheduled runs do nothing when it stays false.
    protected boolean syncDue;
    // These six flags start true in syncData and are cleared one by one as parts fail, so true
    // means "not known to have failed" rather than "data was received".
    protected boolean controlOk;
    protected boolean downloadedCategories;
    protected boolean downloadedSubCategories;
    protected boolean downloadedHashtags;
    protected boolean downloadedPelangGroups;
    protected boolean downloadedUsers;
    // Taken from the DonShowNotif extra. When true, a scheduled run skips syncData and the
    // notification post but still stores the notification timestamp and restarts ServiceAlarmSet.
    protected boolean showNotification;
    // One list shared by all requests; each caller clears it before adding its own pairs.
    // fetchPromo sends whatever checkClientSetting left in it.
    protected List<NameValuePair> requestParams;
    protected HttpClient httpHelper;
    // Loaded from preferences in startSyncFlow and sent to the start-activity and notification
    // scripts.
    protected int userId;
    protected String userEmail;
    // Candidate client settings parsed in checkClientSetting; they reach preferences only after
    // checkConnection gets "Ok" from the new server location.
    protected String serverLocation;
    protected String registerTo;
    protected String expiredDate;
    protected int fromHour;
    protected int toHour;
    protected float updateInterval;
    protected String lastClientSettingUpdate;
    protected int currentHour;
    // Selects the host fetchPromo queries; a failed CODE_FIRST attempt retries once with
    // CODE_SECOND.
    protected final int CODE_FIRST = 1;
    protected final int CODE_SECOND = 2;
    protected boolean fromActivity;
    // Read from the FromActivity_Kondisi extra (default 1). In startSyncFlow, 1 leads to
    // checkAppVersion and 3 straight to syncData; any other value starts nothing.
    protected int activityCondition;

    // Because one service instance may handle several intents on its single worker thread, only
    // the values set here and in onHandleIntent are reset; other fields keep their last values
    // between intents.
    public DataSyncService() {
        super(DataSyncService.class.getName());
        responseText = "";
        objectNotFound = false;
        userId = 0;
        userEmail = "";
        requestParams = new ArrayList<NameValuePair>(2);
        syncDue = false;
        fromActivity = false;
        activityCondition = 0;
        showNotification = false;
        serverLocation = "";
        registerTo = "";
        expiredDate = "";
        fromHour = 0;
        toHour = 0;
        updateInterval = 0;
        lastClientSettingUpdate = "";
        currentHour = 0;
    }

    // Sends the stored last-update stamps to getstartactivity.php, classifies the reply and
    // applies each record section to the tables or preferences. appNewUpdateFound changes only the
    // final message to the activity, not the sync itself.
    protected void syncData(boolean appNewUpdateFound) {

        // The flags are reset before every run so results from a previous intent on the same
        // instance are not reported again.
        objectNotFound = false;
        databaseNeedsSetup = false;
        connectionTimedOut = false;
        controlOk = true;
        downloadedCategories = true;
        downloadedSubCategories = true;
        downloadedHashtags = true;
        downloadedPelangGroups = true;
        downloadedUsers = true;

        databaseHelper = new DatabaseHelper(this);
        database = databaseHelper.getWritableDatabase();

        // With no server location no request is made. The flags keep their reset values, so an
        // activity still receives the success-shaped code 12 message at the end.
        if (!AppSettings.location.trim().equals("")) {
            sendStatus(getResources().getString(R.string.msg_getdatautama));
            requestParams.clear();
            // Each *DLU pair carries the stamp saved from the last complete download of that
            // section, so the server can answer with changes only.
            requestParams.add(new BasicNameValuePair("pelangid", "" + userId));
            requestParams.add(new BasicNameValuePair("pelangemail", "" + userEmail));
            requestParams.add(new BasicNameValuePair("KonDLU", "" + AppSettings.aboutLastUpdate));
            requestParams.add(new BasicNameValuePair("KatDLU", "" + AppSettings.lastUpdateKategori));
            requestParams.add(new BasicNameValuePair("SKatDLU", "" + AppSettings.lastUpdateSubKategori));
            requestParams.add(new BasicNameValuePair("HtagDLU", "" + AppSettings.lastUpdateHashtag));
            requestParams.add(new BasicNameValuePair("PelGroupDLU", "" + AppSettings.lastUpdatePelangGroup));
            requestParams.add(new BasicNameValuePair("TItemBaruDLU", "" + AppSettings.lastUpdateItemBaruActivity));
            requestParams.add(new BasicNameValuePair("PelDLU", "" + AppSettings.lastUpdatePelang));

            responseText = httpHelper.request("http://" + AppSettings.location + "/androidphp/getstartactivity.php", 2, requestParams);
            // onSyncStart and onSyncEnd are empty here; they mark the points just after the
            // request and just after the header fields are parsed.
            onSyncStart();

            // The order of checks matters: object-not-found first, then the setup marker, then a
            // timeout or empty body, and only then a body other than "0" is parsed. A reply of
            // exactly "0" applies nothing and leaves every flag true.
            if (AppUtils.isObjectNotFoundError(responseText)) {
                responseText = objectNotFoundMessage;
                objectNotFound = true;

                // Code 24 carries the script name so the activity can say which server file is
                // missing.
                if (fromActivity) {
                    resultBundle.putString("objectnotfound", "getstartactivity.php");
                    resultReceiver.send(24, resultBundle);
                }
            } else if (responseText.contains(setupDatabaseMessage)) {
                databaseNeedsSetup = true;

                if (fromActivity) {
                    // The full reply text is sent with code 13 before responseText is shortened to
                    // the marker below.
                    resultBundle.putString("StringUpdateDB", responseText);
                    resultReceiver.send(13, resultBundle);
                }
                responseText = setupDatabaseMessage;
            } else if (AppUtils.isConnectTimeoutError(responseText) || responseText.trim().equals("")) {
                // A timeout or empty body marks every section as not downloaded.
                connectionTimedOut = true;
                controlOk = false;
                downloadedCategories = false;
                downloadedSubCategories = false;
                downloadedHashtags = false;
                downloadedPelangGroups = false;
                downloadedUsers = false;
            } else if (!responseText.trim().equals("0")) {
                responseParser = new JsonResponse(responseText);

                // If the main JSON is invalid, the else branch at the end clears all six flags.
                if (responseParser.isValid()) {

                    // TS becomes the new last-update stamp for every section that is fully
                    // applied, so the next request asks only for changes after it.
                    String timestamp = responseParser.getString("TS");

                    // Counters of array elements actually processed; they are compared with the
                    // server's announced totals before the section stamps are moved forward.
                    int totalRecKat = 0;
                    int totalRecSKat = 0;
                    int totalRecHTag = 0;
                    int totalRecPelGp = 0;
                    int totalRecKon = responseParser.getInt("TRecKon");
                    int totalRecKat_Available = responseParser.getInt("TRecKat");
                    int totalRecSKat_Available = responseParser.getInt("TRecSKat");
                    int totalRecHTag_Available = responseParser.getInt("TRecHTag");
                    int totalRecPelGp_Available = responseParser.getInt("TRecPelGp");
                    int totalRecPel_Available = responseParser.getInt("TRecPel");
                    String status = responseParser.getString("PelStatus");
                    String nonaktif_nondelete = responseParser.getString("PelInvalid");
                    // Stored as ItemBaruTotal_Activity and then read back to set the launcher
                    // badge count.
                    int totalItemNew = responseParser.getInt("TRecTItemBr");

                    onSyncEnd();

                    // ----------- Record : RecKont ----------------
                    if (totalRecKon > 0) {
                        // RecKont arrives as a nested JSON string and is parsed on its own, unlike
                        // the array sections that follow.
                        JsonResponse responseParserTime = new JsonResponse(responseParser.getString("RecKont"));

                        if (responseParserTime.isValid()) {
                            // All configuration values are put into one editor and written by a
                            // single commit, together with About_LastUpdate.
                            SharedPreferences.Editor editor = AppSettings.prefs.edit();

                            editor.putString("About_NamaPerusahaan", responseParserTime.getString("NU"));
                            // HTML line breaks become newlines before storage, for example
                            // "A<br>B" is stored as "A\nB".
                            editor.putString("About_Alamat", responseParserTime.getString("AL").replace("<br>", "\n"));
                            editor.putString("About_Informasi", responseParserTime.getString("IN"));
                            editor.putString("About_HubungiType", responseParserTime.getString("HT"));
                            editor.putString("About_HubungiValue", responseParserTime.getString("HV"));
                            // SharedPreferences has no double type, so the coordinates are
                            // narrowed to float.
                            editor.putFloat("About_MapLatitude", (float) responseParserTime.getDouble("MLA"));
                            editor.putFloat("About_MapLongitude", (float) responseParserTime.getDouble("MLO"));
                            editor.putInt("Konfig_AktifOrderList", responseParserTime.getInt("AOL"));
                            editor.putInt("Konfig_OrderListItemBolehMinus", responseParserTime.getInt("SBM"));
                            editor.putInt("Konfig_TampilOrderListItemSisaStock", responseParserTime.getInt("TSS"));
                            editor.putInt("Konfig_ItemWajibHarga", responseParserTime.getInt("IWH"));
                            editor.putString("Konfig_OrderListDeskKonfirmasi", responseParserTime.getString("OLD"));
                            editor.putInt("Konfig_OrderListPakaiOngkir", responseParserTime.getInt("OLPO"));
                            editor.putInt("Konfig_OngkirUnitWeight", responseParserTime.getInt("OUW"));
                            editor.putInt("Konfig_OngkirUnitVolume", responseParserTime.getInt("OUV"));
                            editor.putInt("Konfig_TampilKodeMember_MainAct", responseParserTime.getInt("TKM"));
                            editor.putString("Konfig_SimbolMataUang", responseParserTime.getString("SMU"));
                            editor.putInt("Konfig_TipeDaftarPelanggan", responseParserTime.getInt("TDP"));
                            editor.putInt("Konfig_GroupPelInputBy", responseParserTime.getInt("GPIB"));
                            editor.putInt("Konfig_TampilPesanItem", responseParserTime.getInt("TPI"));
                            editor.putInt("Konfig_TampilTanggalPublishExpire", responseParserTime.getInt("SPED"));
                            editor.putInt("Konfig_KategoriInputKeterangan", responseParserTime.getInt("KIK"));
                            editor.putString("Konfig_NamaFilterListKat_SemuaKat", responseParserTime.getString("NLAK"));
                            editor.putInt("Konfig_TampilFilterListKat_SemuaKat", responseParserTime.getInt("TLF_AK"));
                            editor.putInt("Konfig_TampilFilterListSKat_SemuaSKat", responseParserTime.getInt("TLF_ASK"));
                            editor.putInt("Konfig_FilterKatByGroupPelanggan", responseParserTime.getInt("FKBGP"));
                            editor.putInt("Konfig_FilterItemByGroupPelanggan", responseParserTime.getInt("FIBGP"));
                            editor.putInt("Konfig_ItemInputMap", responseParserTime.getInt("IIM"));
                            editor.putInt("Konfig_TampilItemHubungi", responseParserTime.getInt("THI"));
                            editor.putInt("Konfig_ItemHubungiBy", responseParserTime.getInt("IHB"));
                            editor.putInt("Konfig_EfekBackGroundKat", responseParserTime.getInt("EBK"));
                            editor.putInt("Konfig_AllTheme", responseParserTime.getInt("THC"));

                            // Colour strings are stored without the hash sign, so "#FF8800" is
                            // kept as "FF8800".
                            editor.putString("Konfig_KatTerbaruIconColor", responseParserTime.getString("KNIC").replace("#", ""));
                            editor.putString("Konfig_KatTerbaruBackgroundColor", responseParserTime.getString("KNBC").replace("#", ""));
                            editor.putString("Konfig_KatSemuaIconColor", responseParserTime.getString("KAIC").replace("#", ""));
                            editor.putString("Konfig_KatSemuaBackgroundColor", responseParserTime.getString("KABC").replace("#", ""));

                            editor.putInt("Konfig_SocketTimeoutOrderlist", responseParserTime.getInt("STOL"));
                            editor.putInt("Konfig_UseUrlShorten", responseParserTime.getInt("URLS"));

                            editor.putString("About_LastUpdate", timestamp);
                            editor.commit();
                        } else {
                            // An invalid RecKont only clears controlOk; the other sections are
                            // still processed.
                            controlOk = false;
                        }
                    }
                    // ----------- Record : RecKat ----------------
                    if (totalRecKat_Available > 0) {
                        ContentValues initialTableValues;
                        Cursor cursor;
                        // The loop runs over the elements actually received, not over the
                        // announced TRecKat; the two numbers are compared later.
                        JsonArrayWrapper responseParserArray = responseParser.getArray("RecKat");
                        int totalArray = responseParserArray.length();

                        for (int i = 0; i < totalArray; i++) {
                            JsonResponse responseParserTime = responseParserArray.getObject(i);

                            initialTableValues = new ContentValues();
                            initialTableValues.put("_ID", responseParserTime.getString("ID"));
                            initialTableValues.put("NAMA_KATEGORI", responseParserTime.getString("NM"));
                            initialTableValues.put("KETERANGAN_KATEGORI", responseParserTime.getString("KET"));
                            initialTableValues.put("NAMALIST_SEMUASUBKATEGORI", responseParserTime.getString("NLASK"));
                            initialTableValues.put("TOTAL_SUBKATEGORI", responseParserTime.getString("TSK"));
                            initialTableValues.put("GAMBAR", responseParserTime.getString("GB"));
                            initialTableValues.put("BACKGROUND_COLOR", responseParserTime.getString("CO"));
                            initialTableValues.put("HUBUNGI_TYPE", responseParserTime.getString("HT"));
                            initialTableValues.put("HUBUNGI_VALUE", responseParserTime.getString("HV"));
                            initialTableValues.put("PELANGGANGROUP_ID", responseParserTime.getString("PG"));
                            initialTableValues.put("INDEX_URUT", responseParserTime.getInt("UR"));

                            // The cursor is used only for getCount, to choose between insert and
                            // update for this ID. Integer.parseInt throws NumberFormatException if
                            // the ID is not numeric.
                            cursor = database.query("T_Kategori", null, "_ID = " + Integer.parseInt(responseParserTime.getString("ID")), null, null, null, null);

                            // An empty DDT marks a live record, which is inserted if absent and
                            // updated if present. A non-empty DDT marks a deletion, which removes
                            // the row only if it exists; a deletion for an unknown ID does
                            // nothing.
                            if (responseParserTime.getString("DDT").trim().equals("")) {
                                if (cursor.getCount() == 0) {
                                    // Insert record
                                    database.insert("T_Kategori", "_ID", initialTableValues);
                                } else {
                                    // Update record
                                    database.update("T_Kategori", initialTableValues, "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            } else {
                                if (cursor.getCount() != 0) {
                                    // Delete record
                                    database.delete("T_Kategori", "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            }
                            // The cursor is closed on every iteration, whichever branch ran.
                            cursor.close();

                            // Deletions and no-op deletions are counted as well, so the count
                            // matches the array length when every element is handled.
                            totalRecKat++;
                        }
                    }
                    // ----------- Record : RecSKat ----------------
                    if (totalRecSKat_Available > 0) {
                        ContentValues initialTableValues;
                        Cursor cursor;
                        JsonArrayWrapper responseParserArray = responseParser.getArray("RecSKat");
                        int totalArray = responseParserArray.length();

                        for (int i = 0; i < totalArray; i++) {
                            JsonResponse responseParserTime = responseParserArray.getObject(i);

                            initialTableValues = new ContentValues();
                            // Here ID and ID_K are read as ints, while the other sections store ID
                            // as a string; the lookup below parses it the same way in every
                            // section.
                            initialTableValues.put("_ID", responseParserTime.getInt("ID"));
                            initialTableValues.put("KATEGORI_ID", responseParserTime.getInt("ID_K"));
                            initialTableValues.put("NAMA_SUBKATEGORI", responseParserTime.getString("NM"));
                            initialTableValues.put("BACKGROUND_COLOR", responseParserTime.getString("CO"));
                            initialTableValues.put("PELANGGANGROUP_ID", responseParserTime.getString("PG"));
                            initialTableValues.put("INDEX_URUT", responseParserTime.getInt("UR"));

                            // The sub-category, hashtag and group sections follow the same rule as
                            // categories: one lookup per element, upsert when DDT is empty, delete
                            // when it is set.
                            cursor = database.query("T_SubKategori", null, "_ID = " + Integer.parseInt(responseParserTime.getString("ID")), null, null, null, null);

                            if (responseParserTime.getString("DDT").trim().equals("")) {
                                if (cursor.getCount() == 0) {
                                    // Insert record
                                    database.insert("T_SubKategori", "_ID", initialTableValues);
                                } else {
                                    // Update record
                                    database.update("T_SubKategori", initialTableValues, "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            } else {
                                if (cursor.getCount() != 0) {
                                    // Delete record
                                    database.delete("T_SubKategori", "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            }
                            cursor.close();

                            // Counted in the same way as categories, so the sub-category stamp
                            // moves forward only when every received element was handled.
                            totalRecSKat++;
                        }
                    }
                    // ----------- Record : RecHTag ----------------
                    if (totalRecHTag_Available > 0) {
                        ContentValues initialTableValues;
                        Cursor cursor;
                        JsonArrayWrapper responseParserArray = responseParser.getArray("RecHTag");
                        int totalArray = responseParserArray.length();

                        for (int i = 0; i < totalArray; i++) {
                            JsonResponse responseParserTime = responseParserArray.getObject(i);

                            initialTableValues = new ContentValues();
                            initialTableValues.put("_ID", responseParserTime.getString("ID"));
                            initialTableValues.put("NAMA_HASHTAGS", responseParserTime.getString("NM"));

                            // Hashtags carry only an ID and a name; the upsert/delete decision is
                            // the same as above.
                            cursor = database.query("T_Hashtags", null, "_ID = " + Integer.parseInt(responseParserTime.getString("ID")), null, null, null, null);

                            if (responseParserTime.getString("DDT").trim().equals("")) {
                                if (cursor.getCount() == 0) {
                                    // Insert record
                                    database.insert("T_Hashtags", "_ID", initialTableValues);
                                } else {
                                    // Update record
                                    database.update("T_Hashtags", initialTableValues, "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            } else {
                                if (cursor.getCount() != 0) {
                                    // Delete record
                                    database.delete("T_Hashtags", "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            }
                            cursor.close();

                            totalRecHTag++;
                        }
                    }
                    // ----------- Record : RecPelGp ----------------
                    if (totalRecPelGp_Available > 0) {
                        ContentValues initialTableValues;
                        Cursor cursor;
                        JsonArrayWrapper responseParserArray = responseParser.getArray("RecPelGp");
                        int totalArray = responseParserArray.length();

                        for (int i = 0; i < totalArray; i++) {
                            JsonResponse responseParserTime = responseParserArray.getObject(i);

                            initialTableValues = new ContentValues();
                            initialTableValues.put("_ID", responseParserTime.getString("ID"));
                            initialTableValues.put("NAMA_PELANGGROUP", responseParserTime.getString("NM"));
                            initialTableValues.put("HUBUNGI_TYPE", responseParserTime.getString("HT"));
                            initialTableValues.put("HUBUNGI_VALUE", responseParserTime.getString("HV"));

                            // Groups are upserted or deleted on the same DDT rule and by ID
                            // lookup.
                            cursor = database.query("T_PelangGroup", null, "_ID = " + Integer.parseInt(responseParserTime.getString("ID")), null, null, null, null);

                            if (responseParserTime.getString("DDT").trim().equals("")) {
                                if (cursor.getCount() == 0) {
                                    // Insert record
                                    database.insert("T_PelangGroup", "_ID", initialTableValues);
                                } else {
                                    // Update record
                                    database.update("T_PelangGroup", initialTableValues, "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            } else {
                                if (cursor.getCount() != 0) {
                                    // Delete record
                                    database.delete("T_PelangGroup", "_ID=" + Integer.parseInt(responseParserTime.getString("ID")), null);
                                }
                            }
                            cursor.close();

                            totalRecPelGp++;
                        }
                    }
                    // ----------- Record : RecPel ----------------
                    if (totalRecPel_Available > 0) {
                        // RecPel, like RecKont, is a nested JSON string rather than an array.
                        JsonResponse responseParserTime = new JsonResponse(responseParser.getString("RecPel"));

                        if (responseParserTime.isValid()) {
                            SharedPreferences.Editor editor = AppSettings.prefs.edit();

                            // The user stamp is written inside this block, so it moves forward
                            // only when the user record parses; the four array sections are
                            // stamped later from their counters.
                            editor.putString("LastUpdate_Pelang", timestamp);
                            editor.putString("User_Email", responseParserTime.getString("email"));
                            editor.putString("User_Nama", responseParserTime.getString("nama"));
                            editor.putString("User_Alamat", responseParserTime.getString("alamat"));
                            editor.putString("User_Telp", responseParserTime.getString("telp"));
                            editor.putString("User_Whatsapp", responseParserTime.getString("wa"));
                            editor.putString("User_BBM", responseParserTime.getString("bbm"));
                            editor.putString("User_KodeBarcode", responseParserTime.getString("kodepel"));
                            editor.putString("User_GroupSelected", responseParserTime.getString("group"));
                            editor.putString("User_NonAktif", responseParserTime.getString("nonaktif"));
                            editor.putString("User_DeleteDateTime", responseParserTime.getString("deletedatetime"));
                            editor.commit();
                        } else {
                            // An invalid user record clears only downloadedUsers.
                            downloadedUsers = false;
                        }
                    }

                    // ----------- PreferenceSettings ----------------
                    SharedPreferences.Editor editor = AppSettings.prefs.edit();

                    // A stamp moves forward only when the server announced records and every one
                    // was processed. For example, if TRecKat is 5 but the array holds 4 elements,
                    // the stamp stays and the next sync asks for the same changes again.
                    if (totalRecKat_Available > 0 && totalRecKat_Available == totalRecKat) {
                        editor.putString("LastUpdate_Kategori", timestamp);
                    }
                    if (totalRecSKat_Available > 0 && totalRecSKat_Available == totalRecSKat) {
                        editor.putString("LastUpdate_SubKategori", timestamp);
                    }
                    if (totalRecHTag_Available > 0 && totalRecHTag_Available == totalRecHTag) {
                        editor.putString("LastUpdate_Hashtag", timestamp);
                    }
                    if (totalRecPelGp_Available > 0 && totalRecPelGp_Available == totalRecPelGp) {
                        editor.putString("LastUpdate_PelangGroup", timestamp);
                    }

                    // When PelStatus is "1" or "2", or PelInvalid is "1", User_ID is set to 0, and
                    // the next startSyncFlow sends pelangid 0.
                    if ((!status.trim().equals("") && (status.trim().equals("1") || status.trim().equals("2"))) || nonaktif_nondelete.trim().equals("1")) {
                        editor.putInt("User_ID", 0);
                    }

                    // Stored even when zero, so the badge is cleared when there are no new items.
                    editor.putInt("ItemBaruTotal_Activity", totalItemNew);
                    editor.commit();

                    // ------- Badge Notification ---------------------------
                    ShortcutBadger.applyCount(getApplicationContext(), AppSettings.prefs.getInt("ItemBaruTotal_Activity", 0));
                } else {
                    // An invalid main reply marks every section as failed.
                    controlOk = false;
                    downloadedCategories = false;
                    downloadedSubCategories = false;
                    downloadedHashtags = false;
                    downloadedPelangGroups = false;
                    downloadedUsers = false;
                }
            }
        }

        // Object-not-found and database-setup cases already sent their own codes (24 and 13), so
        // code 12 is sent only for other outcomes, including timeouts, where it carries the false
        // flags.
        if (fromActivity) {
            if (!databaseNeedsSetup && !objectNotFound) {
                // When the version check found an optional update, code 12 carries dialog flags
                // with dialogWajibUpdateApp false instead of the ldownload_* flags;
                // checkAppVersion sends the same code with true for reply "1".
                if (appNewUpdateFound) {
                    resultBundle.putInt("ToActivity_Kondisi", 3);
                    resultBundle.putBoolean("showdialogUpdateApp", true);
                    resultBundle.putBoolean("dialogWajibUpdateApp", false);
                    resultReceiver.send(12, resultBundle);
                } else {
                    resultBundle.putInt("ToActivity_Kondisi", 3);
                    resultBundle.putBoolean("ldownload_objectnotfound", objectNotFound);
                    resultBundle.putBoolean("ldownload_conntimeout", connectionTimedOut);
                    resultBundle.putBoolean("ldownload_kontro", controlOk);
                    resultBundle.putBoolean("ldownload_kat", downloadedCategories);
                    resultBundle.putBoolean("ldownload_skat", downloadedSubCategories);
                    resultBundle.putBoolean("ldownload_htag", downloadedHashtags);
                    resultBundle.putBoolean("ldownload_pelgroup", downloadedPelangGroups);
                    resultBundle.putBoolean("ldownload_peluser", downloadedUsers);
                    resultReceiver.send(12, resultBundle);
                }
            }
        }

        // Closing the helper releases the writable database opened at the start of this method.
        databaseHelper.close();
    }

    // Empty hook called right after the start-activity request returns.
    protected void onSyncStart() {
    }

    // Empty hook called after the main reply's header fields have been read and before the
    // sections are applied.
    protected void onSyncEnd() {
    }

    // Sends code 1 with a progress text; scheduled runs have no receiver and skip it.
    protected void sendStatus(String value) {
        if (fromActivity) {
            resultBundle.putString("ToActivity_UpdateStatus", value);
            resultReceiver.send(1, resultBundle);
        }
    }

    // Probes checkconnect.php on the candidate serverLocation. Only an exact "Ok" after trimming
    // commits the fetched client setting; any other reply stores nothing and returns false.
    protected boolean checkConnection() {
        boolean success = true;

        sendStatus(getResources().getString(R.string.msg_cekclientwebsitelink));

        if (httpHelper.request("http://" + serverLocation + "/androidphp/checkconnect.php", 2, null).trim().equals("Ok")) {
            SharedPreferences.Editor editor = AppSettings.prefs.edit();
            editor.putString("Lokasi", serverLocation);
            editor.putString("RegisterTo", registerTo);
            editor.putString("Expired", expiredDate);
            editor.putInt("Dari", fromHour);
            editor.putInt("Sampai", toHour);
            editor.putFloat("Setiap", updateInterval);
            editor.putString("LastUpdate_ClientSetting", lastClientSettingUpdate);
            // Stamping today's date makes onHandleIntent skip the client-setting check for the
            // rest of the day.
            editor.putString("ClientUpdate_TglDevice", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
            editor.commit();

            // AppSettings still holds the values loaded before this commit, so a changed hour
            // window or interval is detected here. Settings are then reloaded, syncDue recomputed
            // and ServiceAlarmSet restarted with DonShowNotif true.
            if (AppSettings.fromHour != fromHour || AppSettings.toHour != toHour || AppSettings.interval != updateInterval) {
                AppSettings.loadSettings();
                computeSyncDue();

                startService(new Intent(getApplication(), ServiceAlarmSet.class).putExtra("DonShowNotif", true));
            }
        } else {
            success = false;
        }

        return success;
    }

    // Fetches the client setting from the host chosen by kode. "0" means unchanged and only stamps
    // the date. A valid JSON reply is checked for expiry and then validated with checkConnection.
    // Failure on the first host retries the second; failure on the second falls back to the saved
    // location, or sends code 25 when there is none.
    protected void checkClientSetting(int kode) {
        boolean success = false;

        requestParams.clear();
        // Sends the cust_id resource and the stamp of the last client setting, so the server can
        // answer "0" when nothing changed.
        requestParams.add(new BasicNameValuePair("kode", "" + getResources().getString(R.string.cust_id)));
        requestParams.add(new BasicNameValuePair("LastUpdate", AppSettings.lastUpdateClientSetting));

        sendStatus(getResources().getString(R.string.msg_getclientsetting));

        // fetchPromo fills responseText, which the checks below read.
        fetchPromo(kode);

        if (!AppUtils.isObjectNotFoundError(responseText) && !AppUtils.isConnectTimeoutError(responseText) && !responseText.trim().equals("")) {
            // "0" counts as success without changing any stored setting.
            if (responseText.trim().equals("0")) {
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                editor.putString("ClientUpdate_TglDevice", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
                editor.commit();

                success = true;
            } else {
                responseParser = new JsonResponse(responseText);

                if (responseParser.isValid()) {
                    serverLocation = responseParser.getString("lokasi");
                    registerTo = responseParser.getString("registerto");
                    expiredDate = responseParser.getString("expired");
                    fromHour = responseParser.getInt("dari");
                    toHour = responseParser.getInt("sampai");
                    updateInterval = (float) responseParser.getDouble("setiap");
                    lastClientSettingUpdate = responseParser.getString("update");

                    // For an expired date only Expired is stored, the activity gets code 14, and
                    // the method returns without retrying or starting any sync.
                    if (AppUtils.isDateExpired(expiredDate)) {
                        SharedPreferences.Editor editor = AppSettings.prefs.edit();
                        editor.putString("Expired", expiredDate);
                        editor.commit();

                        notifyActivity();

                        return;
                    } else {
                        success = checkConnection();
                    }
                }
            }
        }

        // An invalid JSON reply or a failed connection check also leaves success false and follows
        // this path. Recursion is at most one level deep, because the CODE_SECOND call never
        // recurses.
        if (!success) {
            if (kode == CODE_FIRST) {
                checkClientSetting(CODE_SECOND);
            } else {
                // After both hosts fail, a location saved earlier is still used, so the sync runs
                // with the old settings.
                if (!AppSettings.location.trim().equals("")) {
                    startSyncFlow();
                } else {
                    if (fromActivity) {
                        // Code 25 is sent when neither host answered usefully and no location was
                        // ever stored.
                        resultReceiver.send(25, Bundle.EMPTY);
                    }
                }
            }
        } else {
            startSyncFlow();
        }
    }

    protected void fetchPromo(int kode) {
        // The host depends on kode, and the parameters are those prepared by checkClientSetting.
        responseText = httpHelper.request("http://www." + (kode == CODE_FIRST ? "vendor-primary" : "vendor-backup") + ".example/promo.php", 2, requestParams);
    }

    protected void startSyncFlow() {
        // Settings are reloaded because checkConnection may have just committed a new location or
        // expiry.
        AppSettings.loadSettings();

        userId = AppSettings.prefs.getInt("User_ID", 0);
        userEmail = AppSettings.prefs.getString("User_Email", "");

        // An empty stored expiry counts as not expired; a non-empty past date stops the flow and
        // notifies the activity.
        if (!AppSettings.expired.trim().equals("") && AppUtils.isDateExpired(AppSettings.expired)) {
            notifyActivity();
        } else {
            // Activity runs branch on activityCondition: 1 checks the app version first, 3 syncs
            // directly, and any other value does nothing further.
            if (fromActivity) {
                if (activityCondition == 1) {
                    checkAppVersion();
                } else if (activityCondition == 3) {
                    syncData(false);
                }
            } else {
                // Scheduled runs skip the data sync when DonShowNotif was set but always fetch
                // notifications.
                if (!showNotification) {
                    syncData(false);
                }

                fetchNotifications();
            }
        }
    }

    // Maps the version reply: "1" sends code 12 with ToActivity_Kondisi 2 and a required-update
    // dialog and does not sync; "2" syncs with appNewUpdateFound true; "0" syncs normally; any
    // other reply does nothing.
    protected void checkAppVersion() {
        sendStatus(getResources().getString(R.string.msg_cekversiapp));

        if (!AppSettings.location.trim().equals("")) {
            requestParams.clear();

            responseText = httpHelper.request("http://" + AppSettings.location + "/androidphp/checkversion.php", 2, requestParams);

            objectNotFound = false;
            if (AppUtils.isObjectNotFoundError(responseText)) {
                responseText = objectNotFoundMessage;
                objectNotFound = true;

                if (fromActivity) {
                    resultBundle.putString("objectnotfound", "checkversion.php");
                    resultReceiver.send(24, resultBundle);
                }
            } else if (AppUtils.isConnectTimeoutError(responseText) || responseText.trim().equals("")) {
                // Code 22 is sent on a timeout or empty reply, and no sync follows.
                resultReceiver.send(22, Bundle.EMPTY);
            } else if (responseText.trim().equals("1")) {
                resultBundle.putInt("ToActivity_Kondisi", 2);
                resultBundle.putBoolean("showdialogUpdateApp", true);
                resultBundle.putBoolean("dialogWajibUpdateApp", true);
                resultReceiver.send(12, resultBundle);
            } else if (responseText.trim().equals("2")) {
                syncData(true);
            } else if (responseText.trim().equals("0")) {
                syncData(false);
            }

            // Cleared so the next step cannot read this stale reply.
            responseText = "";
        }
    }

    // Sync is due when no location is set, or the current hour lies in the configured window
    protected void computeSyncDue() {
        // currentHour is recomputed on every call from the device clock in 24-hour form.
        syncDue = false;

        Calendar now = Calendar.getInstance();
        currentHour = now.get(Calendar.HOUR_OF_DAY);

        // Unlike the other location checks, this one does not trim, so a location of spaces counts
        // as set.
        if ("".equals(AppSettings.location)) {
            syncDue = true;
        } else {
            // Equal bounds, for example 0 and 0, mean the sync is due at every hour.
            if (AppSettings.fromHour == AppSettings.toHour) {
                syncDue = true;
            } else if (AppSettings.fromHour < AppSettings.toHour) {
                // For a window from 8 to 17, hours 8 through 16 are due and hour 17 onward is not;
                // the end bound is exclusive.
                if (AppSettings.fromHour <= currentHour && currentHour < AppSettings.toHour) {
                    syncDue = true;
                } else if (currentHour < AppSettings.fromHour) {
                    syncDue = false;
                }
            } else if (AppSettings.fromHour > AppSettings.toHour) {
                // A window that wraps midnight, for example 22 to 6, is due at hours 22 and 23 and
                // at hours 0 through 5; hours 6 through 21 are not.
                if (AppSettings.fromHour <= currentHour && currentHour < 24) {
                    syncDue = true;
                } else if (currentHour < AppSettings.toHour) {
                    syncDue = true;
                }
            }
        }
    }

    // Puts activityCondition into the shared resultBundle and sends code 14 with an empty bundle.
    // Scheduled runs send nothing.
    protected void notifyActivity() {
        if (fromActivity) {
            resultBundle.putInt("ToActivity_Kondisi", activityCondition);
            // Sent to activity
            resultReceiver.send(14, Bundle.EMPTY);
        }
    }

    // Requests items newer than the stored notification stamp, saves the new stamp, and when
    // allowed posts one inbox-style notification summarising the count.
    protected void fetchNotifications() {
        List<String> newsList = new ArrayList<String>();

        if (!AppSettings.location.trim().equals("")) {
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("DLU", "" + AppSettings.lastUpdateItemBaruNotif));
            // The server is asked for at most 7 item lines.
            requestParams.add(new BasicNameValuePair("limitnotifitem", "" + 7));
            requestParams.add(new BasicNameValuePair("pelangid", "" + userId));

            responseText = httpHelper.request("http://" + AppSettings.location + "/androidphp/getnotif.php", 2, requestParams);

            objectNotFound = false;
            if (AppUtils.isObjectNotFoundError(responseText)) {
                responseText = objectNotFoundMessage;
                objectNotFound = true;
            } else if (AppUtils.isConnectTimeoutError(responseText) || responseText.trim().equals("")) {
                // Do Nothing
            } else {
                responseParser = new JsonResponse(responseText);

                if (responseParser.isValid()) {
                    int totalRecItem = responseParser.getInt("TRec");
                    String timestamp = responseParser.getString("TS");

                    JsonArrayWrapper responseParserArray = responseParser.getArray("Recs");
                    int totalArray = responseParserArray.length();

                    for (int i = 0; i < totalArray; i++) {
                        // Each received line is prefixed with "- " before it is shown in the inbox
                        // list.
                        if (newsList.size() <= 7) {
                            newsList.add("- " + responseParserArray.getString(i));
                        }
                    }

                    // ----------- PreferenceSettings ----------------
                    SharedPreferences.Editor editor = AppSettings.prefs.edit();

                    // The stamp is saved even when posting is suppressed by showNotification, so
                    // those items are not announced on a later run.
                    editor.putString("LastUpdate_ItemBaruNotif", timestamp);
                    editor.commit();

                    if (!showNotification) {
                        // Nothing is posted when TRec is 0.
                        if (totalRecItem > 0) {
                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            Intent mainIntent = new Intent(this, ActivitySplashScreenWallpaper.class);
                            // Tapping the notification opens ActivitySplashScreenWallpaper;
                            // request code and flags are both 0.
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
                            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

                            inboxStyle.setBigContentTitle(getResources().getString(R.string.app_name));

                            for (int i = 0; i < totalRecItem; i++) {
                                if (i < newsList.size()) {
                                    inboxStyle.addLine(newsList.get(i));
                                } else {
                                    inboxStyle.setSummaryText("+" + (totalRecItem - newsList.size()) + " " + getResources().getString(R.string.txt_lainnya));
                                    break;
                                }
                            }

                            Notification notification =
                                    new Notification.Builder(this)
                                            .setContentTitle(getResources().getString(R.string.app_name))
                                            .setContentText(totalRecItem + " " + getResources().getString(R.string.news))
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setStyle(inboxStyle)
                                            .setSound(soundUri)
                                            .setContentIntent(contentIntent)
                                            .build();
                            // Vibration is added to the default behaviour alongside the explicit
                            // sound.
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;  // otomatis dismiss

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Notification id 0 is always used, so each new post replaces the
                            // previous one.
                            notificationManager.notify(0, notification);
                        }
                    }
                }
            }

            responseText = "";

            // Reached only when a location is set; a run started with DonShowNotif restarts
            // ServiceAlarmSet.
            if (showNotification) {
                startService(new Intent(getApplication(), ServiceAlarmSet.class));
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra defaults to 2, so an intent without it is treated as a scheduled run.
        fromActivity = intent.getIntExtra("ResultReceiver_From", 2) == 1;

        showNotification = intent.getBooleanExtra("DonShowNotif", false);

        if (fromActivity) {
            // Code 11 is sent at once as a start signal, and a fresh resultBundle is created for
            // this intent.
            resultReceiver = intent.getParcelableExtra("receiver");

            resultReceiver.send(11, Bundle.EMPTY);

            resultBundle = new Bundle();

            activityCondition = intent.getIntExtra("FromActivity_Kondisi", 1);
        }

        // Without a network, only code 23 is sent; settings are not loaded and no step runs.
        if (!AppUtils.isNetworkConnected(this)) {
            if (fromActivity) {
                resultReceiver.send(23, Bundle.EMPTY);
            }
        } else {
            // Settings and the HTTP client must exist before any step below, since every request
            // and date check uses them.
            AppSettings.initSettings(this);
            AppSettings.loadSettings();

            httpHelper = new HttpClient(this);

            if (fromActivity) {
                // The client setting is fetched only when the stored device date differs from
                // today's yyyy-MM-dd date; otherwise the sync flow starts directly with the stored
                // settings.
                if (!AppSettings.clientUpdateTglDevice.trim().equals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()))) {
                    checkClientSetting(CODE_FIRST);
                } else {
                    startSyncFlow();
                }
            } else {
                // Scheduled runs proceed only inside the configured hour window, while activity
                // runs ignore the window.
                computeSyncDue();

                if (syncDue) {
                    if (!AppSettings.clientUpdateTglDevice.trim().equals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()))) {
                        checkClientSetting(CODE_FIRST);
                    } else {
                        startSyncFlow();
                    }
                }
            }
        }
    }
}
