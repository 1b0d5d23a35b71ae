/*
 * Reads and writes app flags and counters in one private SharedPreferences file, cached in a
 * static field on first use. Each method calls ensurePrefs first, so any Context works for the
 * first call. Launch count and last saved version feed the what's-new check in AppUtils, and the
 * dismissed flags feed its notice checks.
 */
package pl.sollatix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{
  /**
   * Set from whichever Context arrives first and kept for the process; later contexts are not used
   * to load it.
   */
  private static SharedPreferences prefs;

  public static long getLaunchCount(Context context)
  {
    ensurePrefs(context);

    return prefs.getLong("launch_count", 0L);
  }

  public static boolean isRated(Context context)
  {
    ensurePrefs(context);

    return prefs.getBoolean("already_rated", false);
  }

  public static boolean isShared(Context context)
  {
    ensurePrefs(context);

    return prefs.getBoolean("already_shared", false);
  }

  public static boolean isCompatibilityDismissed(Context context)
  {
    ensurePrefs(context);

    return prefs.getBoolean("compatibility_dismissed", false);
  }

  public static boolean isFrontCameraWarningDismissed(Context context)
  {
    ensurePrefs(context);

    return prefs.getBoolean("front_camera_warning_dismissed", false);
  }

  public static boolean isVersionChanged(Context context)
  {
    ensurePrefs(context);

    // The stored version defaults to 0, so before saveLastAppVersion runs, any nonzero version
    // code counts as changed: stored 0 against current 12 is true, and after saving 12 it is
    // false.
    return AppUtils.getVersionCode(context) != getLastAppVersion(context);
  }

  public static void recordLaunch(Context context)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();

    // The read and the increment are separate calls: 0 becomes 1 on the first launch.
    long launchCount = prefs.getLong("launch_count", 0L);
    prefsE.putLong("launch_count", 1L + launchCount);
    // commit writes synchronously, unlike the dismissed-flag setters, which use apply and write in
    // the background.
    prefsE.commit();
  }

  public static void setRated(Context context, boolean rated)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();
    prefsE.putBoolean("already_rated", rated);
    prefsE.commit();
  }

  public static void setShared(Context context, boolean already_shared)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();
    prefsE.putBoolean("already_shared", already_shared);
    prefsE.commit();
  }

  public static void setCompatibilityDismissed(Context context, boolean compatibility_dismissed)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();
    prefsE.putBoolean("compatibility_dismissed", compatibility_dismissed);
    prefsE.apply();
  }

  public static void setFrontCameraWarningDismissed(Context context, boolean front_camera_warning_dismissed)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();
    prefsE.putBoolean("front_camera_warning_dismissed", front_camera_warning_dismissed);
    prefsE.apply();
  }

  public static int getLastAppVersion(Context context)
  {
    ensurePrefs(context);

    return prefs.getInt("last_app_version", 0);
  }

  public static void saveLastAppVersion(Context context)
  {
    ensurePrefs(context);

    SharedPreferences.Editor prefsE = prefs.edit();
    prefsE.putInt("last_app_version", AppUtils.getVersionCode(context));
    prefsE.commit();
  }

  private static void ensurePrefs(Context context)
  {
    if (prefs == null)
      prefs = context.getSharedPreferences("OTHER_PREFS", Context.MODE_PRIVATE);
  }
}
