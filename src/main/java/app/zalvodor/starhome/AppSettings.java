/*
 * Keeps the app's settings in one SharedPreferences file and mirrors part of them in static fields
 * that the rest of the app shares. initSettings must run first. It opens the file once and writes
 * a default for each missing key, leaving existing keys alone. It also resets some sync stamps
 * when the stored build number is older, records the current build number and commits.
 * loadSettings then copies the stored register, schedule and last-update values into the static
 * fields, so the fields hold their declared values until it runs.
 */
package app.zalvodor.starhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

public class AppSettings {
	// Global
	public static boolean firstRun = true;
	public static boolean debugEnabled = false;

	public static File tempFile = new File("");
	
	/**
	 * Opened by initSettings; loadSettings and AppUtils.isNotLoggedIn read it directly, so
	 * initSettings must have run before either is called.
	 */
	public static SharedPreferences prefs;

	/**
	 * Zeroed date and date-time strings used as the starting value of the fields below and written
	 * back by initSettings when it resets a last-update stamp.
	 */
	public static String defaultDate = "0000-00-00";
	public static String defaultDateTime = "0000-00-00 00:00:00";

	/**
	 * These fields serve two roles: their current values are the defaults initSettings writes for
	 * missing register keys, and loadSettings overwrites them from storage. Dari, Sampai and
	 * Setiap map to fromHour, toHour and interval.
	 */
	public static String location         = "";
	public static String registerTo       = "";
	public static String expired          = "";
	public static int fromHour            = 8;
	public static int toHour              = 21;
	public static float interval          = 2f;
	public static String clientUpdateTglDevice = defaultDate;

	/**
	 * One stamp per synced data set, each kept under its own LastUpdate_ key; initSettings seeds a
	 * key from these fields only when that key is absent.
	 */
	public static String lastUpdateClientSetting = defaultDateTime;
	public static String aboutLastUpdate         = defaultDateTime;
	public static String lastUpdateKategori      = defaultDateTime;
	public static String lastUpdateSubKategori   = defaultDateTime;
	public static String lastUpdateHashtag       = defaultDateTime;
	public static String lastUpdatePelang        = defaultDateTime;
	public static String lastUpdatePelangGroup   = defaultDateTime;
	public static String lastUpdateItem          = defaultDateTime;

	public static String lastUpdateItemBaruNotif    = defaultDateTime;
	public static String lastUpdateItemBaruActivity = defaultDateTime;
	public static int itemBaruTotalActivity         = 0;

