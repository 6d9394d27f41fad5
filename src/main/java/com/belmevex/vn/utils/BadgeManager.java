/*
 * Shows an unread count on the launcher icon through ShortcutBadger and also stores it in the
 * default SharedPreferences, so restoreBadgeCount can apply it again later. updateBadgeCount saves
 * first and then applies the badge, so the stored value changes even when the launcher rejects the
 * badge. Every failure is caught and logged, and none reaches the caller.
 */
package com.belmevex.vn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeManager {
    private static final String TAG = "BadgeManager";
    private static final String PREF_BADGE_COUNT = "badge_count";
    
    private BadgeManager() {
        // Prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    /**
     * Handles three cases: a negative count removes the badge and stores 0, a zero count applies
     * 0, and a positive count applies at most 99. The stored value is the count itself, not the
     * capped one, so 150 is saved as 150 but shown as 99.
     */
    public static void updateBadgeCount(Context context, int count){
        if (context == null) {
            Log.e(TAG, "Context is null, cannot update badge");
            return;
        }
        
        try {
            Context appContext = context.getApplicationContext();
            
            // Save the count, negative values stored as 0
            int validCount = count < 0 ? 0 : count;
            // Runs before any badge call, so the stored value changes even when ShortcutBadger
            // throws afterwards.
            saveBadgeCount(appContext, validCount);
            
            boolean success = false;
            
            // If count is negative, remove badge completely
            if (count < 0) {
                try {
                    ShortcutBadger.removeCount(appContext);
                    
                    success = true;
                    Log.d(TAG, "Badge removed successfully");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to remove badge: " + e.getMessage());
                    e.printStackTrace();
                }
                // Returns early, so the unsupported-launcher warnings further down are never
                // logged for a removal.
                return;
            }
            
            // If count is 0, set badge to 0 (instead of removing)
            if (count == 0) {
                try {
                    success = ShortcutBadger.applyCount(appContext, 0);
                    if (success) {
                        Log.d(TAG, "Badge count set to 0 successfully");
                    } else {
                        Log.w(TAG, "Badge count set to 0 - ShortcutBadger returned false (launcher may not support badges)");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set badge to 0: " + e.getMessage());
                    e.printStackTrace();
                }
                return;
            }
            
            // Update badge count (max 99)
            try {
                // Example: a count of 250 gives min(250, 99) = 99, and 40 stays 40.
                int finalCount = Math.min(count, 99);
                
                success = ShortcutBadger.applyCount(appContext, finalCount);
                
                if (success) {
                    Log.d(TAG, "Badge count updated to: " + finalCount + " (requested: " + count + ") successfully");
                } else {
                    // Log warning if ShortcutBadger returns false (launcher may not support it)
                    Log.w(TAG, "Badge count updated to: " + finalCount + " - ShortcutBadger returned false (launcher may not support badges)");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to update badge count: " + e.getMessage());
                e.printStackTrace();
            }
            
            // Only a positive count reaches this point, because the other two cases return early;
            // success is false when applyCount returned false or threw.
            if (!success && count > 0) {
                Log.w(TAG, "Badge may not be supported by current launcher. Count saved: " + validCount);
                Log.w(TAG, "Note: Badge support depends on launcher. Supported launchers: Samsung, LG, Sony, HTC, Nova, Apex, etc.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating badge count: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // Save badge count to SharedPreferences so it can be restored later
    private static void saveBadgeCount(Context context, int count) {
        try {
            // Writes to the same default preferences file and key that getBadgeCount reads.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putInt(PREF_BADGE_COUNT, count).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving badge count: " + e.getMessage());
        }
    }
    
    // Get saved badge count from SharedPreferences
    public static int getBadgeCount(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns 0 when no count has been saved yet, and 0 is also returned if the read
            // throws.
            return prefs.getInt(PREF_BADGE_COUNT, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error getting badge count: " + e.getMessage());
            return 0;
        }
    }
    
    // Restore the saved badge count
    public static void restoreBadgeCount(Context context) {
        try {
            int savedCount = getBadgeCount(context);
            Log.d(TAG, "Restoring badge count: " + savedCount);
            
            // A saved count of 0 removes the badge here, while updateBadgeCount(context, 0)
            // applies a count of 0 instead.
            if (savedCount > 0) {
                // Capped at 99 for display, as updateBadgeCount does.
                boolean success = ShortcutBadger.applyCount(context, Math.min(savedCount, 99));
                if (success) {
                    // Logs the uncapped saved value, so 150 is logged although 99 is shown.
                    Log.d(TAG, "Badge count restored to: " + savedCount + " successfully");
                } else {
                    Log.w(TAG, "Badge count restored to: " + savedCount + " - ShortcutBadger returned false");
                }
            } else {
                // Remove badge completely if no saved count
                try {
                    ShortcutBadger.removeCount(context);
                    Log.d(TAG, "Badge removed (no unread messages)");
                } catch (Exception e) {
                    Log.e(TAG, "Error removing badge: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring badge count: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // Reset badge count to 0
    public static void resetBadgeCount(Context context) {
        // Goes through updateBadgeCount, so the stored count also becomes 0 and the badge is set
        // to 0 rather than removed.
        updateBadgeCount(context, 0);
        Log.d(TAG, "Badge count reset to 0");
    }
}
