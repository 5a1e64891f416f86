package de.altenor.powerlock.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Writes a JPEG byte array from the "photo" extra into the app's private photos folder.
 */
public class SavePhotoService extends IntentService {
    private static final String logTag = SavePhotoService.class.getName();

    /** Calls the IntentService constructor with a name for the worker thread.
      */
    public SavePhotoService() {
        super("SavePhotoService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(logTag, "saving photo");
        if (intent.getExtras() != null) {
                if (intent.getExtras().getByteArray("photo") != null) {
                Random rnd = new Random();
                // Only 100 names exist, pic_0 to pic_99. Once all of them are taken, the first
                // random one is overwritten.
                int pic = rnd.nextInt(100);
                File photoFolder = new File(getFilesDir().getPath() + "/photos");
                if (!photoFolder.exists()) {
                    photoFolder.mkdirs();

                }
                File photoFile = new File(photoFolder + "/pic_" + pic + ".jpg");

                // Picks new random numbers until it finds a name not yet used, so existing photos
                // are not overwritten while a name is free.
                final boolean nameFree = photoFolder.list().length < 100;
                while (nameFree && photoFile.exists()) {

                    pic = rnd.nextInt(100);
                    photoFile = new File(photoFolder + "/pic_" + pic + ".jpg");
                }
                try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                    fos.write(intent.getExtras().getByteArray("photo"));
                    Log.d(logTag, "Photo saved to: " + photoFile.getPath());
                } catch (FileNotFoundException e) {
                    // Failures are only logged, so the photo is lost without the caller being
                    // told.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
