/*
 * Gives typed, non-null handles to the views of the admin menu layout, so callers need no
 * findViewById or casts. The two inflate overloads turn the layout resource into a view tree and
 * pass it to bind, which is also usable on its own with a tree that already exists. bind looks up
 * each of the 44 child views by resource id in a fixed order and stops with a NullPointerException
 * at the first one it cannot find, so a binding object only ever exists with every field set.
 * After that, the binding holds no state beyond these references, and callers read the public
 * fields directly.
 */
package com.landavio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.landavio.app.R;

/**
 * DialogAdminMenuBinding — ViewBinding for dialog_admin_menu.xml.
 *
 * Provides typed access to every view in the Admin Panel dialog.
 *
 * Usage:
 *   DialogAdminMenuBinding b = DialogAdminMenuBinding.inflate(getLayoutInflater());
 *   setContentView(b.getRoot());
 *   b.tvUpdateSubtitle.setText(...);
 */
public final class DialogAdminMenuBinding implements ViewBinding {

    /**
     * Root of the inflated tree, returned by getRoot; it is private because callers reach it only
     * through the ViewBinding interface method, and bind casts it to LinearLayout so it matches
     * the layout's top-level element.
     */
    @NonNull
    private final LinearLayout rootView;

    // ── Close button ──────────────────────────────────────────────────────────
    @NonNull public final TextView   btnAdminClose;

    // ── Rows ──────────────────────────────────────────────────────────────────
    @NonNull public final LinearLayout rowActiveExperience;
    /**
     * Each row field is typed LinearLayout, so the matching element in the layout must be a
     * LinearLayout or one of its subclasses; otherwise the assignment in bind fails with a
     * ClassCastException rather than returning null.
     */
    @NonNull public final LinearLayout rowAndroidSettings;
    @NonNull public final LinearLayout rowAutoRunOnBoot;
    @NonNull public final LinearLayout rowCheckUpdate;
    @NonNull public final LinearLayout rowClearCache;
    @NonNull public final LinearLayout rowConnectPrinter;
    @NonNull public final LinearLayout rowDefaultLauncher;
    @NonNull public final LinearLayout rowDeviceOwner;
    @NonNull public final LinearLayout rowExitApp;
    @NonNull public final LinearLayout rowHomeLauncher;
    @NonNull public final LinearLayout rowKioskSetupDefaults;
    @NonNull public final LinearLayout rowPairing;
    @NonNull public final LinearLayout rowPrinterSetup;
    @NonNull public final LinearLayout rowReload;
    @NonNull public final LinearLayout rowSecurityHardening;
    @NonNull public final LinearLayout rowServerUrl;
    @NonNull public final LinearLayout rowSignageMode;
    @NonNull public final LinearLayout rowTargetUrl;
    @NonNull public final LinearLayout rowToggleLock;
    @NonNull public final LinearLayout rowUpdatePermission;

    // ── Text views — badges ───────────────────────────────────────────────────
    @NonNull public final TextView tvAutoRunBadge;
    /**
     * Badge fields are plain TextView references assigned once in the constructor; the binding
     * never reads or changes their text itself, so any badge content is set by whoever holds the
     * binding.
     */
    @NonNull public final TextView tvDeviceOwnerBadge;
    @NonNull public final TextView tvKioskLockBadge;
    @NonNull public final TextView tvPairingBadge;
    @NonNull public final TextView tvPrinterBadge;
    @NonNull public final TextView tvProfileBadge;
    @NonNull public final TextView tvSecurityHardeningBadge;
    @NonNull public final TextView tvSignageModeBadge;

