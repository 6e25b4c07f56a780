/*
 * Runs a modal flow in which a driver offers to take an order at a price. It creates an offer with
 * the accept command, then long-polls that offer's status. When the client accepts, it saves the
 * order locally as accepted, vibrates and plays a sound, and waits for the driver to confirm
 * through the notify command. Control passes from onCreate to createOfferForOrderId, then through
 * callbacks to startLongPoolForOfferId, and from there to startNotifyActiveOrder or
 * startRemoveOffer, with the fields offerId and order carrying state between them. Each finishing
 * path sets a result: RESULT_OK with client info, RESULT_CANCELED, or ERROR_CODE with a message
 * and code.
 */
package com.lanleza.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytebex.datalayer.commands.drivers.IQAcceptOrderCmd;
import com.cytebex.datalayer.commands.drivers.IQNotifyAcceptedCmd;
import com.cytebex.datalayer.commands.drivers.IQRemoveOfferCmd;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.OfferId;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.ListenerStatusOfferTask;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerStatusOffer;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.taxi.IQRingtoneCenter;
import com.lanleza.taxi.R;

import java.io.IOException;

public class ListenOfferDialog extends AbstractActivity {

	/**
	 * Result code used when a step fails; the result intent then carries the "message" and "code"
	 * extras.
	 */
	public static final int ERROR_CODE = 101;
	private Button btnCancel;
	private Button buttonNotifyAccept;
	private TextView textStatusOper;
	private ProgressBar loaderStatusOper;
	/**
	 * Set only in the accept command's success callback; startLongPoolForOfferId and the cancel
	 * handler read it and need it to be non-null.
	 */
	private OfferId offerId;
	private float price;
	private Order order;

	IQAcceptOrderCmd iqAcceptOrderCmd = null;
	ListenerStatusOfferTask listenerStatusOfferTask = null;
	IQNotifyAcceptedCmd iqNotifyAcceptedCmd = null;

