/*
 * Drives photo capture the way the camera would. capturePhoto starts an image-capture activity
 * with an output URI; the test writes bytes through that URI and reports a result back. The
 * activity then turns the file into a project, task or avatar photo. The last test queries the
 * photo content provider directly: which URI paths it opens and the name and size it reports.
 */
package com.ixdaza.mpscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos through the camera hand-off and PhotoProvider. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
  /** Plays the camera: writes a picture through EXTRA_OUTPUT and returns RESULT_OK. */
  static void takePicture(AppHarness app, String payload) throws Exception {
    app.ok("capturePhoto", payload);
    // capturePhoto must have started the camera for a result, and the output URI comes from that
    // intent's EXTRA_OUTPUT extra.
    Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (OutputStream stream = app.activity.getContentResolver().openOutputStream(output)) {
      // Exactly seven bytes are written, so later checks compare file sizes with 7.
      stream.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
    }
    // Returning RESULT_OK with an empty intent has the activity take the picture from what was
    // written to the output URI.
    shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
  }

  @Test public void cameraAddsProjectTaskAndAvatarPhotos() throws Exception {
    AppHarness app = new AppHarness();
    app.seedDemo();
    JSONObject snapshot = app.snapshot();
    String project = snapshot.getJSONArray("jobs").getJSONObject(0).getString("id");
    String task = snapshot.getJSONArray("tasks").getJSONObject(0).getString("id");
    takePicture(app, "{target:'project',id:'" + project + "',caption:'Front porch'}");
    takePicture(app, "{target:'task',id:'" + task + "',caption:'Subfloor'}");
    takePicture(app, "{target:'avatar'}");
    JSONArray photos = app.snapshot().getJSONArray("photos");
    // Three pictures were taken but two photos are listed, because the avatar picture sets the
    // user's avatarPath instead of adding a photo.
    assertEquals(2, photos.length());
    JSONObject projectPhoto = app.find("photos", "caption", "Front porch");
    assertEquals(project, projectPhoto.getString("jobId"));
    // The project photo's path is a local file holding exactly the seven bytes written.
    assertEquals(7, new java.io.File(projectPhoto.getString("path")).length());
    assertEquals(task, app.find("photos", "caption", "Subfloor").getString("taskId"));
    assertTrue(app.snapshot().getJSONObject("currentUser").getString("avatarPath").endsWith(".jpg"));
    app.ok("deletePhoto", "{id:'" + projectPhoto.getString("id") + "'}");
    assertNull(app.find("photos", "caption", "Front porch"));
    // A target other than project, task or avatar is refused before any camera starts.
    assertEquals("Choose a project, task or avatar photo.", app.refused("capturePhoto", "{target:'wall'}"));
  }

  @Test public void cancelledCameraAddsNothing() throws Exception {
    AppHarness app = new AppHarness();
    app.seedDemo();
    String project = app.snapshot().getJSONArray("jobs").getJSONObject(0).getString("id");
    app.ok("capturePhoto", "{target:'project',id:'" + project + "'}");
    Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // A cancelled capture with no result intent must add no photo.
    shadowOf(app.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
    assertEquals(0, app.snapshot().getJSONArray("photos").length());
  }

  @Test public void providerOpensOnlyCaptureFilesAndReportsSize() throws Exception {
    AppHarness app = new AppHarness();
    ContentResolver resolver = app.activity.getContentResolver();
    Uri good = Uri.parse("content://com.ixdaza.mpscrew.photos/capture/MPS_test.jpg");
    // Writing twelve bytes through the provider makes the queried SIZE column report 12.
    try (OutputStream stream = resolver.openOutputStream(good)) { stream.write(new byte[12]); }
    try (Cursor cursor = resolver.query(good, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("MPS_test.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(12, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Each bad path breaks one rule: a name without the MPS_ prefix, a name with an extra dot, a
    // directory other than capture, or a nested directory. Every one must fail with
    // FileNotFoundException.
    for (String bad : new String[] {"capture/other.jpg", "capture/MPS_a.b.jpg", "elsewhere/MPS_test.jpg", "capture/sub/MPS_test.jpg"}) {
      try {
        resolver.openOutputStream(Uri.parse("content://com.ixdaza.mpscrew.photos/" + bad)).close();
        fail(bad + " should not open");
      } catch (FileNotFoundException expected) {
        // refused
      }
    }
  }
}
