/*
 * Tests sending a complaint through the complaint screen and checking what the web service stub
 * received. The success test puts photo bytes where the app keeps media, opens the screen with the
 * photo extra, and delivers a location after each tap that waits for one. It then picks the
 * nearest secretary and sends. It checks the stored call's text, recipient, coordinates and saved
 * image, and that the history flag is cleared. The refusal test checks the order of local checks:
 * location provider, then message, then secretary, with nothing reaching the server.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.cache.HistoryCacheController;
import br.com.zalrevio.grampsecurity.to.Secretary;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/** A complaint with a secretary near the fix, text and a photo, sent as multipart. */
public class ComplaintTest extends AppTest {

	@Test
	public void sendsComplaintWithPhoto() throws Exception {
		// The stub maps the registered e-mail to its user id, so the calls this user made can be
		// read later.
		int userId = stub.userByEmail(loggedInUser()).id;
		enableLocation(LocationManager.NETWORK_PROVIDER);
		// Arbitrary bytes; the test only compares them byte for byte with the file the stub saved.
		byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		File media = new File(app.getExternalFilesDir(null), "MEDIA");
		media.mkdirs();
		Files.write(new File(media, "ZALREVIO_PHOTO.jpg").toPath(), photo);
		// Marked loaded, so the check after sending shows that a sent complaint clears the history
		// flag.
		HistoryCacheController.setLoaded();
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class,
				new Intent(app, ComplaintActivity.class).putExtra(ComplaintActivity.PHOTO_KEY, 1)).setup().get();

		// near Campinas: its secretary comes first, then São Paulo's
		complaint.findViewById(R.id.complaint_ativity_spinner_secretary_view).performClick();
		// Delivered after the tap, while the screen is listening; only the network provider is
		// enabled.
		simulateLocation(-22.91, -47.05);
		Spinner secretaries = (Spinner) complaint.findViewById(R.id.complaint_ativity_spinner_secretary);
		// Five entries; positions 1 and 2 are read as the two nearest secretaries, with ids 4 and
		// then 3.
		await(() -> secretaries.getCount() == 5);
		assertEquals(View.GONE, complaint.findViewById(R.id.complaint_ativity_spinner_secretary_view).getVisibility());
		assertEquals(4, (int) ((Secretary) secretaries.getItemAtPosition(1)).getId());
		assertEquals(3, (int) ((Secretary) secretaries.getItemAtPosition(2)).getId());
		// Position 1 holds id 4, which reaches the server as destinatario "4".
		secretaries.setSelection(1);

		((EditText) complaint.findViewById(R.id.complaint_activity_edit_text_message_complaint)).setText("Poste apagado na praça");
		complaint.findViewById(R.id.complaint_activity_button_send).performClick();
		// Sending asks for a new location, so one is delivered again after the tap.
		simulateLocation(-22.91, -47.05);
		await(() -> "Denúncia enviada".equals(dialogTitle()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(complaint.isFinishing());
		assertFalse(HistoryCacheController.isLoaded());

		List<WebServiceStub.Call> calls = stub.calls(userId);
		// Exactly one call: the send went through once, not zero or two times.
		assertEquals(1, calls.size());
		WebServiceStub.Call call = calls.get(0);
		assertEquals("Poste apagado na praça", call.texto);
		assertEquals("4", call.destinatario);
		// The coordinates arrive as strings, so they are parsed and compared with a small
		// tolerance.
		assertEquals(-22.91, Double.parseDouble(call.latitude), 1e-9);
		assertEquals(-47.05, Double.parseDouble(call.longitude), 1e-9);
		assertArrayEquals(photo, Files.readAllBytes(stub.file(call.imagem).toPath()));
		// Only a photo was attached, so the video and audio fields stay null.
		assertEquals(null, call.video);
		assertEquals(null, call.audio);
	}

	/** Nothing is sent without a location provider, a text or media, or a secretary; the text keeps only allowed characters. */
	@Test
	public void incompleteComplaintIsRefused() throws Exception {
		int userId = stub.userByEmail(loggedInUser()).id;
		// Null matches neither provider name, so GPS and network are both disabled.
		enableLocation(null);
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
		View send = complaint.findViewById(R.id.complaint_activity_button_send);
		complaint.findViewById(R.id.complaint_ativity_spinner_secretary_view).performClick();
		// With no provider, the secretary picker asks for location first; the negative button
		// dismisses the dialog.
		assertEquals(app.getString(R.string.location), dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		send.performClick();
		assertEquals(app.getString(R.string.location), dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

		// GPS alone passes the location check, so the next refusal comes from the message.
		enableLocation(LocationManager.GPS_PROVIDER);
		send.performClick();
		assertEquals(app.getString(R.string.type_a_message), ShadowToast.getTextOfLatestToast());
		EditText message = (EditText) complaint.findViewById(R.id.complaint_activity_edit_text_message_complaint);
		message.setText("Olá, rua 5!#");
		// The input filter drops '#' and keeps accented letters, digits, spaces, the comma and
		// '!'.
		assertEquals("Olá, rua 5!", message.getText().toString());
		send.performClick();
		// A non-empty message without a chosen secretary is refused with its own toast.
		assertEquals(app.getString(R.string.select_secretary), ShadowToast.getTextOfLatestToast());
		// Runs any queued main-thread work before checking that the stub received no call.
		idle();
		assertTrue(stub.calls(userId).isEmpty());
		assertFalse(complaint.isFinishing());
	}
}
