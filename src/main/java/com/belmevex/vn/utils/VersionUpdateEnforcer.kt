package com.belmevex.vn.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import okhttp3.ResponseBody

class VersionUpdateEnforcer(
    private val activity: AppCompatActivity
) {

    companion object {
        private const val TAG = "VersionUpdateEnforcer"
        const val UPDATE_REQUEST_CODE = 5678
    }

    // Lazy-init the AppUpdateManager so we don't create it until needed
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(activity)
    }

    // This is the launcher we set up with registerForActivityResult(...)
    private var updateLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var updatePromptShown = false

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this class has to
     * be built early, for example as a field or in onCreate.
     */
    init {
        // Initialize the launcher in the init block
        updateLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            // The result code tells us how the user handled the flow
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                // The user agreed to do the update
                Log.i(TAG, "User started the update flow")
            } else {
                // The user canceled the update
                Log.i(TAG, "User canceled the update, allowing normal app usage")
            }
        }
    }

    interface AppVersionService {
        @GET("app/minimum-version")
        fun getMinimumVersionRaw(@Query("bundleId") bundleId: String): Call<ResponseBody>
    }

    /**
     * Builds a new Retrofit per call. Retrofit requires baseUrl to end in "/". No converter is
     * added, so the body is read as raw text.
     */
    fun enforceMinimumVersion(baseUrl: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .build()

        val service = retrofit.create(AppVersionService::class.java)
        val packageName = activity.packageName

        val call = service.getMinimumVersionRaw(packageName)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    try {
                        // The body must be a bare integer such as "42". Blank or non-numeric text
                        // returns silently with no update.
                        val minimumVersionCode = response.body()?.string()?.trim()?.toIntOrNull() ?: return

                        // Check the user's current app version code
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // longVersionCode only exists from API 28 (P). Older devices fall back to
                        // the int versionCode.
                        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }

                        // If the code is lower than minimum, start the in-app update
                        if (currentVersionCode < minimumVersionCode) {
                            // The prompt starts at most once per instance. The flag is set before
                            // the update check, so a failed or unavailable update is not retried.
                            if (!updatePromptShown) {
                                updatePromptShown = true
                                startImmediateInAppUpdate()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error enforcing minimum version", e)
                    }
                } else {
                    Log.d(TAG, "responseMsg: ${response.errorBody()}")
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "Version check failed", t)
            }
        })
    }

    /**
     * Attempt an in-app update flow, preferring an immediate update over a flexible one.
     * If no update launcher is registered, open the Play Store listing.
     */
    fun startImmediateInAppUpdate() {
        // If no update launcher is available, open the Play Store
        if (updateLauncher == null) {
            openPlayStore()
            return
        }

        // CHECK FOR AVAILABLE UPDATE
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val updateAvailability = appUpdateInfo.updateAvailability()
            // Covers any state other than UPDATE_AVAILABLE, including an update already in
            // progress.
            if (updateAvailability != UpdateAvailability.UPDATE_AVAILABLE) {
                Log.i(TAG, "No update available (updateAvailability=$updateAvailability)")
                return@addOnSuccessListener
            }

            // Check if FLEXIBLE or IMMEDIATE update is allowed
            val isFlexibleAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            val isImmediateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

            val updateType = when {
                isImmediateAllowed -> AppUpdateType.IMMEDIATE
                isFlexibleAllowed -> AppUpdateType.FLEXIBLE
                else -> null
            }

            if (updateType == null) {
                Log.i(TAG, "Neither immediate nor flexible update is allowed.")
                return@addOnSuccessListener
            }

            // Start the update flow using the new activity result launcher
            try {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateLauncher!!,
                    AppUpdateOptions.newBuilder(updateType).build()
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start immediate in-app update", e)
            }
        }

        appUpdateInfoTask.addOnFailureListener { e ->
            Log.e(TAG, "Failed to retrieve AppUpdateInfo", e)
        }
    }

    private fun openPlayStore() {
        val packageName = activity.packageName
        // The market: scheme fails when no store app handles it, so the https listing is opened
        // instead. A failure there is not caught.
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }
}
