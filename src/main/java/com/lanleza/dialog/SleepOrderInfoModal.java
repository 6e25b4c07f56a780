/*
 * Shows a reminder for a scheduled order over the lock screen and keeps the screen on until the
 * first touch, key press, button tap or finish stops the alert. When notify_state is
 * "fifteen_minutes" the button confirms departure. Any single other active order is first
 * completed through IQDoneOrderCmd, then IQNotifyArrivedTime sends the arrival time from the
 * number picker, and success opens ProfileOrder. In any other state the button only closes the
 * modal. A FORCE_CLOSE_PREV_MODAL_ACTION broadcast carrying a hash closes the other open
 * instances, and one carrying an order_id closes the instance for that order.
 */
package com.lanleza.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.commands.drivers.IQDoneOrderCmd;
import com.cytebex.datalayer.commands.drivers.IQNotifyArrivedTime;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.taxi.R;

import java.util.List;

public class SleepOrderInfoModal extends ArrivedTimeAbstract {
  /**
   * One action serves two purposes: an extra "hash" closes every instance but the sender, and an
   * extra "order_id" closes the instance showing that order.
   */
  public static final String FORCE_CLOSE_PREV_MODAL_ACTION = "FORCE_CLOSE_PREV_MODAL_ACTION";
  private Order orderDAO;
  Order activeOrder;
  private Button submitModal;
  PowerManager.WakeLock wakeLock;
  private ProgressBar progressBar;
  private TextView progressMessage;
  private TextView notifyStateLabel;
  /**
   * Turns true once the alert has been stopped. It is saved across recreation, so a restored modal
   * does not turn keep-screen-on back on.
   */
  private boolean isTouch = false;

