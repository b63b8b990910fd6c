/*
 * Tests the call details screen, loaded with a delay and backed by the web service stub. The send
 * helper files a complaint through ComplaintBO with real files, and the open helper builds the
 * screen and advances the looper clock one second so the load runs. The tests cover the header and
 * chat, a message sent with a location, previews of the served photo and audio, failed audio,
 * another user's call, a refusal without text, and leaving the screen while work is pending. Some
 * tests replace static hooks: the AsyncTask executor, MediaPlayer shadows, or the stub itself,
 * which one test swaps for a bare HTTP server on the same port.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.activity.HistoryDetailsActivity;
import br.com.zalrevio.grampsecurity.activity.PreviewActivity;
import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.bo.ComplaintBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.components.SmartImageView;
import br.com.zalrevio.grampsecurity.to.User;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.WebServiceStub;

/** A call's header and chat from `detalhesChamado`/`obterMensagens`, `enviarMensagem`, and its remote photo and audio. */
public class HistoryDetailsTest extends AppTest {

	/** Sends a complaint with the app's BO and the given files; returns it as the stand-in holds it. */
	private WebServiceStub.Call send(File photo, File audio) throws Exception {
		// Uses the cached user that loggedInUser stored; get(0) assumes this is that user's first
		// call.
		User u = UserCacheController.getUserCache(app);
		// Secretary "1", fixed coordinates, no video; photo or audio may be null.
		new ComplaintBO().sendComplaint(app, u.getSeed(), u.getUser_id(), "1", "Buraco na rua", "-23.55", "-46.63", photo, null, audio);
		return stub.calls(u.getUser_id()).get(0);
	}

