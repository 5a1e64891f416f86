package de.altenor.powerlock.gallery;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;

import de.altenor.powerlock.R;

import java.io.File;

/**
 * Shows every photo that SavePhotoService saved, one image each.
 */
public class PowerLockGallery extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		getSupportActionBar().setTitle(R.string.photo_gallery);
		LinearLayout photoList = (LinearLayout) findViewById(R.id.photoList);
		// listFiles gives null while the folder does not exist, that is before any photo was
		// saved. The list is not sorted.
		File[] photos = new File(getFilesDir().getPath() + "/photos").listFiles();
		if (photos != null) {
			for (File photo : photos) {
				ImageView image = new ImageView(this);
				image.setAdjustViewBounds(true);
				// decodeFile gives null for an unreadable file. The view is still added, so each
				// file gets one entry, even an empty one.
				image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
				photoList.addView(image);
			}
		}
	}
}
