/*
 * Keeps the kiosk's settings in one private SharedPreferences file. Each setting is a property
 * whose getter reads with a fallback default and whose setter writes through apply(), so the
 * in-memory value changes at once and the disk write happens in the background. The two URL
 * settings pass through normalizeUrl on both read and write, and their getters also reset some
 * stored values to a default. The device ID is created on first read and then persisted, and the
 * display name and last serial fallback are both built from it. Experience profiles are stored as
 * one Gson JSON string, with a built-in list used when that string is missing or unreadable.
 */
package com.landavio.app

import android.content.Context
import java.util.UUID

class KioskPreferences(private val context: Context) {
    /**
     * Every property and helper shares this one file and addresses values by plain string keys, so
     * renaming a key leaves values saved under the old key unread.
     */
    private val prefs = context.getSharedPreferences("fs_kiosk_prefs", Context.MODE_PRIVATE)

    /**
     * Used both as the stored-value fallback and as the normalizeUrl default for targetUrl.
     */
    private val defaultTargetUrl = "https://www.familysearch.org/en/global"
    /**
     * Returned by adminPin until a PIN has been saved.
     */
    private val defaultAdminPin = "1894"

    companion object {
        fun normalizeUrl(raw: String, defaultIfEmpty: String): String {
            var cleaned = raw.trim()
            if (cleaned.isEmpty()) return defaultIfEmpty

            // 1. Force domain correction
            if (cleaned.contains("km.familysearch.org")) {
                // This is a plain substring replace, so the host is rewritten wherever it appears,
                // including inside a path or query.
                cleaned = cleaned.replace("km.familysearch.org", "km.kiosk-fleet.example")
            }

            // 2. Add an https:// scheme if none is present
            if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
                // keep
            } else {
                // Runs after step 1, so a rewritten host keeps whatever scheme was typed.
                cleaned = "https://$cleaned"
            }

            // 3. Send bare FamilySearch root URLs to the global landing page
            if (cleaned == "http://www.familysearch.org" || 
                cleaned == "http://familysearch.org" || 
                cleaned == "https://www.familysearch.org" || 
                cleaned == "https://familysearch.org") {
                return "https://www.familysearch.org/en/global"
            }

            return cleaned
        }
    }

    /**
     * Created lazily: the first read with nothing stored builds an ID and saves it. Later reads,
     * and the derived name and serial, then stay the same across restarts until the setter
     * replaces the value.
     */
    var deviceId: String
        get() {
            var id = prefs.getString("device_id", null)
            if (id == null) {
                val androidId = try {
                    // Any exception from this lookup is treated as having no Android ID, which
                    // sends the code to the random branch.
                    android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                } catch (e: Exception) {
                    null
                }
                
                // Derive a stable ID from the Android ID
                if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
                    // Keeps only the last 8 characters, lowercased: an Android ID
                    // "0123456789ABCDEF" yields "android_89abcdef".
                    id = "android_" + androidId.takeLast(8).lowercase()
                } else {
                    // Fallback if the Android ID is unavailable or the known bogus value
                    val uuid = UUID.randomUUID().toString().substring(0, 8)
                    id = "android_$uuid"
                }
                prefs.edit().putString("device_id", id).apply()
            }
            return id
        }
        set(value) {
            // Stores the value exactly as given, with no format check, replacing the generated ID.
            prefs.edit().putString("device_id", value).apply()
        }

    var deviceName: String
        get() = prefs.getString("device_name", "") ?: ""
        set(value) = prefs.edit().putString("device_name", value).apply()

    val effectiveDeviceName: String
        get() {
            // A name of only whitespace counts as unset. Reading deviceId below may itself create
            // and persist the ID.
            if (deviceName.trim().isNotBlank()) {
                return deviceName.trim()
            }
            // For "android_89abcdef", the last 6 characters give "Android Kiosk ABCDEF".
            val shortId = deviceId.takeLast(6).uppercase()
            return "Android Kiosk $shortId"
        }

    /**
     * Tries the sources in order and returns the first usable one, uppercased. The order is
     * Build.getSerial() on API 26 and later, then the older Build.SERIAL field, then the Android
     * ID, and finally a value built from deviceId. In the first two steps, blank values and
     * "unknown" in any letter case are skipped.
     */
    val hardwareSerialNumber: String
        get() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // getSerial() throws a SecurityException when the app lacks the required
                // permission; that exception and any other fall through to the next source.
                try {
                    val serial = android.os.Build.getSerial()
                    if (!serial.isNullOrBlank() && !serial.equals("unknown", ignoreCase = true)) {
                        return serial.uppercase()
                    }
                } catch (e: Exception) {}
            }
            val deprecatedSerial = android.os.Build.SERIAL
            if (!deprecatedSerial.isNullOrBlank() && !deprecatedSerial.equals("unknown", ignoreCase = true)) {
                return deprecatedSerial.uppercase()
            }
            val androidId = try {
                android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                null
            }
            // Excludes the same Android ID value that the deviceId getter excludes.
            if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
                return androidId.uppercase()
            }
            // For "android_89abcdef" this gives "SN-ABCDEF". The result is stable only because
            // deviceId is persisted, even when that ID came from the random branch.
            return "SN-" + deviceId.takeLast(6).uppercase()
        }

    var isPaired: Boolean
        get() = prefs.getBoolean("is_paired", false)
        set(value) = prefs.edit().putBoolean("is_paired", value).apply()

    var targetUrl: String
        get() {
            // A stored value that contains one particular host, or that is empty, is replaced by
            // the default and written back, so the reset persists. The result is normalized on
            // every read, so values written to the file without going through the setter also come
            // out normalized.
            var cached = prefs.getString("target_url", defaultTargetUrl) ?: defaultTargetUrl
            if (cached.contains("news.ycombinator.com") || cached.isEmpty()) {
                cached = defaultTargetUrl
                prefs.edit().putString("target_url", cached).apply()
            }
            return normalizeUrl(cached, defaultTargetUrl)
        }
        set(value) {
            // A blank value stores the default rather than an empty string.
            val normalized = normalizeUrl(value, defaultTargetUrl)
            prefs.edit().putString("target_url", normalized).apply()
        }

    var adminPin: String
        get() = prefs.getString("admin_pin", defaultAdminPin) ?: defaultAdminPin
        set(value) = prefs.edit().putString("admin_pin", value).apply()

    var screenOrientation: String
        get() = prefs.getString("screen_orientation", "portrait") ?: "portrait"
        set(value) = prefs.edit().putString("screen_orientation", value).apply()

    /**
     * Defaults to true, so a fresh install starts locked.
     */
    var kioskLocked: Boolean
        get() = prefs.getBoolean("kiosk_locked", true)
        set(value) = prefs.edit().putBoolean("kiosk_locked", value).apply()

    // Digital Signage Player status fields
    var signageMode: Boolean
        get() = prefs.getBoolean("signage_mode", false)
        set(value) = prefs.edit().putBoolean("signage_mode", value).apply()

    var signagePlaylistId: String
        get() = prefs.getString("signage_playlist_id", "") ?: ""
        set(value) = prefs.edit().putString("signage_playlist_id", value).apply()

    var signageScheduleJson: String
        get() = prefs.getString("signage_schedule_json", "") ?: ""
        set(value) = prefs.edit().putString("signage_schedule_json", value).apply()

    // Signage layouts: the JSON arrays of widget overlays and media zones,
    // stored locally.
    var signageOverlaysJson: String
        get() = prefs.getString("signage_overlays_json", "") ?: ""
        set(value) = prefs.edit().putString("signage_overlays_json", value).apply()

    var signageZonesJson: String
        get() = prefs.getString("signage_zones_json", "") ?: ""
        set(value) = prefs.edit().putString("signage_zones_json", value).apply()

    /**
     * Each playlist is stored under its own key suffixed with its id. Caching the same id again
     * replaces the earlier JSON, and the getter returns null for an id that was never cached.
     */
    fun cacheSignagePlaylist(id: String, json: String) {
        prefs.edit().putString("signage_playlist_cache_$id", json).apply()
    }

    fun getCachedSignagePlaylist(id: String): String? {
        return prefs.getString("signage_playlist_cache_$id", null)
    }

    // ── Signage runtime (offline cache) ──────────
    fun cacheSignageRuntime(js: String) {
        // This is a single slot, so each call replaces the previously cached runtime script.
        prefs.edit().putString("signage_runtime_cache", js).apply()
    }
    fun getCachedSignageRuntime(): String? = prefs.getString("signage_runtime_cache", null)

    /** Stamp identifying the cached signage libraries. */
    var signageLibrariesStamp: String
        get() = prefs.getString("signage_libraries_stamp", "") ?: ""
        set(value) = prefs.edit().putString("signage_libraries_stamp", value).apply()

    var autoRunOnBoot: Boolean
        get() = prefs.getBoolean("autorun_on_boot", true)
        set(value) = prefs.edit().putBoolean("autorun_on_boot", value).apply()

    /**
     * Persisted, so the flag survives a process restart until it is set back to false.
     */
    var updateInProgress: Boolean
        get() = prefs.getBoolean("update_in_progress", false)
        set(value) = prefs.edit().putBoolean("update_in_progress", value).apply()

    // Idle Screensaver parameters
    var screensaverEnabled: Boolean
        get() = prefs.getBoolean("screensaver_enabled", true)
        set(value) = prefs.edit().putBoolean("screensaver_enabled", value).apply()

    /**
     * Measured in seconds, default 30. There is no range check, so zero or negative values are
     * stored as given.
     */
    var screensaverTimeoutSec: Int
        get() = prefs.getInt("screensaver_timeout", 30)
        set(value) = prefs.edit().putInt("screensaver_timeout", value).apply()

    var screensaverVideoUrl: String
        get() = prefs.getString("screensaver_video_url", "https://cdn.kiosk-fleet.example/qid3567v1_h264_3918_1920.mp4") ?: "https://cdn.kiosk-fleet.example/qid3567v1_h264_3918_1920.mp4"
        set(value) = prefs.edit().putString("screensaver_video_url", value).apply()

    // Customizable Navbar parameters
    var navbarEnabled: Boolean
        get() = prefs.getBoolean("navbar_enabled", false)
        set(value) = prefs.edit().putBoolean("navbar_enabled", value).apply()

    var navbarTitle: String
        get() = prefs.getString("navbar_title", "FamilySearch Kiosk") ?: "FamilySearch Kiosk"
        set(value) = prefs.edit().putString("navbar_title", value).apply()

    var navbarLogoUrl: String
        get() = prefs.getString("navbar_logo_url", "") ?: ""
        set(value) = prefs.edit().putString("navbar_logo_url", value).apply()

    var navbarBackgroundColor: String
        get() = prefs.getString("navbar_bg_color", "#1e293b") ?: "#1e293b"
        set(value) = prefs.edit().putString("navbar_bg_color", value).apply()

    var navbarBackgroundImageUrl: String
        get() = prefs.getString("navbar_bg_image_url", "") ?: ""
        set(value) = prefs.edit().putString("navbar_bg_image_url", value).apply()

    var navbarTextColor: String
        get() = prefs.getString("navbar_text_color", "#ffffff") ?: "#ffffff"
        set(value) = prefs.edit().putString("navbar_text_color", value).apply()

    var navbarThemeId: String
        get() = prefs.getString("navbar_theme_id", "") ?: ""
        set(value) = prefs.edit().putString("navbar_theme_id", value).apply()

    // Cloud server connection parameters
    var cloudServerUrl: String
        get() {
            // Uses the same self-correcting read as targetUrl, with two patterns rejected: the
            // host that normalizeUrl rewrites, and one local address. A match resets the whole
            // URL, path included, to the default and writes that back rather than only swapping
            // the host.
            var cached = prefs.getString("cloud_server_url", "https://km.kiosk-fleet.example") ?: "https://km.kiosk-fleet.example"
            if (cached.contains("km.familysearch.org") || cached.contains("192.168.1.100") || cached.isEmpty()) {
                cached = "https://km.kiosk-fleet.example"
                prefs.edit().putString("cloud_server_url", cached).apply()
            }
            return normalizeUrl(cached, "https://km.kiosk-fleet.example")
        }
        set(value) {
            // A blank value stores the default server address.
            val normalized = normalizeUrl(value, "https://km.kiosk-fleet.example")
            prefs.edit().putString("cloud_server_url", normalized).apply()
        }

    /**
     * Returns -1 until an ID has been saved; the same holds for the product ID below.
     */
    var preferredPrinterVendorId: Int
        get() = prefs.getInt("preferred_printer_vendor_id", -1)
        set(value) = prefs.edit().putInt("preferred_printer_vendor_id", value).apply()

    var preferredPrinterProductId: Int
        get() = prefs.getInt("preferred_printer_product_id", -1)
        set(value) = prefs.edit().putInt("preferred_printer_product_id", value).apply()

    // Cutter-position calibration offset in millimetres.
    var cardCutterOffsetMm: Float
        get() = prefs.getFloat("card_cutter_offset_mm", 10.0f)
        set(value) = prefs.edit().putFloat("card_cutter_offset_mm", value).apply()

    /**
     * Per-printer cutter-offset override. Returns null when no override has
     * been saved, so callers can fall back to the global value.
     */
    fun cutterOffsetFor(printerKey: String): Float? {
        // Extends the global key with "_" and the printer key, so an override never overwrites the
        // global offset itself.
        val k = "card_cutter_offset_mm_$printerKey"
        // contains() is checked first because getFloat alone can't tell a saved 0 from a missing
        // key.
        return if (prefs.contains(k)) prefs.getFloat(k, 0f) else null
    }
    fun setCutterOffsetFor(printerKey: String, mm: Float?) {
        val k = "card_cutter_offset_mm_$printerKey"
        // Passing null removes the override, so cutterOffsetFor returns null again and callers
        // fall back to the global offset.
        if (mm == null) prefs.edit().remove(k).apply()
        else prefs.edit().putFloat(k, mm).apply()
    }

    /**
     * Per-printer flag: print Epson labels with a short top margin.
     */
    fun epsonShortTopMargin(printerKey: String): Boolean =
        prefs.getBoolean("epson_short_top_margin_$printerKey", false)
    /**
     * Reads return false for any printer key that was never set.
     */
    fun setEpsonShortTopMargin(printerKey: String, enabled: Boolean) {
        prefs.edit().putBoolean("epson_short_top_margin_$printerKey", enabled).apply()
    }

    // One-time flags so the app asks/configures each setup item only once per install.
    var hasPromptedInstallPermission: Boolean
        get() = prefs.getBoolean("has_prompted_install_permission", false)
        set(value) = prefs.edit().putBoolean("has_prompted_install_permission", value).apply()

    var hasPromptedDefaultLauncher: Boolean
        get() = prefs.getBoolean("has_prompted_default_launcher", false)
        set(value) = prefs.edit().putBoolean("has_prompted_default_launcher", value).apply()

    var hasPromptedDeviceOwnerSetup: Boolean
        get() = prefs.getBoolean("has_prompted_device_owner_setup", false)
        set(value) = prefs.edit().putBoolean("has_prompted_device_owner_setup", value).apply()

    /**
     * Defaults to true, unlike the USB flag below, which defaults to false.
     */
    var securityHardeningEnabled: Boolean
        get() = prefs.getBoolean("security_hardening_enabled", true)
        set(value) = prefs.edit().putBoolean("security_hardening_enabled", value).apply()

    var disableUsbDataSignaling: Boolean
        get() = prefs.getBoolean("disable_usb_data_signaling", false)
        set(value) = prefs.edit().putBoolean("disable_usb_data_signaling", value).apply()

    /**
     * Returns 0 until a value has first been stored.
     */
    var lastCrashRestartTs: Long
        get() = prefs.getLong("last_crash_restart_ts", 0L)
        set(value) = prefs.edit().putLong("last_crash_restart_ts", value).apply()

    var hasPromptedBatteryOptimization: Boolean
        get() = prefs.getBoolean("has_prompted_battery_optimization", false)
        set(value) = prefs.edit().putBoolean("has_prompted_battery_optimization", value).apply()

    // ── Cached experience profiles (offline support) ───────────────────────────────────────────
    var activeProfileId: String
        get() = prefs.getString("active_profile_id", "prof_surname_story") ?: "prof_surname_story"
        set(value) = prefs.edit().putString("active_profile_id", value).apply()

    var activeProfileName: String
        get() = prefs.getString("active_profile_name", "Surname Story Explorer") ?: "Surname Story Explorer"
        set(value) = prefs.edit().putString("active_profile_name", value).apply()

    var preloadedProfilesJson: String
        get() = prefs.getString("preloaded_profiles_json", "") ?: ""
        set(value) = prefs.edit().putString("preloaded_profiles_json", value).apply()

    // Helper list of pre-loaded experience configuration profiles
    fun getPreloadedProfiles(): List<ExperienceProfile> {
        val json = preloadedProfilesJson
        // An empty or whitespace-only string means no list has been saved, so the built-in
        // defaults are used.
        if (json.isBlank()) {
            return defaultProfiles
        }
        return try {
            // TypeToken keeps the generic List<ExperienceProfile> type that erasure would
            // otherwise drop, so Gson builds profile objects instead of maps.
            val type = object : com.google.gson.reflect.TypeToken<List<ExperienceProfile>>() {}.type
            // fromJson returns null for the JSON text "null"; that case, and any parse exception
            // below, fall back to the built-in list.
            com.google.gson.Gson().fromJson(json, type) ?: defaultProfiles
        } catch (e: Exception) {
            defaultProfiles
        }
    }

    fun savePreloadedProfiles(profiles: List<ExperienceProfile>) {
        // Goes through the property setter and replaces the whole stored list. Saving an empty
        // list stores "[]", which reads back as an empty list rather than as the defaults.
        preloadedProfilesJson = com.google.gson.Gson().toJson(profiles)
    }

    /**
     * Because this is a getter, each access builds a fresh list of new objects. The first entry's
     * id and name match the activeProfileId and activeProfileName defaults. The third entry passes
     * no screensaverVideoUrl, so ExperienceProfile's default for that parameter applies.
     */
    val defaultProfiles: List<ExperienceProfile>
        get() = listOf(
            ExperienceProfile(
                id = "prof_surname_story",
                name = "Surname Story Explorer",
                description = "Where does your surname come from? Interactive portrait lookup.",
                targetUrl = "https://www.familysearch.org/en/global",
                screenOrientation = "portrait",
                navbarEnabled = false,
                navbarTitle = "FamilySearch Surname Story",
                screensaverEnabled = true,
                screensaverTimeoutSec = 15,
                screensaverVideoUrl = "https://cdn.kiosk-fleet.example/qid3567v1_h264_3918_1920.mp4",
                kioskLocked = true
            ),
            ExperienceProfile(
                id = "prof_discovery_center",
                name = "FamilySearch Discovery Center",
                description = "Interactive family discovery kiosk for lobbies and event halls.",
                targetUrl = "https://www.familysearch.org/discovery",
                screenOrientation = "landscape",
                navbarEnabled = true,
                navbarTitle = "Discovery Center",
                screensaverEnabled = true,
                screensaverTimeoutSec = 30,
                screensaverVideoUrl = "https://cdn.kiosk-fleet.example/qid3567v1_h264_3918_1920.mp4",
                kioskLocked = true
            ),
            ExperienceProfile(
                id = "prof_genealogy_lab",
                name = "Genealogy Research Lab",
                description = "Full research workspace with top navigation controls.",
                targetUrl = "https://www.familysearch.org/search/",
                screenOrientation = "landscape",
                navbarEnabled = true,
                navbarTitle = "FamilySearch Research Station",
                screensaverEnabled = false,
                screensaverTimeoutSec = 60,
                kioskLocked = true
            )
        )
}
