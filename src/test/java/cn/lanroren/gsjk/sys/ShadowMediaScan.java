package cn.lanroren.gsjk.sys;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Robolectric's MediaStore shadow, plus the media scan Android runs when a camera intent carries a
 * file:// output of an app targeting sdk below 30 (the profile photo, the game prizes): Robolectric
 * has no media provider to answer it, so the file keeps its own uri. Registered for all tests in
 * robolectric.properties.
 */
@Implements(MediaStore.class)
public class ShadowMediaScan extends ShadowMediaStore {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}
