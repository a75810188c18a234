/*
 * Bundles one kiosk experience's settings: target page, orientation, navbar styling, screensaver,
 * lock and signage options. All fields except id, name and targetUrl have defaults, so only those
 * three must be given.
 */
package com.landavio.app

/**
 * As a data class, two profiles are equal only when every field matches, and copy(kioskLocked =
 * false) changes one setting while keeping the rest.
 */
data class ExperienceProfile(
    val id: String,
    val name: String,
    val description: String = "",
    val icon: String = "compass",
    val targetUrl: String,
    val screenOrientation: String = "landscape",
    val navbarEnabled: Boolean = false,
    val navbarTitle: String = "FamilySearch Kiosk",
    val navbarLogoUrl: String = "",
    val navbarBackgroundColor: String = "#1e293b",
    val navbarBackgroundImageUrl: String = "",
    val navbarTextColor: String = "#ffffff",
    val navbarThemeId: String = "",
    val screensaverEnabled: Boolean = true,
    val screensaverTimeoutSec: Int = 30,
    val screensaverVideoUrl: String = "https://cdn.kiosk-media.example/qid3567v1_h264_3918_1920.mp4",
    val kioskLocked: Boolean = true,
    val signageMode: Boolean = false,
    val signagePlaylistId: String = "",
    val signageSchedule: String = "",
    val signageOverlays: String = "",
    val signageZones: String = ""
)