	/** Opens the call's screen; its server load runs a second later. */
	private static HistoryDetailsActivity open(int id) {
		Intent intent = new Intent().putExtra(HistoryDetailsActivity.HISTORY_ID_KEY, id);
		HistoryDetailsActivity a = Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();
		// Moves the main looper clock forward, so the load posted with a delay runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	@Test
	public void showsCallChatsAndOpensRemoteMedia() throws Exception {
		loggedInUser();
		// the files the camera and the microphone left where the app keeps them
		File media = new File(app.getExternalFilesDir(null), "MEDIA");
		media.mkdirs();
		File photo = new File(media, "ZALREVIO_PHOTO.jpg");
		// A 6x4 image, so the bitmap shown later can be checked by its size.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		File audio = new File(media, "ZALREVIO_AUDIO.m4a");
		Files.write(audio.toPath(), "som gravado".getBytes());
		WebServiceStub.Call call = send(photo, audio);
		// Adds a staff reply on the stub, so the chat has a second entry.
		stub.answer(call.id, "Equipe a caminho");

		HistoryDetailsActivity a = open(call.id);
		ListView list = (ListView) a.findViewById(R.id.history_details_activity_list_view);
		// The adapter is set only when the load has finished.
		await(() -> list.getAdapter() != null);
		assertEquals("Buraco na rua", text(a, R.id.history_details_activity_text_view_text));
		// The server's timestamp is shown without seconds, day first: yyyy-MM-dd HH:mm:ss becomes
		// dd/MM/yyyy HH:mm.
		String date = LocalDateTime.parse(call.dataHora, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
		assertEquals(date, text(a, R.id.history_details_activity_text_view_date));
		assertEquals("Em aberto", text(a, R.id.history_details_activity_text_view_status));
		assertEquals("1 + 1", text(a, R.id.history_details_activity_text_view_messages));
		assertEquals(2, list.getCount()); // the header and the staff's answer
		View answer = list.getAdapter().getView(1, null, list);
		assertEquals("Equipe a caminho", ((TextView) answer.findViewById(R.id.history_details_list_item_text_view_message_vigilant)).getText().toString());
		// Opening the chat marks the staff reply as read on the stub.
		assertEquals("1", call.messages.get(0).lida);

		// a blank message is refused; a message goes with the location fix, and the chat reloads
		View sendButton = a.findViewById(R.id.history_details_activity_button_new_message);
		// With an empty input, the tap only shows a toast.
		sendButton.performClick();
		assertEquals(a.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		enableLocation(LocationManager.NETWORK_PROVIDER);
		EditText message = (EditText) a.findViewById(R.id.history_details_activity_edit_text_new_message);
		message.setText("Obrigado, aguardo");
		sendButton.performClick();
		// The message waits for a location, which is delivered after the tap.
		simulateLocation(-23.5, -46.6);
		// Three rows after the reload: header, staff reply and the new message.
		await(() -> list.getCount() == 3);
		WebServiceStub.Message sent = call.messages.get(1);
		assertEquals("Obrigado, aguardo", sent.conteudo);
		assertEquals("-23.5", sent.latitude);
		assertEquals("-46.6", sent.longitude);
		// The input is cleared once the message has been sent.
		assertEquals("", message.getText().toString());

		// the photo entry checks the session, then previews the served picture
		a.findViewById(R.id.history_details_activity_photo).performClick();
		// A one-element array, so the lambda can store the intent it finds while await polls.
		Intent[] preview = new Intent[1];
		await(() -> (preview[0] = nextStarted(a)) != null);
		// The photo entry sends 20 in MEDIA_PREVIEW_KEY and an image URL to the preview.
		assertEquals(20, preview[0].getIntExtra(PreviewActivity.MEDIA_PREVIEW_KEY, 0));
		assertTrue(preview[0].getStringExtra(PreviewActivity.URL_PREVIEW_KEY).contains("imagem?"));
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview[0]).setup().get();
		// The wait dialog shown while the remote picture loads; it closes when loading ends.
		Dialog wait = ShadowDialog.getLatestDialog();
		await(() -> !wait.isShowing());
		Bitmap picture = ((BitmapDrawable) ((SmartImageView) p.findViewById(R.id.preview_activity_image_view_foto_preview)).getDrawable()).getBitmap();
		// The bitmap keeps the uploaded 6x4 size, so the served picture is the one that was sent.
		assertEquals(6, picture.getWidth());
		assertEquals(4, picture.getHeight());

		// the audio entry opens the player, which downloads the served audio and plays it
		File downloaded = new File(media, "test.m4a");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.fromFile(downloaded)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		a.findViewById(R.id.history_details_activity_audio).performClick();
		// Waits for a progress dialog other than the photo's, plus the audio fragment, which shows
		// the player has opened.
		await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog() != wait
				&& a.getSupportFragmentManager().findFragmentByTag("history_details_audio_preview_dialog_fragment") != null);
		Dialog download = ShadowDialog.getLatestDialog();
		await(() -> !download.isShowing());
		// The downloaded bytes must match the uploaded file exactly.
		assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(downloaded.toPath()));
	}

	/** Taps the call's audio entry and waits until the player's wait dialog and the player are gone. */
	private static void openAudioUntilClosed(HistoryDetailsActivity a) {
		a.findViewById(R.id.history_details_activity_audio).performClick();
		// The dialog that is latest at the tap; the wait needs a newer progress dialog that has
		// been dismissed, with the audio fragment removed.
		Dialog check = ShadowDialog.getLatestDialog();
		await(() -> ShadowDialog.getLatestDialog() != check && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing()
				&& a.getSupportFragmentManager().findFragmentByTag("history_details_audio_preview_dialog_fragment") == null);
	}

	@Test
	public void unplayableOrLostAudioClosesThePlayer() throws Exception {
		loggedInUser();
		File media = new File(app.getExternalFilesDir(null), "MEDIA");
		media.mkdirs();
		File audio = new File(media, "ZALREVIO_AUDIO.m4a");
		Files.write(audio.toPath(), "som gravado".getBytes());
		WebServiceStub.Call call = send(null, audio);
		HistoryDetailsActivity a = open(call.id);
		await(() -> ((ListView) a.findViewById(R.id.history_details_activity_list_view)).getAdapter() != null);
		// the device's player cannot read the served file
		ShadowMediaPlayer.addException(DataSource.toDataSource(a, Uri.fromFile(new File(media, "test.m4a"))), new IOException("unsupported"));
		openAudioUntilClosed(a);
		// the server lost the file: the download fails and no player is made
		AtomicInteger players = new AtomicInteger();
		// Counts every MediaPlayer created from now on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		// Deleting the stub's stored file makes the download fail.
		stub.file(call.audio).delete();
		openAudioUntilClosed(a);
		// No player was created, so a failed download stops before playback.
		assertEquals(0, players.get());
	}