  private TextView placeWhereFrom;
  private TextView placeWhereTo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sleep_order_info_modal);

    setTheme(R.style.CustomsDialogTheme);
    // инициализация данных, полученных из активити

    orderDAO = getIntent().getParcelableExtra("order");
    // A null where_from aborts creation. The value is also stored in the inherited whereFromOrder
    // field.
    if (orderDAO.where_from == null)
      throw new IllegalArgumentException("orderDAO.whereFrom is NULL");

    whereFromOrder = orderDAO.where_from;

    if (savedInstanceState != null) {
      isTouch = savedInstanceState.getBoolean("isTouch", false);
    }

    placeWhereFrom = (TextView) findViewById(R.id.placeWhereFrom);
    placeWhereTo = (TextView) findViewById(R.id.placeWhereTo);
    submitModal = (Button) findViewById(R.id.submitModal);

    notifyStateLabel = (TextView) findViewById(R.id.notifyStateLabel);

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    progressMessage = (TextView) findViewById(R.id.preLoaderMessage);

    placeWhereFrom.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    placeWhereTo.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    submitModal.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
    notifyStateLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);

    fixWindowLayout();

    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    );
    // The screen is kept on only while the alert has not yet been stopped.
    findViewById(com.cytebex.R.id.root).setKeepScreenOn(!isTouch);
    // Other open instances finish on this broadcast because their hashCode differs. The hash
    // comparison also stops this instance from closing itself if it receives its own broadcast.
    sendBroadcast(new Intent(FORCE_CLOSE_PREV_MODAL_ACTION).putExtra("hash", hashCode()));
    IntentFilter intentFilter = new IntentFilter(FORCE_CLOSE_PREV_MODAL_ACTION);
    registerReceiver(forceCloseReceiver, intentFilter);
  }

  public void unlockScreen() {
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN stops the alert, and every event is still passed on, so touches keep
    // working normally.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      stopNotify();
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    stopNotify();
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void finish() {
    // Finishing also stops the alert, so closing through any path ends the sound and the
    // keep-screen-on flag.
    super.finish();
    stopNotify();
  }

  /**
   * The isTouch guard plus synchronization make the stop broadcast and the keep-screen-on reset
   * happen at most once per instance, whichever trigger comes first.
   */
  public synchronized void stopNotify() {
    if (isTouch == false) {
      isTouch = true;
      Intent intent = new Intent("STOP_PLAY_NOTIFY_MP3");
      sendBroadcast(intent);
      findViewById(com.cytebex.R.id.root).setKeepScreenOn(false);
    }
  }

  /**
   * Back presses are swallowed, so the modal closes only through its button, the success and error
   * paths, or the force-close receiver.
   */
  @Override
  public void onBackPressed() {

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (wakeLock != null)
      wakeLock.release();
    // The receiver registered in onCreate is unregistered here.
    unregisterReceiver(forceCloseReceiver);
  }

  @Override
  public void onStart() {
    super.onStart();

    // More than one local active order throws. Exactly one is kept in activeOrder and shows the
    // warning, because it must be completed before activation.
    if (isNeedActivateSleepOrder()) {
      SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
      List<Order> activeList = Order.fetchAllActiveOrders(database, getContext());
      DatabaseManager.getInstance().closeDatabase();
      if (activeList.size() > 1) {
        throw new RuntimeException("Many active orders....");
      } else if (!activeList.isEmpty()) {
        activeOrder = activeList.get(0);
        findViewById(R.id.warningActiveOrder).setVisibility(View.VISIBLE);
      }
    }

    // In reminder mode the picker and progress views are hidden, leaving only the labels and the
    // button.
    if (!isNeedActivateSleepOrder()) {

      setVisibilityNumberPicker(View.GONE);
      progressBar.setVisibility(View.GONE);
      progressMessage.setVisibility(View.GONE);
    }

    placeWhereFrom.setText(orderDAO.getWhereFromLabel());
    placeWhereTo.setText(orderDAO.getWhereToLabel());

    submitModal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitModalAction();
        stopNotify();
      }
    });

    // For example, 15 from getStartAfterMinutes is formatted into the label as 15 minutes.
    int afterMinutes = orderDAO.getStartAfterMinutes();
    String labelAfterMinNotify = String.format("Через %d минут", afterMinutes);
    notifyStateLabel.setText(labelAfterMinNotify);

    if (isNeedActivateSleepOrder()) {
      submitModal.setText("Выезжаю");
      initNumberPicker();
    } else {
      // In reminder mode the plus and minus buttons only stop the alert.
      submitModal.setText("Спасибо, что напомнили");
      findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          stopNotify();
        }
      });
      findViewById(R.id.subBtn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          stopNotify();
        }
      });
    }
  }

  private boolean isNeedActivateSleepOrder() {
    // notify_state must not be null, because equalsIgnoreCase is called on it.
    return orderDAO.notify_state.equalsIgnoreCase("fifteen_minutes");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The picker value is saved only when the picker exists; isTouch is always saved.
    if (numberPickerCore != null)
      outState.putFloat("saveArrivedValue", numberPickerCore.getCurrentValue());
    outState.putBoolean("isTouch", isTouch);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void showPreLoader(final String message) {
    setVisibilityNumberPicker(View.GONE);
    submitModal.setVisibility(View.GONE);

    progressBar.setVisibility(View.VISIBLE);
    progressMessage.setVisibility(View.VISIBLE);
    progressMessage.setText(message);
  }

  @Override
  protected void hidePreLoader() {
    setVisibilityNumberPicker(View.VISIBLE);
    submitModal.setVisibility(View.VISIBLE);

    progressBar.setVisibility(View.GONE);
    progressMessage.setVisibility(View.GONE);
  }

  @Override
  protected void notifyInitializeNumberPicker() {
  }

  /**
   * With no previous active order, success is called at once with null arguments, so activation
   * starts without a request. Otherwise the preloader is shown while the server completes that
   * order.
   */
  private void donePrevActiveOrder(final IQWebServiceProtocol runnable) {
    if (activeOrder == null) {
      runnable.successResult(null, null);
    } else {
      showPreLoader("Выполнение предыдущего активного заказа");
      final IQDoneOrderCmd iqDoneOrderCmd = new IQDoneOrderCmd(this);
      iqDoneOrderCmd.doneOrder(
          (int) activeOrder.getId(), runnable
      );
    }
  }

  private void submitModalAction() {
    if (isNeedActivateSleepOrder()) {
      donePrevActiveOrder(new IQWebServiceProtocol() {
        @Override
        public void successResult(IQWebService sender, EntityObject data) {
          if (activeOrder != null) {
            // The completed order is marked "done" locally before activation proceeds.
            Order.updateStatus(activeOrder.getId(), "done");
          }
          notifyArrived();
        }

        @Override
        public void errorResult(IQWebService sender, int errorCode, String message) {
          Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
          // Error code 40 still proceeds to activation after showing the message. Any other code
          // restores the form so the driver can try again.
          if (errorCode == 40) {
            notifyArrived();
          } else {
            hidePreLoader();
          }
        }
      });
    } else {
      finish();
    }
  }

  protected void notifyArrived() {
    showPreLoader("Активация заказа....");
    final IQNotifyArrivedTime activateSleepOrderCmd = new
        IQNotifyArrivedTime(getContext());
    // The picker value is truncated toward zero by the cast, so 12.7 becomes 12 minutes.
    Integer arrivedTimeInt = (int) numberPickerCore.getCurrentValue();
    activateSleepOrderCmd.start((int) orderDAO.id, arrivedTimeInt, new IQWebServiceProtocol() {
      @Override
      public void successResult(IQWebService sender, EntityObject data) {
        // On success the order and its client open in ProfileOrder as a new task, and the order is
        // marked "active" locally. The modal then closes, and the parsing service is told to stop.
        Intent intent = new Intent(getContext(), ProfileOrder.class);
        intent.putExtra("orderInfo", orderDAO);
        intent.putExtra("clientInfo", orderDAO.getClient());
        intent.putExtra("newTask", true);
        Order.updateStatus(orderDAO.id, "active");
        startActivity(intent);
        finish();
        AbstractActivity.sendStopParsingProcessBroadcastInOrderParsingService(getContext());
      }

      @Override
      public void errorResult(IQWebService sender, int errorCode, String message) {
        // Codes 64 and 65 delete the local order and close the modal. Any other code restores the
        // form and only shows the message.
        if (64 == errorCode ||
            65 == errorCode) {
          Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
          final SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
          Order.remove(sqLiteDatabase, orderDAO.id, Order.class);
          DatabaseManager.getInstance().closeDatabase();
          finish();
        } else {
          hidePreLoader();
          Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  protected BroadcastReceiver forceCloseReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A hash broadcast closes this modal only when the hash belongs to another instance. Without
      // a hash, an order_id broadcast closes it only when the id matches the shown order.
      if (intent.hasExtra("hash")) {
        if (intent.getExtras().getInt("hash") != SleepOrderInfoModal.this.hashCode())
          finish();
      } else if (intent.hasExtra("order_id")) {
        long order_id = intent.getExtras().getLong("order_id");
        if (orderDAO.id == order_id)
          finish();
      }
    }
  };
}