    // ── Text views — subtitles / info ─────────────────────────────────────────
    @NonNull public final TextView tvAdminDeviceInfo;
    /**
     * Subtitle fields point at live views inside the root's hierarchy, so text set through them
     * shows in the dialog at once, and the views stay valid only as long as that hierarchy is in
     * use.
     */
    @NonNull public final TextView tvAutoRunSubtitle;
    @NonNull public final TextView tvDeviceOwnerSubtitle;
    @NonNull public final TextView tvKioskLockSubtitle;
    @NonNull public final TextView tvLauncherSubtitle;
    @NonNull public final TextView tvPairingSubtitle;
    @NonNull public final TextView tvPrinterStatusSubtitle;
    @NonNull public final TextView tvProfileSubtitle;
    @NonNull public final TextView tvSecurityHardeningSubtitle;
    @NonNull public final TextView tvServerUrlSubtitle;
    @NonNull public final TextView tvSignageModeSubtitle;
    @NonNull public final TextView tvTargetUrlSubtitle;
    /**
     * tvUpdatePermissionIcon is declared as a TextView, so whatever it shows is set through
     * TextView methods; if the layout element is changed to an ImageView, this field type and the
     * lookup in bind must change with it.
     */
    @NonNull public final TextView tvUpdatePermissionIcon;
    @NonNull public final TextView tvUpdatePermissionSubtitle;
    @NonNull public final TextView tvUpdateSubtitle;

