package de.altenor.powerlock.mail;

import static de.altenor.powerlock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;
import de.altenor.powerlock.camera.CamShot;
import de.altenor.powerlock.services.SavePhotoService;
import de.altenor.powerlock.widget.WidgetUnlocker;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {
	private GreenMail server;

	/** The server's certificate names 127.0.0.1, as the app's host check asks. */
	@BeforeClass
	public static void certificate() throws Exception {
		// createTempFile makes an empty file. It is deleted so keytool creates a new store instead
		// of reading an empty one.
		File store = File.createTempFile("greenmail", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "greenmail",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// GreenMail reads this property to take its SMTPS key from this store.
		System.setProperty("greenmail.tls.keystore.file", store.getPath());
	}

	@Before
	public void startServer() throws Exception {
		// The default context accepts the server's self-signed certificate. It must be set before
		// the app opens its connection.
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		SSLContext.setDefault(trustAll);
		// Port 0 takes a free port; configure reads the real one from getSmtps().
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		server.start();
		// The login the app must use. Any other password fails with an authentication error.
		server.setUser("guard@localhost", "guard@localhost", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The editable provider pointed at the local server, as the user fills it in. */
	private void configure(String password) {
		// The port is stored as a String, as the other mail settings are.
		prefs().edit().putString("mailHost", "127.0.0.1").putString("mailPort", String.valueOf(server.getSmtps().getPort()))
				.putString("mailUser", "guard@localhost").putString("mailPass", password).putString("mailSetTo", "owner@localhost").commit();
	}

	/** Plays the system's part for CamShot's photo: the activity, then the services it starts. */
	private static void takePhoto(Intent camShot) {
		// Robolectric runs no started service by itself, so each queued start is run here: saving
		// first, then mailing. No mail intent comes when no mail is wanted.
		Robolectric.buildActivity(CamShot.class, camShot).setup();
		Robolectric.buildService(SavePhotoService.class, nextService(SavePhotoService.class)).create().startCommand(0, 1);
		Intent mail = nextService(MailService.class);
		if (mail != null) Robolectric.buildService(MailService.class, mail).create().startCommand(0, 1);
	}

	/** Opens the mail settings on the editable provider, taps the test button and returns the dialog's title. */
	private String testButton(boolean configured, String password) throws Exception {
		// Provider "3" leaves the host field editable, as the next check shows.
		prefs().edit().putString("mailProvider", "3").commit();
		MailSettings settings = Robolectric.buildActivity(MailSettings.class).setup().get();
		assertTrue(settings.findPreference("mailHost").isEnabled());
		if (configured) configure(password);
		clickPreference(settings, "btnTestMail");
		// Kept so the wait can see a new dialog replace this one.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		takePhoto(nextActivity(CamShot.class));
		assertTrue(waitFor(() -> {
			// Idle inside the loop, so results posted from the mail thread to the main looper run.
			idle();
			return ShadowAlertDialog.getLatestAlertDialog() != progress;
		}));
		assertFalse(progress.isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void providerPresetFillsHostAndLocksIt() {
		MailSettings settings = Robolectric.buildActivity(MailSettings.class).setup().get();
		// Provider "1" copies its host from mailProviderHost[1] and locks the field.
		settings.onPreferenceChange(settings.findPreference("mailProvider"), "1");
		assertEquals(app().getResources().getStringArray(R.array.mailProviderHost)[1], prefs().getString("mailHost", ""));
		assertFalse(settings.findPreference("mailHost").isEnabled());
	}

	@Test
	public void testButtonMailsPhotoAndReportsSuccess() throws Exception {
		assertEquals(app().getString(R.string.test_successful_title), testButton(true, "secret"));
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		// The photo goes out as an attachment named powerlock.jpg.
		assertTrue(GreenMailUtil.getWholeMessage(received[0]).contains("filename=powerlock.jpg"));
	}

	@Test
	public void wrongPasswordReportsAuthenticationError() throws Exception {
		assertEquals(app().getString(R.string.authentication_error_title), testButton(true, "wrong"));
	}

	@Test
	public void malformedAddressReportsUnknownError() throws Exception {
		configure("secret");
		// An address without "@" fails to parse and gives the unknown-error dialog.
		prefs().edit().putString("mailSetTo", "owner at localhost").commit();
		assertEquals(app().getString(R.string.unknown_error_title), testButton(false, ""));
	}

	@Test
	public void emptySettingsReportNotConfigured() throws Exception {
		assertEquals(app().getString(R.string.not_configured_title), testButton(false, ""));
	}

	@Test
	public void wrongCodesPastLimitSavePhotoAndMailIt() throws Exception {
		configure("secret");
		prefs().edit().putString("securityCode", PowerLock.hashSha1("1234")).putBoolean("checkPhotoWrongCode", true)
				.putBoolean("checkUsePhoto", true).putString("mailTry", "2").commit();
		WidgetUnlocker unlocker = Robolectric.buildActivity(WidgetUnlocker.class).setup().get();
		((EditText) unlocker.findViewById(R.id.unlockPass)).setText("0000");
		unlocker.findViewById(R.id.dlgOkBtn).performClick();
		assertNull(nextActivity(CamShot.class));
		unlocker.findViewById(R.id.dlgOkBtn).performClick();
		takePhoto(nextActivity(CamShot.class));
		// The mail is sent on the service's own thread, so the test waits up to 5 s for it.
		assertTrue(server.waitForIncomingEmail(5000, 1));
		File photos = new File(app().getFilesDir(), "photos");
		assertTrue(waitFor(() -> photos.list() != null && photos.list().length > 0));
		// Exactly one file: the single wrong-code photo.
		assertEquals(1, photos.list().length);
	}
}