	/**
	 * Every put goes through one editor and a single commit at the end, so all defaults and
	 * migration resets are written together. A repeat call leaves existing keys alone because each
	 * default is guarded by contains, but KODEVERSI is rewritten every time.
	 */
	public static void initSettings(Context ctx) {
		// The first instance opened is kept, so later calls with another Context reuse it.
		if (prefs == null) {
			prefs = ctx.getSharedPreferences("Client_Kontro", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();

		// Set when a key guarded below with update = true was missing; any such gap forces
		// About_LastUpdate back to defaultDateTime before the commit. The About text keys,
		// Konfig_OrderListDeskKonfirmasi and the Item, User, register, LastUpdate and permission
		// keys do not set it.
		boolean update = false;
		
		// Setting
		if (!prefs.contains("About_LastUpdate")) {
			// Seeded only when absent, but the update check near the end writes the same zero
			// stamp whenever a key that sets update was added, even if this key already exists.
			prefsEditor.putString("About_LastUpdate", defaultDateTime);
		}

		if (!prefs.contains("About_NamaPerusahaan")) {
			prefsEditor.putString("About_NamaPerusahaan", "");
		}

		if (!prefs.contains("About_Alamat")) {
			prefsEditor.putString("About_Alamat", "");
		}

		if (!prefs.contains("About_Informasi")) {
			prefsEditor.putString("About_Informasi", "");
		}

		if (!prefs.contains("About_HubungiType")) {
			prefsEditor.putString("About_HubungiType", "");
		}

		if (!prefs.contains("About_HubungiValue")) {
			prefsEditor.putString("About_HubungiValue", "");
		}

		if (!prefs.contains("About_MapLatitude")) {
			// Unlike the About text keys above, missing map coordinates count as a gap that sets
			// update.
			prefsEditor.putFloat("About_MapLatitude", 0);
			update = true;
		}

		if (!prefs.contains("About_MapLongitude")) {
			prefsEditor.putFloat("About_MapLongitude", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_AktifOrderList")) {
			prefsEditor.putInt("Konfig_AktifOrderList", 0);
			update = true;
		}
		
		if (!prefs.contains("Konfig_OrderListItemBolehMinus")) {
			prefsEditor.putInt("Konfig_OrderListItemBolehMinus", 0);
			update = true;
		}
		
		if (!prefs.contains("Konfig_TampilOrderListItemSisaStock")) {
			prefsEditor.putInt("Konfig_TampilOrderListItemSisaStock", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_ItemWajibHarga")) {
			prefsEditor.putInt("Konfig_ItemWajibHarga", 0);
			update = true;
		}
		
		if (!prefs.contains("Konfig_OrderListDeskKonfirmasi")) {
			prefsEditor.putString("Konfig_OrderListDeskKonfirmasi", "");
		}

		if (!prefs.contains("Konfig_OrderListPakaiOngkir")) {
			prefsEditor.putInt("Konfig_OrderListPakaiOngkir", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_OngkirUnitWeight")) {
			prefsEditor.putInt("Konfig_OngkirUnitWeight", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_OngkirUnitVolume")) {
			prefsEditor.putInt("Konfig_OngkirUnitVolume", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_TampilKodeMember_MainAct")) {
			prefsEditor.putInt("Konfig_TampilKodeMember_MainAct", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_SimbolMataUang")) {
			prefsEditor.putString("Konfig_SimbolMataUang", "Rp");
			update = true;
		}

		if (!prefs.contains("Konfig_TipeDaftarPelanggan")) {
			prefsEditor.putInt("Konfig_TipeDaftarPelanggan", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_GroupPelInputBy")) {
			prefsEditor.putInt("Konfig_GroupPelInputBy", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_TampilPesanItem")) {
			prefsEditor.putInt("Konfig_TampilPesanItem", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_ItemInputMap")) {
			prefsEditor.putInt("Konfig_ItemInputMap", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_TampilItemHubungi")) {
			prefsEditor.putInt("Konfig_TampilItemHubungi", 1);
			update = true;
		}

		if (!prefs.contains("Konfig_ItemHubungiBy")) {
			prefsEditor.putInt("Konfig_ItemHubungiBy", 1);
			update = true;
		}

		if (!prefs.contains("Konfig_TampilTanggalPublishExpire")) {
			prefsEditor.putInt("Konfig_TampilTanggalPublishExpire", 1);
			update = true;
		}

		if (!prefs.contains("Konfig_KategoriInputKeterangan")) {
			prefsEditor.putInt("Konfig_KategoriInputKeterangan", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_NamaFilterListKat_SemuaKat")) {
			prefsEditor.putString("Konfig_NamaFilterListKat_SemuaKat", "");
			update = true;
		}

		if (!prefs.contains("Konfig_TampilFilterListKat_SemuaKat")) {
			prefsEditor.putInt("Konfig_TampilFilterListKat_SemuaKat", 1);
			update = true;
		}

		if (!prefs.contains("Konfig_TampilFilterListSKat_SemuaSKat")) {
			prefsEditor.putInt("Konfig_TampilFilterListSKat_SemuaSKat", 1);
			update = true;
		}

		if (!prefs.contains("Konfig_FilterKatByGroupPelanggan")) {
			prefsEditor.putInt("Konfig_FilterKatByGroupPelanggan", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_FilterItemByGroupPelanggan")) {
			prefsEditor.putInt("Konfig_FilterItemByGroupPelanggan", 0);
			update = true;
		}

		if (!prefs.contains("Konfig_EfekBackGroundKat")) {
			prefsEditor.putInt("Konfig_EfekBackGroundKat", 0);
			update = true;
		}

		// Colors are stored as six-digit hex RGB strings without a leading '#'.
		if (!prefs.contains("Konfig_KatTerbaruIconColor")) {
			prefsEditor.putString("Konfig_KatTerbaruIconColor", "FF0000"); // Red
			update = true;
		}

		if (!prefs.contains("Konfig_KatTerbaruBackgroundColor")) {
			prefsEditor.putString("Konfig_KatTerbaruBackgroundColor", "FF6E40"); // DeepOrange A400
			update = true;
		}

		if (!prefs.contains("Konfig_KatSemuaIconColor")) {
			prefsEditor.putString("Konfig_KatSemuaIconColor", "0000FF"); // Blue
			update = true;
		}

		if (!prefs.contains("Konfig_KatSemuaBackgroundColor")) {
			prefsEditor.putString("Konfig_KatSemuaBackgroundColor", "303F9F"); // Indigo 700
			update = true;
		}

		if (!prefs.contains("Konfig_AllTheme")) {
			prefsEditor.putInt("Konfig_AllTheme", 5);
			update = true;
		}

		if (!prefs.contains("Konfig_SocketTimeoutOrderlist")) {
			prefsEditor.putInt("Konfig_SocketTimeoutOrderlist", 20);
			update = true;
		}

		if (!prefs.contains("Konfig_UseUrlShorten")) {
			prefsEditor.putInt("Konfig_UseUrlShorten", 1);
			update = true;
		}

		// Item
		if (!prefs.contains("Item_SortBy")) {
			prefsEditor.putInt("Item_SortBy", 0);
		}

		if (!prefs.contains("Item_SortOrder")) {
			prefsEditor.putInt("Item_SortOrder", 1);
		}
		
		// User
		if (!prefs.contains("User_ID")) {
			// An ID of 0 or an empty email is what AppUtils.isNotLoggedIn treats as logged out, so
			// a fresh install starts logged out.
			prefsEditor.putInt("User_ID", 0);
		}

		if (!prefs.contains("User_Email")) {
			prefsEditor.putString("User_Email", "");
		}

		if (!prefs.contains("User_Nama")) {
			prefsEditor.putString("User_Nama", "");
		}

		if (!prefs.contains("User_Alamat")) {
			prefsEditor.putString("User_Alamat", "");
		}

		if (!prefs.contains("User_Telp")) {
			prefsEditor.putString("User_Telp", "");
		}

		if (!prefs.contains("User_Whatsapp")) {
			prefsEditor.putString("User_Whatsapp", "");
		}

		if (!prefs.contains("User_BBM")) {
			prefsEditor.putString("User_BBM", "");
		}

		if (!prefs.contains("User_KodeBarcode")) {
			prefsEditor.putString("User_KodeBarcode", "");
		}

		if (!prefs.contains("User_GroupSelected")) {
			prefsEditor.putString("User_GroupSelected", "");
		}

		if (!prefs.contains("User_NonAktif")) {
			prefsEditor.putString("User_NonAktif", "");
		}

		if (!prefs.contains("User_DeleteDateTime")) {
			prefsEditor.putString("User_DeleteDateTime", "");
		}

		// Cek setting login
		if (!prefs.contains("User_SkipLogin")) {
			prefsEditor.putBoolean("User_SkipLogin", false);
		}
		
		// Register
		if (!prefs.contains("Lokasi")) {
			// Seeded from the static fields' current values, which are the declared defaults
			// unless loadSettings has already filled them.
			prefsEditor.putString("Lokasi", location);
		}

		if (!prefs.contains("RegisterTo")) {
			prefsEditor.putString("RegisterTo", registerTo);
		}

		if (!prefs.contains("Expired")) {
			prefsEditor.putString("Expired", expired);
		}

		if (!prefs.contains("Dari")) {
			prefsEditor.putInt("Dari", fromHour);
		}

		if (!prefs.contains("Sampai")) {
			prefsEditor.putInt("Sampai", toHour);
		}

		if (!prefs.contains("Setiap")) {
			prefsEditor.putFloat("Setiap", interval);
		}

		if (!prefs.contains("ClientUpdate_TglDevice")) {
			prefsEditor.putString("ClientUpdate_TglDevice", clientUpdateTglDevice);
		}

		// LastUpdate        
		if (!prefs.contains("LastUpdate_ClientSetting")) {
			prefsEditor.putString("LastUpdate_ClientSetting", lastUpdateClientSetting);
		}

		if (!prefs.contains("LastUpdate_Kategori")) {
			prefsEditor.putString("LastUpdate_Kategori", lastUpdateKategori);
		}

		if (!prefs.contains("LastUpdate_SubKategori")) {
			prefsEditor.putString("LastUpdate_SubKategori", lastUpdateSubKategori);
		}

		if (!prefs.contains("LastUpdate_Hashtag")) {
			prefsEditor.putString("LastUpdate_Hashtag", lastUpdateHashtag);
		}

		if (!prefs.contains("LastUpdate_Pelang")) {
			prefsEditor.putString("LastUpdate_Pelang", lastUpdatePelang);
		}

		if (!prefs.contains("LastUpdate_PelangGroup")) {
			prefsEditor.putString("LastUpdate_PelangGroup", lastUpdatePelangGroup);
		}

		if (!prefs.contains("LastUpdate_Item")) {
			prefsEditor.putString("LastUpdate_Item", lastUpdateItem);
		}

		if (!prefs.contains("LastUpdate_ItemBaruNotif")) {
			prefsEditor.putString("LastUpdate_ItemBaruNotif", lastUpdateItemBaruNotif);
		}

		if (!prefs.contains("LastUpdate_ItemBaruActivity")) {
			prefsEditor.putString("LastUpdate_ItemBaruActivity", lastUpdateItemBaruActivity);
		}

		if (!prefs.contains("ItemBaruTotal_Activity")) {
			prefsEditor.putInt("ItemBaruTotal_Activity", itemBaruTotalActivity);
		}

		// Permission
		if (!prefs.contains("PermissionFirstTime_Contact")) {
			prefsEditor.putBoolean("PermissionFirstTime_Contact", true);
		}

		if (!prefs.contains("PermissionFirstTime_Storage")) {
			prefsEditor.putBoolean("PermissionFirstTime_Storage", true);
		}

		// Resets the stamp even if it already held a later value, whenever this call added a key
		// that sets update.
		if (update) {
			prefsEditor.putString("About_LastUpdate", defaultDateTime);
		}
		
		// menandakan versi kode saat ini
		int kodeVersi = 0;
		try {
			// If the lookup throws, kodeVersi stays 0 and 0 is stored. The next launch then reads
			// previousKodeVersi as 0 and skips the resets below.
			kodeVersi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Read from prefs before the commit, so this is the value saved by the previous launch; 0
		// means the key was absent or the lookup failed then, and no resets apply.
		final int previousKodeVersi = prefs.getInt("KODEVERSI", 0);
		if (previousKodeVersi > 0) {
			// The checks are cumulative. A previous build of 17 enters both blocks, and 18 enters
			// only the second; either way Kategori, SubKategori and Pelang end at the zero stamp.
			// A build of 19 or more resets nothing.
			if (previousKodeVersi < 18) {
				prefsEditor.putString("LastUpdate_Kategori", defaultDateTime);
				prefsEditor.putString("LastUpdate_Pelang", defaultDateTime);
			}

			if (previousKodeVersi < 19) {
				prefsEditor.putString("LastUpdate_Kategori", defaultDateTime);
				prefsEditor.putString("LastUpdate_SubKategori", defaultDateTime);
				prefsEditor.putString("LastUpdate_Pelang", defaultDateTime);
			}
		}

		// Written after the comparison so these resets happen once per upgrade, not on every
		// launch.
		prefsEditor.putInt("KODEVERSI", kodeVersi);

		// commit writes synchronously, so the defaults are on disk when this method returns.
		prefsEditor.commit();
	}
	
	/**
	 * Requires prefs to be set by initSettings. Each key is read only when present, with the field
	 * itself as the fallback, so a missing key leaves the field unchanged. About, Konfig and User
	 * values are not copied to fields here.
	 */
	public static void loadSettings() {
		// Load Settings
		if (prefs.contains("Lokasi")) {
			location = prefs.getString("Lokasi", location);
		}

		if (prefs.contains("RegisterTo")) {
			registerTo = prefs.getString("RegisterTo", registerTo);
		}

		if (prefs.contains("Expired")) {
			expired = prefs.getString("Expired", expired);
		}

		if (prefs.contains("Dari")) {
			fromHour = prefs.getInt("Dari", fromHour);
		}

		if (prefs.contains("Sampai")) {
			toHour = prefs.getInt("Sampai", toHour);
		}

		if (prefs.contains("Setiap")) {
			interval = prefs.getFloat("Setiap", interval);
		}

		if (prefs.contains("ClientUpdate_TglDevice")) {
			clientUpdateTglDevice = prefs.getString("ClientUpdate_TglDevice", clientUpdateTglDevice);
		}

		// LastUpdate
		if (prefs.contains("LastUpdate_ClientSetting")) {
			lastUpdateClientSetting = prefs.getString("LastUpdate_ClientSetting", lastUpdateClientSetting);
		}
		// If this runs after initSettings, aboutLastUpdate picks up any zero stamp that
		// initSettings just wrote.
		if (prefs.contains("About_LastUpdate")) {
			aboutLastUpdate = prefs.getString("About_LastUpdate", aboutLastUpdate);
		}			
		if (prefs.contains("LastUpdate_Kategori")) {
			lastUpdateKategori = prefs.getString("LastUpdate_Kategori", lastUpdateKategori);
		}
		if (prefs.contains("LastUpdate_SubKategori")) {
			lastUpdateSubKategori = prefs.getString("LastUpdate_SubKategori", lastUpdateSubKategori);
		}
		if (prefs.contains("LastUpdate_Hashtag")) {
			lastUpdateHashtag = prefs.getString("LastUpdate_Hashtag", lastUpdateHashtag);
		}
		if (prefs.contains("LastUpdate_Pelang")) {
			lastUpdatePelang = prefs.getString("LastUpdate_Pelang", lastUpdatePelang);
		}
		if (prefs.contains("LastUpdate_PelangGroup")) {
			lastUpdatePelangGroup = prefs.getString("LastUpdate_PelangGroup", lastUpdatePelangGroup);
		}
		if (prefs.contains("LastUpdate_Item")) {
			lastUpdateItem = prefs.getString("LastUpdate_Item", lastUpdateItem);
		}
		if (prefs.contains("LastUpdate_ItemBaruNotif")) {
			lastUpdateItemBaruNotif = prefs.getString("LastUpdate_ItemBaruNotif", lastUpdateItemBaruNotif);
		}
		if (prefs.contains("LastUpdate_ItemBaruActivity")) {
			lastUpdateItemBaruActivity = prefs.getString("LastUpdate_ItemBaruActivity", lastUpdateItemBaruActivity);
		}
		if (prefs.contains("ItemBaruTotal_Activity")) {
			itemBaruTotalActivity = prefs.getInt("ItemBaruTotal_Activity", itemBaruTotalActivity);
		}
	}
}