    /**
     * Private so that bind is the only way to build an instance, which means every argument has
     * already passed its null check. The parameter order here differs from the field declaration
     * order (tvAdminDeviceInfo comes before the badges), and the call in bind has to follow this
     * order exactly.
     */
    private DialogAdminMenuBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnAdminClose,
            @NonNull LinearLayout rowActiveExperience,
            @NonNull LinearLayout rowAndroidSettings,
            @NonNull LinearLayout rowAutoRunOnBoot,
            @NonNull LinearLayout rowCheckUpdate,
            @NonNull LinearLayout rowClearCache,
            @NonNull LinearLayout rowConnectPrinter,
            @NonNull LinearLayout rowDefaultLauncher,
            @NonNull LinearLayout rowDeviceOwner,
            @NonNull LinearLayout rowExitApp,
            @NonNull LinearLayout rowHomeLauncher,
            @NonNull LinearLayout rowKioskSetupDefaults,
            @NonNull LinearLayout rowPairing,
            @NonNull LinearLayout rowPrinterSetup,
            @NonNull LinearLayout rowReload,
            @NonNull LinearLayout rowSecurityHardening,
            @NonNull LinearLayout rowServerUrl,
            @NonNull LinearLayout rowSignageMode,
            @NonNull LinearLayout rowTargetUrl,
            @NonNull LinearLayout rowToggleLock,
            @NonNull LinearLayout rowUpdatePermission,
            @NonNull TextView tvAdminDeviceInfo,
            @NonNull TextView tvAutoRunBadge,
            @NonNull TextView tvAutoRunSubtitle,
            @NonNull TextView tvDeviceOwnerBadge,
            @NonNull TextView tvDeviceOwnerSubtitle,
            @NonNull TextView tvKioskLockBadge,
            @NonNull TextView tvKioskLockSubtitle,
            @NonNull TextView tvLauncherSubtitle,
            @NonNull TextView tvPairingBadge,
            @NonNull TextView tvPairingSubtitle,
            @NonNull TextView tvPrinterBadge,
            @NonNull TextView tvPrinterStatusSubtitle,
            @NonNull TextView tvProfileBadge,
            @NonNull TextView tvProfileSubtitle,
            @NonNull TextView tvSecurityHardeningBadge,
            @NonNull TextView tvSecurityHardeningSubtitle,
            @NonNull TextView tvServerUrlSubtitle,
            @NonNull TextView tvSignageModeBadge,
            @NonNull TextView tvSignageModeSubtitle,
            @NonNull TextView tvTargetUrlSubtitle,
            @NonNull TextView tvUpdatePermissionIcon,
            @NonNull TextView tvUpdatePermissionSubtitle,
            @NonNull TextView tvUpdateSubtitle) {
        // Plain reference assignments; no view is copied or configured here, so the binding and
        // the view tree share the same objects.
        this.rootView = rootView;
        this.btnAdminClose = btnAdminClose;
        this.rowActiveExperience = rowActiveExperience;
        this.rowAndroidSettings = rowAndroidSettings;
        this.rowAutoRunOnBoot = rowAutoRunOnBoot;
        this.rowCheckUpdate = rowCheckUpdate;
        this.rowClearCache = rowClearCache;
        this.rowConnectPrinter = rowConnectPrinter;
        this.rowDefaultLauncher = rowDefaultLauncher;
        this.rowDeviceOwner = rowDeviceOwner;
        this.rowExitApp = rowExitApp;
        this.rowHomeLauncher = rowHomeLauncher;
        this.rowKioskSetupDefaults = rowKioskSetupDefaults;
        this.rowPairing = rowPairing;
        this.rowPrinterSetup = rowPrinterSetup;
        this.rowReload = rowReload;
        this.rowSecurityHardening = rowSecurityHardening;
        this.rowServerUrl = rowServerUrl;
        this.rowSignageMode = rowSignageMode;
        this.rowTargetUrl = rowTargetUrl;
        this.rowToggleLock = rowToggleLock;
        this.rowUpdatePermission = rowUpdatePermission;
        this.tvAdminDeviceInfo = tvAdminDeviceInfo;
        this.tvAutoRunBadge = tvAutoRunBadge;
        this.tvAutoRunSubtitle = tvAutoRunSubtitle;
        this.tvDeviceOwnerBadge = tvDeviceOwnerBadge;
        this.tvDeviceOwnerSubtitle = tvDeviceOwnerSubtitle;
        this.tvKioskLockBadge = tvKioskLockBadge;
        this.tvKioskLockSubtitle = tvKioskLockSubtitle;
        this.tvLauncherSubtitle = tvLauncherSubtitle;
        this.tvPairingBadge = tvPairingBadge;
        this.tvPairingSubtitle = tvPairingSubtitle;
        this.tvPrinterBadge = tvPrinterBadge;
        this.tvPrinterStatusSubtitle = tvPrinterStatusSubtitle;
        this.tvProfileBadge = tvProfileBadge;
        this.tvProfileSubtitle = tvProfileSubtitle;
        this.tvSecurityHardeningBadge = tvSecurityHardeningBadge;
        this.tvSecurityHardeningSubtitle = tvSecurityHardeningSubtitle;
        this.tvServerUrlSubtitle = tvServerUrlSubtitle;
        this.tvSignageModeBadge = tvSignageModeBadge;
        this.tvSignageModeSubtitle = tvSignageModeSubtitle;
        this.tvTargetUrlSubtitle = tvTargetUrlSubtitle;
        this.tvUpdatePermissionIcon = tvUpdatePermissionIcon;
        this.tvUpdatePermissionSubtitle = tvUpdatePermissionSubtitle;
        this.tvUpdateSubtitle = tvUpdateSubtitle;
    }

    /**
     * Covariant return type: the ViewBinding interface declares View, and narrowing it to
     * LinearLayout lets callers use layout-specific methods without a cast.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience overload for dialogs and activities that set the root as their content view
     * themselves; no parent is supplied, so the root's own layout_ attributes get no LayoutParams
     * from a parent at inflation time.
     */
    @NonNull
    public static DialogAdminMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent together with false keeps the one-argument form on the same path
        // as the three-argument form, so there is only one place where inflation and binding
        // happen.
        return inflate(inflater, null, false);
    }

    /**
     * When parent is given, LayoutInflater uses it to build LayoutParams for the root even though
     * attachment is handled separately below. attachToParent set to true needs a non-null parent,
     * because the parent is dereferenced to add the view.
     */
    @NonNull
    public static DialogAdminMenuBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false so the call returns the layout's own root rather
        // than the parent; with true, LayoutInflater would return the parent, and bind would then
        // search and cast the wrong view.
        View root = inflater.inflate(R.layout.dialog_admin_menu, parent, false);
        // Attachment happens after inflation and before binding; with a null parent and true this
        // line throws NullPointerException, so callers that pass no parent must pass false.
        if (attachToParent) parent.addView(root);
        // Binding inflated views goes through the same checks as binding an existing tree, so a
        // layout missing any id fails here with the same message.
        return bind(root);
    }

    /**
     * Requires rootView to be the layout's top-level view; it is cast to LinearLayout only at the
     * end, after all child lookups, so a missing child is reported before a wrong root type. If
     * two descendants share an id, whichever the search reaches first is the one bound.
     */
    @NonNull
    public static DialogAdminMenuBinding bind(@NonNull View rootView) {
        // A single reused variable holds the id currently being looked up, so each throw passes
        // missing the exact id that failed without repeating the constant.
        int id;

        // ── Close button ─────────────────────────────────────────────────────
        id = R.id.btnAdminClose;
        // findChildViewById returns a generic type, so the TextView cast is checked at this
        // assignment; a view with this id but of another class throws ClassCastException here
        // instead of giving null.
        TextView btnAdminClose = ViewBindings.findChildViewById(rootView, id);
        // throw sits at the call site because missing only builds the exception; this way the
        // compiler knows the branch ends, and btnAdminClose counts as non-null from here on.
        if (btnAdminClose == null) throw missing(rootView, id);

        // ── Rows ─────────────────────────────────────────────────────────────
        id = R.id.rowActiveExperience;
        // The rows are looked up in alphabetical order of their ids, and the first missing one
        // stops the method. For example, if rowClearCache and rowExitApp were both missing, only
        // rowClearCache would be reported, and rowExitApp would show up only once the first is
        // present.
        LinearLayout rowActiveExperience = ViewBindings.findChildViewById(rootView, id);
        if (rowActiveExperience == null) throw missing(rootView, id);

        id = R.id.rowAndroidSettings;
        LinearLayout rowAndroidSettings = ViewBindings.findChildViewById(rootView, id);
        if (rowAndroidSettings == null) throw missing(rootView, id);

        id = R.id.rowAutoRunOnBoot;
        LinearLayout rowAutoRunOnBoot = ViewBindings.findChildViewById(rootView, id);
        if (rowAutoRunOnBoot == null) throw missing(rootView, id);

        id = R.id.rowCheckUpdate;
        LinearLayout rowCheckUpdate = ViewBindings.findChildViewById(rootView, id);
        if (rowCheckUpdate == null) throw missing(rootView, id);

        id = R.id.rowClearCache;
        LinearLayout rowClearCache = ViewBindings.findChildViewById(rootView, id);
        if (rowClearCache == null) throw missing(rootView, id);

        id = R.id.rowConnectPrinter;
        LinearLayout rowConnectPrinter = ViewBindings.findChildViewById(rootView, id);
        if (rowConnectPrinter == null) throw missing(rootView, id);

        id = R.id.rowDefaultLauncher;
        LinearLayout rowDefaultLauncher = ViewBindings.findChildViewById(rootView, id);
        if (rowDefaultLauncher == null) throw missing(rootView, id);

        id = R.id.rowDeviceOwner;
        LinearLayout rowDeviceOwner = ViewBindings.findChildViewById(rootView, id);
        if (rowDeviceOwner == null) throw missing(rootView, id);

        id = R.id.rowExitApp;
        LinearLayout rowExitApp = ViewBindings.findChildViewById(rootView, id);
        if (rowExitApp == null) throw missing(rootView, id);

        id = R.id.rowHomeLauncher;
        LinearLayout rowHomeLauncher = ViewBindings.findChildViewById(rootView, id);
        if (rowHomeLauncher == null) throw missing(rootView, id);

        id = R.id.rowKioskSetupDefaults;
        LinearLayout rowKioskSetupDefaults = ViewBindings.findChildViewById(rootView, id);
        if (rowKioskSetupDefaults == null) throw missing(rootView, id);

        id = R.id.rowPairing;
        LinearLayout rowPairing = ViewBindings.findChildViewById(rootView, id);
        if (rowPairing == null) throw missing(rootView, id);

        id = R.id.rowPrinterSetup;
        LinearLayout rowPrinterSetup = ViewBindings.findChildViewById(rootView, id);
        if (rowPrinterSetup == null) throw missing(rootView, id);

        id = R.id.rowReload;
        LinearLayout rowReload = ViewBindings.findChildViewById(rootView, id);
        if (rowReload == null) throw missing(rootView, id);

        id = R.id.rowSecurityHardening;
        LinearLayout rowSecurityHardening = ViewBindings.findChildViewById(rootView, id);
        if (rowSecurityHardening == null) throw missing(rootView, id);

        id = R.id.rowServerUrl;
        LinearLayout rowServerUrl = ViewBindings.findChildViewById(rootView, id);
        if (rowServerUrl == null) throw missing(rootView, id);

        id = R.id.rowSignageMode;
        LinearLayout rowSignageMode = ViewBindings.findChildViewById(rootView, id);
        if (rowSignageMode == null) throw missing(rootView, id);

        id = R.id.rowTargetUrl;
        LinearLayout rowTargetUrl = ViewBindings.findChildViewById(rootView, id);
        if (rowTargetUrl == null) throw missing(rootView, id);

        id = R.id.rowToggleLock;
        LinearLayout rowToggleLock = ViewBindings.findChildViewById(rootView, id);
        if (rowToggleLock == null) throw missing(rootView, id);

        id = R.id.rowUpdatePermission;
        LinearLayout rowUpdatePermission = ViewBindings.findChildViewById(rootView, id);
        if (rowUpdatePermission == null) throw missing(rootView, id);

        // ── Text views ────────────────────────────────────────────────────────
        id = R.id.tvAdminDeviceInfo;
        // The text views follow the same check-then-throw pattern as the rows; together with the
        // close button that gives 24 TextView lookups and 20 LinearLayout lookups before the root
        // cast.
        TextView tvAdminDeviceInfo = ViewBindings.findChildViewById(rootView, id);
        if (tvAdminDeviceInfo == null) throw missing(rootView, id);

        id = R.id.tvAutoRunBadge;
        TextView tvAutoRunBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvAutoRunBadge == null) throw missing(rootView, id);

        id = R.id.tvAutoRunSubtitle;
        TextView tvAutoRunSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvAutoRunSubtitle == null) throw missing(rootView, id);

        id = R.id.tvDeviceOwnerBadge;
        TextView tvDeviceOwnerBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceOwnerBadge == null) throw missing(rootView, id);

        id = R.id.tvDeviceOwnerSubtitle;
        TextView tvDeviceOwnerSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvDeviceOwnerSubtitle == null) throw missing(rootView, id);

        id = R.id.tvKioskLockBadge;
        TextView tvKioskLockBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvKioskLockBadge == null) throw missing(rootView, id);

        id = R.id.tvKioskLockSubtitle;
        TextView tvKioskLockSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvKioskLockSubtitle == null) throw missing(rootView, id);

        id = R.id.tvLauncherSubtitle;
        TextView tvLauncherSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvLauncherSubtitle == null) throw missing(rootView, id);

        id = R.id.tvPairingBadge;
        TextView tvPairingBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvPairingBadge == null) throw missing(rootView, id);

        id = R.id.tvPairingSubtitle;
        TextView tvPairingSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvPairingSubtitle == null) throw missing(rootView, id);

        id = R.id.tvPrinterBadge;
        TextView tvPrinterBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvPrinterBadge == null) throw missing(rootView, id);

        id = R.id.tvPrinterStatusSubtitle;
        TextView tvPrinterStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvPrinterStatusSubtitle == null) throw missing(rootView, id);

        id = R.id.tvProfileBadge;
        TextView tvProfileBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvProfileBadge == null) throw missing(rootView, id);

        id = R.id.tvProfileSubtitle;
        TextView tvProfileSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvProfileSubtitle == null) throw missing(rootView, id);

        id = R.id.tvSecurityHardeningBadge;
        TextView tvSecurityHardeningBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvSecurityHardeningBadge == null) throw missing(rootView, id);

        id = R.id.tvSecurityHardeningSubtitle;
        TextView tvSecurityHardeningSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSecurityHardeningSubtitle == null) throw missing(rootView, id);

        id = R.id.tvServerUrlSubtitle;
        TextView tvServerUrlSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvServerUrlSubtitle == null) throw missing(rootView, id);

        id = R.id.tvSignageModeBadge;
        TextView tvSignageModeBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvSignageModeBadge == null) throw missing(rootView, id);

        id = R.id.tvSignageModeSubtitle;
        TextView tvSignageModeSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSignageModeSubtitle == null) throw missing(rootView, id);

        id = R.id.tvTargetUrlSubtitle;
        TextView tvTargetUrlSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTargetUrlSubtitle == null) throw missing(rootView, id);

        id = R.id.tvUpdatePermissionIcon;
        TextView tvUpdatePermissionIcon = ViewBindings.findChildViewById(rootView, id);
        if (tvUpdatePermissionIcon == null) throw missing(rootView, id);

        id = R.id.tvUpdatePermissionSubtitle;
        TextView tvUpdatePermissionSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvUpdatePermissionSubtitle == null) throw missing(rootView, id);

        // This is the last lookup, so reaching the next statement means all 44 children were found
        // with the expected types.
        id = R.id.tvUpdateSubtitle;
        TextView tvUpdateSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateSubtitle == null) throw missing(rootView, id);

        // Arguments are passed by position and 23 of them share the TextView type, so swapping two
        // of them still compiles but wires a field to the wrong view; keep this list in the
        // constructor's parameter order. A root that is not a LinearLayout throws
        // ClassCastException here.
        return new DialogAdminMenuBinding(
                (LinearLayout) rootView,
                btnAdminClose,
                rowActiveExperience,
                rowAndroidSettings,
                rowAutoRunOnBoot,
                rowCheckUpdate,
                rowClearCache,
                rowConnectPrinter,
                rowDefaultLauncher,
                rowDeviceOwner,
                rowExitApp,
                rowHomeLauncher,
                rowKioskSetupDefaults,
                rowPairing,
                rowPrinterSetup,
                rowReload,
                rowSecurityHardening,
                rowServerUrl,
                rowSignageMode,
                rowTargetUrl,
                rowToggleLock,
                rowUpdatePermission,
                tvAdminDeviceInfo,
                tvAutoRunBadge,
                tvAutoRunSubtitle,
                tvDeviceOwnerBadge,
                tvDeviceOwnerSubtitle,
                tvKioskLockBadge,
                tvKioskLockSubtitle,
                tvLauncherSubtitle,
                tvPairingBadge,
                tvPairingSubtitle,
                tvPrinterBadge,
                tvPrinterStatusSubtitle,
                tvProfileBadge,
                tvProfileSubtitle,
                tvSecurityHardeningBadge,
                tvSecurityHardeningSubtitle,
                tvServerUrlSubtitle,
                tvSignageModeBadge,
                tvSignageModeSubtitle,
                tvTargetUrlSubtitle,
                tvUpdatePermissionIcon,
                tvUpdatePermissionSubtitle,
                tvUpdateSubtitle);
    }

    /**
     * Builds the exception but does not throw it, so each call site can write throw and keep the
     * compiler's flow analysis intact; NullPointerException matches what a caller would otherwise
     * hit on a missing view.
     */
    private static NullPointerException missing(@NonNull View root, int id) {
        // getResourceName turns the numeric id into the readable package:type/entry form, so the
        // message names the missing view; an id unknown to these resources makes this call throw
        // Resources.NotFoundException instead.
        String name = root.getResources().getResourceName(id);
        // The message carries only the resolved name of the first missing id; other missing ids do
        // not appear, because bind stops at the first failure.
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