	@Override
	public void onBackPressed() {
		// back is disabled while the offer is pending
	}

	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);

		setTheme(R.style.SmileDialogTheme);
		setContentView(R.layout.alert_dialog);

		btnCancel = (Button) findViewById(R.id.buttonCansel);
		btnCancel.setVisibility(View.VISIBLE);

		buttonNotifyAccept = (Button) findViewById(R.id.buttonNotifyAccept);
		buttonNotifyAccept.setVisibility(View.GONE);

		textStatusOper = (TextView) findViewById(R.id.textView1);
		loaderStatusOper = (ProgressBar) findViewById(R.id.loaderStatusOper);

		listenerStatusOfferTask = new ListenerStatusOfferTask(this);
		iqAcceptOrderCmd = new IQAcceptOrderCmd(this);
		iqNotifyAcceptedCmd = new IQNotifyAcceptedCmd(this);

		// The caller must put an Order under "order"; a missing "price" falls back to -1 and is
		// passed on to the accept command unchanged.
		order = getIntent().getParcelableExtra("order");

		price = getIntent().getFloatExtra("price", -1);

		createOfferForOrderId((int) order.id, price);
	}

	private void createOfferForOrderId(int orderId, float prise) {

		// Both buttons stay hidden while the offer is created, so nothing can be cancelled or
		// confirmed until an offer id exists.
		hideButtons("\u0421\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043a\u043b\u0438\u0435\u043d\u0442\u0430...");

		iqAcceptOrderCmd.acceptOrderId(orderId, prise,
				new IQWebServiceProtocol() {

					@Override
					public void successResult(IQWebService sender,
							EntityObject object) {
						// The assert only runs when assertions are enabled; otherwise a result of
						// another type fails at the cast with ClassCastException.
						assert object instanceof OfferId;
						offerId = (OfferId) object;
						startLongPoolForOfferId();
					}

					@Override
					public void errorResult(IQWebService sender, int errorCode,
							String errorMessage) {
						finishModalWithError(errorMessage, errorCode);
					}
				}

		);
	}

	private void finishModalWithSuccess(ClientInfo clientInfo) {
		// The caller reads the accepted client's details from the "clientInfo" extra.
		setResult(Activity.RESULT_OK,
				new Intent().putExtra("clientInfo", clientInfo));
		finish();
	}

	private void finishModalWithCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void finishModalWithError(String errorMessage, int errorCode) {
		setResult(ERROR_CODE,
				new Intent().putExtra("message", errorMessage).putExtra(
						"code", errorCode));
		finish();
	}

	/**
	 * Shows exactly one of the two buttons: true shows the confirm button with the caption and
	 * hides cancel, false does the reverse; the status text is updated in both cases.
	 */
	private void showButton(String statusMessage, String captionBtn,
			boolean notifyButton) {

		if (notifyButton) {
			buttonNotifyAccept.setVisibility(View.VISIBLE);
			buttonNotifyAccept.setText(captionBtn);
			btnCancel.setVisibility(View.GONE);
		} else {
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(captionBtn);
			buttonNotifyAccept.setVisibility(View.GONE);
		}
		setStatus(statusMessage);
	}

	private void hideButtons(String statusMessage) {
		setStatus(statusMessage);
		buttonNotifyAccept.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
	}

	/**
	 * Also called again when removing the offer fails with code -1 or 50, so each call
	 * re-registers the cancel listener and starts the status task anew for the same offerId.
	 */
	private void startLongPoolForOfferId() {

		assert offerId != null;

		showButton("\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0430",
				"\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", false);

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Polling is stopped before the removal request; if removal fails softly,
				// startLongPoolForOfferId starts it again.
				listenerStatusOfferTask.stopTask();
				startRemoveOffer(offerId.getId());
			}
		});

		OnListenerStatusOffer listenerParserOffer = new OnListenerStatusOffer() {

			// Opens the shared database and writes the status and client into the order before
			// saving; the database is detached from the order before it is closed, so the order
			// keeps no reference to a closed handle.
			Order saveOrderInstanceInSQLStorage(Order order, ClientInfo clientInfo,
					String status) {
				SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				order.status = status;
				order.setClient(clientInfo);
				order.setDatabase(database);
				order.save();
				order.setDatabase(null);
				DatabaseManager.getInstance().closeDatabase();
				return order;
			}

			@Override
			public void notifyAcceptedOffer(ListenerStatusOfferTask sender,
					final ClientInfo clientInfo) {

				// The spinner is hidden once the client has answered and is shown again when the
				// driver presses confirm.
				loaderStatusOper.setVisibility(View.GONE);

				saveOrderInstanceInSQLStorage(order,
						clientInfo, "accepted");

				notifySoundAndVibrate();

				showButton("\u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f, \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c, \u0447\u0442\u043e \u0412\u044b \u0432\u044b\u0435\u0445\u0430\u043b\u0438 \u0437\u0430 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c!",
						"\u042f \u0432\u044b\u0435\u0437\u0436\u0430\u044e!", true);

				// The confirm listener is attached only after acceptance, so the button can only
				// send the notification with this client's info.
				buttonNotifyAccept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						loaderStatusOper.setVisibility(View.VISIBLE);
						hideButtons("\u0412\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438");

						startNotifyActiveOrder((int) order.id, clientInfo);
					}

				});

			}

			private void notifySoundAndVibrate() {
				// Get instance of Vibrator from current Context
				try {
					// Waits 0 ms, vibrates 200 ms, pauses 250 ms, then vibrates 300 ms; a repeat
					// index of -1 plays the pattern once.
					long[] askForDrivePattern = { 0, 200, 250, 300 };
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					v.vibrate(askForDrivePattern, -1);
				} catch (Exception ignore) {
					// vibration is optional
				}

				try {
					MediaPlayer mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(getContext(),
							IQRingtoneCenter.getUrlFromRawResource(R.raw.audio));
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					final AudioManager audioManager = (AudioManager) getBaseContext()
							.getSystemService(Context.AUDIO_SERVICE);
					// Sound plays only when the notification stream volume is non-zero, and the
					// player releases itself on completion; at zero volume it is released at once
					// without preparing.
					if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
						mMediaPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} else {
						try {
							mMediaPlayer.release();
						} catch (Exception ignore) {
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void errorParsingTask(LongTaskAbstract sender, int errorCode,
					String errorMessage) {
				// Code -1 is treated as a connection problem: only the status text changes and
				// polling continues, while any other code ends the dialog with ERROR_CODE.
				if (errorCode == -1) {
					setStatus("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f...\u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u0432\u043e\u0437\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
				} else {
					finishModalWithError(errorMessage, errorCode);
				}
			}

			@Override
			public void notifySuccessAfterErrorConnection(
					LongTaskAbstract sender) {
				// Puts back the same waiting text shown when polling started.
				setStatus("\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0430");
			}
		};

		listenerStatusOfferTask.startTask(offerId.getId(),
				listenerParserOffer);
	}

	/**
	 * On success the dialog ends with RESULT_OK and the client info. Code -1 shows a toast and
	 * restores the confirm button, whose earlier listener is still attached, so the driver can
	 * retry. Other codes first update the order's status from the error response and then finish
	 * with ERROR_CODE.
	 */
	private void startNotifyActiveOrder(int orderId,
			final ClientInfo clientInfo) {

		iqNotifyAcceptedCmd.sendNotify(orderId,
				new IQWebServiceProtocol() {

					@Override
					public void successResult(IQWebService sender,
							EntityObject object) {
						finishModalWithSuccess(clientInfo);
					}

					@Override
					public void errorResult(IQWebService sender, int errorCode,
							String errorMessage) {

						if (errorCode == -1) {
							toast(errorMessage);
							loaderStatusOper.setVisibility(View.GONE);
							showButton(
									"\u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f, \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c, \u0447\u0442\u043e \u0412\u044b \u0432\u044b\u0435\u0445\u0430\u043b\u0438 \u0437\u0430 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c!",
									"\u042f \u0432\u044b\u0435\u0437\u0436\u0430\u044e!", true);
						} else {
							order.changeStatusOrder(sender
									.getLastResultsInErrorResponse());
							finishModalWithError(errorMessage, errorCode);
						}
					}

				});
	}

	/**
	 * On success the dialog ends with RESULT_CANCELED. Codes -1 and 50 show the message and resume
	 * polling the same offer, and any other code finishes with ERROR_CODE.
	 */
	private void startRemoveOffer(int offerId) {

		hideButtons("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f");

		IQRemoveOfferCmd removeOfferCmd = new IQRemoveOfferCmd(this);
		removeOfferCmd.removeOffer(offerId, new IQWebServiceProtocol() {

			@Override
			public void successResult(IQWebService sender, EntityObject object) {
				finishModalWithCancel();
			}

			@Override
			public void errorResult(IQWebService sender, int errorCode,
					String errorMessage) {
				if (errorCode == -1) {
					toast(errorMessage);
					startLongPoolForOfferId();
				} else if (errorCode == 50) {
					toast(errorMessage);
					startLongPoolForOfferId();
				} else {
					finishModalWithError(errorMessage, errorCode);
				}
			}
		});
	}

	public void setStatus(String status) {
		textStatusOper.setText(status);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops polling and closes the accept and notify commands created in onCreate.
		listenerStatusOfferTask.stopTask();
		iqAcceptOrderCmd.close();
		iqNotifyAcceptedCmd.close();
	}

}
