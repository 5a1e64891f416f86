package de.altenor.powerlock.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.altenor.powerlock.mail.MailService;
import de.altenor.powerlock.services.SavePhotoService;

/**
 * Takes one photo, with the front camera where there is one, saves it and mails it when photos are
 * to be mailed or the action is "TESTMODE"; then finishes.
 */
public class CamShot extends Activity implements Camera.PictureCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays -1 when no camera faces front; Camera.open() then opens the default one. With
		// several front cameras the loop keeps the last.
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
			}
		}
		try {
			Camera camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
			// takePicture needs a running preview; a SurfaceTexture gives the preview a target
			// without any view on screen.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure opening or starting the camera ends the activity with no photo, since no
			// callback will come.
			finish();
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Released before anything else, so the camera is free again even though the activity goes
		// on to start services.
		camera.release();
		startService(new Intent(this, SavePhotoService.class).putExtra("photo", data));
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkUsePhoto", false)
				|| "TESTMODE".equals(getIntent().getAction())) {
			// The starting action is passed on, so a "TESTMODE" start stays one for the mail
			// service.
			startService(new Intent(this, MailService.class).setAction(getIntent().getAction()).putExtra("photo", data));
		}
		finish();
	}
}
