/*
 * Checks the app's start without any cloud. The activity loads the bundled page and exposes the
 * bridge, invitation links resolve to this activity and reach the page, and owner setup creates
 * the first user together with the project scope pack.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsWithPageAndBridge() throws Exception {
    AppHarness app = new AppHarness();
    assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
    assertNotNull(app.bridge);
    // The navy color resource must resolve to this exact ARGB value, and a fresh install reports
    // configured as false.
    assertEquals(0xFF1B2B45, app.activity.getColor(R.color.navy));
    assertEquals(false, app.snapshot().getBoolean("configured"));
  }

  @Test public void invitationLinksOpenTheAppAndAreKeptForThePage() throws Exception {
    // The invite code is "ab" repeated 32 times, 64 characters in all.
    String link = MpsInviteLink.create("ab".repeat(32), "sam@harbor.example");
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolving a browsable VIEW intent through the package manager shows that the manifest routes
    // such links to MainActivity.
    ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, view.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Started with the link intent itself, the activity hands the page the parsed invite email and
    // the unchanged link.
    JSONObject invite = new JSONObject(((MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android")).snapshot()).getJSONObject("invite");
    assertEquals("sam@harbor.example", invite.getString("email"));
    assertEquals(link, invite.getString("link"));
  }

  @Test public void setupOwnerSignsInWithScopePack() throws Exception {
    AppHarness app = new AppHarness();
    app.ok("setupOwner", "{companyName:'Harbor Point Homes',ownerName:'Dana Reyes',pin:'2468'}");
    JSONObject snapshot = app.snapshot();
    assertEquals("Dana Reyes", snapshot.getJSONObject("currentUser").getString("name"));
    assertEquals("owner", snapshot.getJSONObject("currentUser").getString("role"));
    JSONArray jobs = snapshot.getJSONArray("jobs");
    assertEquals(2, jobs.length());
    int scopeTasks = 0;
    // The expected task count is summed over every scope in ScopeCatalog.PROJECTS, so the check
    // follows the catalog. The two jobs are checked above.
    for (ScopeCatalog.ProjectScope scope : ScopeCatalog.PROJECTS) scopeTasks += scope.tasks.length;
    assertEquals(scopeTasks, snapshot.getJSONArray("tasks").length());
    // A second owner setup is refused once setup has been completed.
    assertEquals("Owner setup has already been completed.", app.refused("setupOwner", "{ownerName:'Other',pin:'1111'}"));
  }
}