	@Test
	public void anotherUsersCallClosesTheScreen() throws Exception {
		loggedInUser();
		WebServiceStub.Call call = send(null, null);
		// A second login replaces the cached user, so the call belongs to someone else.
		loggedInUser();
		HistoryDetailsActivity a = open(call.id);
		// The server refuses the call, and the screen shows a dialog whose button closes it.
		await(() -> "Chamado não encontrado".equals(dialogTitle()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void failureWithoutTextEndsTheLoad() throws Exception {
		loggedInUser();
		// The port is read before the stub stops, so the bare server can bind the same one.
		int port = Uri.parse(ApplicationProperties.getWebServiceURL(app)).getPort();
		stub.stop();
		// Null makes the class teardown skip stopping it, and the next test's setup starts a new
		// stub once the bare server is stopped.
		stub = null;
		// a service that refuses with a bare number
		HttpServer bare = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		bare.createContext("/", exchange -> {
			// A refusal with no message text, only a number and empty data.
			byte[] answer = "{\"sucesso\":false,\"number\":2,\"dados\":[]}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		bare.start();
		try {
			HistoryDetailsActivity a = open(1);
			// Without a server text, the screen falls back to its generic error title.
			assertEquals(app.getString(R.string.ops), awaitDialogTitle());
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.history_details_activity_swipe_refresh);
			// The refresh spinner is stopped and swipe stays enabled, so the user can retry.
			assertFalse(swipe.isRefreshing());
			assertTrue(swipe.isEnabled());
		} finally {
			bare.stop(0);
		}
	}

	@Test
	public void screenGoneEndsItsLoadAndPendingMessage() throws Exception {
		loggedInUser();
		WebServiceStub.Call call = send(null, null);
		HistoryDetailsActivity first = open(call.id);
		await(() -> ((ListView) first.findViewById(R.id.history_details_activity_list_view)).getAdapter() != null);
		// the cached call shows at once; a message waits for its fix, and the device turns
		AtomicInteger tasks = new AtomicInteger();
		// The executor only counts tasks and never runs them, so any AsyncTask started after this
		// adds one.
		ShadowPausedAsyncTask.overrideExecutor(task -> tasks.incrementAndGet());
		enableLocation(LocationManager.NETWORK_PROVIDER);
		ActivityController<HistoryDetailsActivity> screen = Robolectric.buildActivity(HistoryDetailsActivity.class,
				new Intent().putExtra(HistoryDetailsActivity.HISTORY_ID_KEY, call.id)).setup();
		((EditText) screen.get().findViewById(R.id.history_details_activity_edit_text_new_message)).setText("Alguma novidade?");
		// The tap waits for a location, which is never delivered before the screen is destroyed.
		screen.get().findViewById(R.id.history_details_activity_button_new_message).performClick();
		screen.pause().stop().destroy();
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Destroying the screen removes its location listener, so the pending message cannot send
		// later.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Two seconds covers the screen's one-second delayed load; zero tasks shows that neither
		// the load nor the message started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, tasks.get());
	}

	@Test
	public void remotePhotoLeftWhileLoadingDropsItsWaitDialog() throws Exception {
		// A local socket that never answers, so the image request stays pending while the screen
		// is shown.
		try (ServerSocket silent = new ServerSocket(0)) {
			Intent intent = new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, 20)
					.putExtra(PreviewActivity.URL_PREVIEW_KEY, "http://localhost:" + silent.getLocalPort() + "/imagem");
			ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			// Pausing and stopping the screen must dismiss the wait dialog, even though loading
			// has not finished.
			screen.pause().stop();
			assertFalse(wait.isShowing());
		}
	}
}
