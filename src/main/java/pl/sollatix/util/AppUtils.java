/*
 * Assorted app helpers: aspect-ratio labels, package version lookups, view geometry, store and
 * share intents, and the checks and overlay that decide whether compatibility, front-camera and
 * what's-new notices appear. The notice checks read flags through Prefs, and the compatibility
 * overlay writes the dismissed flag back there, so once it is set shouldShowCompatibilityNotice
 * returns false.
 */
package pl.sollatix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.sollatix.camera2.R;
import pl.sollatix.camera2.controller.CameraCompatibility;

public class AppUtils
{
  public static String formatAspectRatio(double aspectRatio)
  {
    // Matches within 0.1 of 4/3 or 16/9: 1.4 gives 4:3 (off by 0.067), 1.5 gives UNKNOWN (off by
    // 0.167 and 0.278).
    if (Math.abs(aspectRatio - 1.3333333333333333) < 0.1) return "4:3";
    else if (Math.abs(aspectRatio - 1.7777777777777777) < 0.1) return "16:9";
    else return "UNKNOWN";
  }

  public static <T> T valueOrDefault(T value, T fallback) {
    return value != null ? value : fallback;
  }

  public static String getAppVersionName(Context context) {
    // Falls back to 1.0 when the package lookup throws; any exception is swallowed.
    String version = "1.0";
    try
    {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = info.versionName;
    }
    catch (Exception e) {}
    return version;
  }

  public static Point getViewCenter(View view)
  {
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);

    // Integer halves in screen coordinates: a view at (100,200) sized 51x40 gives (125,220).
    loc[0] += view.getWidth() / 2;
    loc[1] += view.getHeight() / 2;

    return new Point(loc[0], loc[1]);
  }

  public static int getVersionCode(Context context) {
    // Stays 0 on lookup failure, and isVersionChanged compares this value against the stored
    // version.
    int version = 0;
    try
    {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = info.versionCode;
    }
    catch (Exception e) {}
    return version;
  }

  public static void openMarketPage(Context context, String app)
  {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    // startActivity throws ActivityNotFoundException when nothing handles the market scheme.
    browserIntent.setData(Uri.parse("market://details?id=" + app));
    context.startActivity(browserIntent);
  }

  public static void openOwnMarketPage(Context context)
  {
    openMarketPage(context, context.getApplicationInfo().packageName);
  }

  public static boolean shouldShowCompatibilityNotice(Context context)
  {
    return !Prefs.isCompatibilityDismissed(context);
  }

  public static void showIncompatibleOverlay(Context context, CameraCompatibility compatibility, FrameLayout rootLayout)
  {
    String textToDisplay;
    // Full manual support plus RAW needs no notice: the dismissed flag is stored and no overlay is
    // shown. Otherwise one of three messages is picked from the manual and RAW flags.
    if ((compatibility.manualControlSupported) && (compatibility.manualSettingsSupported))
    {
      if (compatibility.rawSupported)
      {
        Prefs.setCompatibilityDismissed(context, true);
        return;
      }
      textToDisplay = context.getString(R.string.incompatible_yesmanual_noraw);
    }
    else
    {
      if (!compatibility.rawSupported) {
        textToDisplay = context.getString(R.string.incompatible_nomanual_noraw);
      } else {
        textToDisplay = context.getString(R.string.incompatible_nomanual_yesraw);
      }
    }

    // Reuses an overlay already in rootLayout so repeated calls do not stack copies; a new one is
    // inflated without attaching and then added once.
    View incompatibleOverlay = rootLayout.findViewById(R.id.incompatible_overlay);
    if (incompatibleOverlay == null) {
      incompatibleOverlay = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_incompatible, rootLayout, false);
      rootLayout.addView(incompatibleOverlay);
    }
    final View overlay = incompatibleOverlay;

    ((TextView)incompatibleOverlay.findViewById(R.id.incompatibleSummaryLabel)).setText(Html.fromHtml(textToDisplay));

    // Opens the store page of a separate compatibility test app.
    incompatibleOverlay.findViewById(R.id.compatibilityTestButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.openMarketPage(context, "com.example.camera2_compatibility_test");
      }
    });
    incompatibleOverlay.findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Continue hides the overlay and records the dismissal, so later checks skip the notice.
        rootLayout.removeView(overlay);
        Prefs.setCompatibilityDismissed(context, true);
      }
    });
  }

  public static boolean shouldShowFrontCameraWarning(Context context)
  {
    return !Prefs.isFrontCameraWarningDismissed(context);
  }

  public static void shareApp(Context context)
  {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    // Shares a plain-text store link built from this app's package name.
    intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + context.getApplicationInfo().packageName);

    context.startActivity(Intent.createChooser(intent, "Share via..."));
  }

  public static boolean shouldShowWhatsNew(Context context, boolean tutorialDismissed)
  {
    // Needs a version change plus either more than one launch or the tutorial dismissed. A launch
    // count of 1 alone is not enough.
    return (Prefs.isVersionChanged(context)) && ((Prefs.getLaunchCount(context) > 1L) || (tutorialDismissed));
  }

  public static boolean isLgeProduct()
  {
    // Needs both an exact manufacturer match and the product prefix.
    return ("LGE".equals(Build.MANUFACTURER)) && (Build.PRODUCT.startsWith("p1_"));
  }
}
