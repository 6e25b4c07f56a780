/*
 * Base screen for the taxi app's activities: it logs each lifecycle step, keeps the screen awake
 * while the activity exists, wires shared header buttons on every resume, and builds a cached
 * pop-up menu whose items open screens, share links, sign out or exit. It also groups helpers used
 * across screens: alert dialogs, starting and stopping the order-parsing and taximeter services,
 * task inspection and dp/pixel conversion. After sign-in, postAuth saves the credentials and then
 * checkActiveAndSleepOrders reads the local database on a worker thread, arms alarms for sleeping
 * orders and returns to the UI thread to open either the active order or the order list.
 * Subclasses inherit the preferences handle sp, the cached quickAction and the REQUEST_SELECT_CITY
 * code.
 */
package com.lanleza.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.AbstractApplication;
import com.cytebex.activity.DataLayerActivity;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.db.DatabaseManager;
import com.cytebex.gcm.GCMAvailable;
import com.cytebex.google.api.activity.CityAutoCompleteActivity;
import com.lanleza.alarm.CheckSleepOrdersAlarm;
import com.lanleza.alarm.SleepOrderAlarmReceiver;
import com.lanleza.dialog.PhoneList;
import com.lanleza.quick.ActionItem;
import com.lanleza.quick.QuickAction;
import com.lanleza.taxi.OrderParsingBinder;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;
import com.lanleza.taxi.ServiceTools;
import com.lanleza.taximeter.TaxometerService;

import java.util.Date;
import java.util.List;

import org.acra.ACRA;

/**
 * Abstract so that each concrete screen supplies its own layout; header controls are looked up by
 * id in onResume, so a layout may omit any of them and that control is simply not wired.
 */
public abstract class AbstractActivity extends DataLayerActivity {

    /**
     * Tag used only by the task-dump helpers below; the lifecycle logs use their own fixed tag.
     */
    private static final String LOG_TAG = "DEBUG";
    /**
     * Looked up again in every onResume, so it reflects the layout that is current when the screen
     * comes back to the front.
     */
    protected ImageView imageViewCheckProfile = null;

    /**
     * Default shared preferences, assigned in onCreate; subclasses must not read it before calling
     * super.onCreate.
     */
    protected SharedPreferences sp;
    /**
     * Public so that other classes can show the same connection error text.
     */
    public static final String NO_HAS_INTERNET_CONNECTION_ERROR_MESSAGE = "Произошла ошибка. Для продолжения убедитесь, что интернет-подключение активно";

    protected ImageButton imageBackButton;
    /**
     * Request code passed to startActivityForResult by showSelectLocalityActivity;
     * onActivityResult here ignores every result, so a subclass must override it to handle the
     * chosen city.
     */
    protected static final int REQUEST_SELECT_CITY = 200;

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onCreate : " + shortName);
        // Keep-screen-on is added here and cleared again in onDestroy, so the flag lasts for the
        // activity's whole life and not only while it is visible.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Спящий режим
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "OnStart : " + shortName);
    }

    @Override
    public void onRestart() {
        super.onRestart();  // Always call the superclass method first
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onRestart : " + shortName);
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onResume : " + shortName);
        // Header wiring runs on every resume rather than once in onCreate, so that views from a
        // layout set after onCreate are also found.
        imageViewCheckProfile = ((ImageView)findViewById(R.id.check_taxi));
        if(imageViewCheckProfile != null) {
            // The toggle shows the map button on the order list and the list button everywhere
            // else, so the user can switch between the two main screens from any screen.
            if(!(this instanceof OrderListActivity)) {
                imageViewCheckProfile.setBackgroundResource(R.drawable.btn_on_list);
                imageViewCheckProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), OrderListActivity .class);
                        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the back stack
                        // and drops the screens above it, instead of stacking another copy of the
                        // target.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            } else {
                imageViewCheckProfile.setBackgroundResource(R.drawable.btn_on_map);
                imageViewCheckProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), DriversMap.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            }
        }

        // The back arrow in the header goes through onBackPressed, so it behaves exactly like the
        // hardware back key, including any subclass override.
        imageBackButton = (ImageButton)findViewById(R.id.imageButtonTopBeck);
        if(imageBackButton != null) {
            imageBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // The header menu button and the hardware menu key in onKeyDown both open the same cached
        // pop-up.
        ImageButton button = (ImageButton) findViewById(R.id.btnMenu);
        if( button      != null ){
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showQuickAction();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onPause : " + shortName);
    }

    @Override
    public void onStop() {
        super.onStop();
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onStop : " + shortName);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds a fixed entry before calling super, so the bundle handed to the framework is never
        // empty.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Walks the view tree depth first and detaches each background drawable's callback. Each
     * ViewGroup's children are handled before it is emptied, so after a call on a root view the
     * whole tree below it has no children left.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if ( view instanceof  ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String shortName = getComponentName().toShortString();
        Log.d("AbstractActivity", "onDestroy : " + shortName);
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the menu key, so the system's own options menu is never opened.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showQuickAction();
            return true;
        }

        // Allow the system to handle special key codes (e.g. "BACK" or "DPAD_CENTER".
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pop-up is anchored to the menu button, so on a layout without btnMenu nothing is shown,
     * even from the menu key. The isFinishing check keeps a window from being attached to an
     * activity that is closing.
     */
    public void showQuickAction() {
        View anchor = findViewById(R.id.btnMenu);
        if (anchor != null && !isFinishing()) {
            getQuickAction().show(anchor);
            getQuickAction().setAnimStyle(4);
        }
    }

    /**
     * Action ids only need to be distinct, because the click listener matches on them. The order
     * shown in the menu comes from the order of the addActionItem calls, not from these numbers.
     */
    private static final int ID_EXIT = 5;
    private static final int ID_ACTIVE_ORDERS = 1;
    private static final int ID_PROFILE = 2;
    private static final int ID_SETTINGS = 3;
    private static final int ID_REVIEWS = 4;
    private static final int ID_CALL = 6;
    private static final int ID_SHARE = 7;
    private static final int ID_PROVISIONAL_ORDERS = 8;
    private static final int ID_EXIT_ACCOUNT = 9;
    private static final int ID_HISTORY_OFFERS = 10;

    protected QuickAction quickAction = null;

    /**
     * Builds the menu lazily on first use and then returns the same instance from the field.
     */
    public QuickAction getQuickAction() {

        if (this.quickAction != null) {
            return this.quickAction;
        }

        ActionItem miProvisionalOrders  = new ActionItem(ID_PROVISIONAL_ORDERS, "Пред. Заказы", getResources().getDrawable(R.drawable.timer_icon));
        ActionItem miActiveOrders       = new ActionItem(ID_ACTIVE_ORDERS, "Активные", getResources().getDrawable(R.drawable.timer_icon));
        ActionItem miHistoryOffers      = new ActionItem(ID_HISTORY_OFFERS, "История", getResources().getDrawable(R.drawable.menu_review));
        ActionItem miProfile            = new ActionItem(ID_PROFILE, "Профиль", getResources().getDrawable(R.drawable.menu_profile)); // menu_profile
        ActionItem miSettings           = new ActionItem(ID_SETTINGS, "Настройки", getResources().getDrawable(R.drawable.menu_settings)); // menu_settings
        ActionItem miReviews            = new ActionItem(ID_REVIEWS, "Отзывы", getResources().getDrawable(R.drawable.menu_review));
        ActionItem miCall               = new ActionItem(ID_CALL, "Call-Центр", getResources().getDrawable(R.drawable.menu_call)); // menu_call
        ActionItem miShare              = new ActionItem(ID_SHARE, "Поделиться", getResources().getDrawable(R.drawable.menu_profile)); // menu_profile
        ActionItem miExitAccount        = new ActionItem(ID_EXIT_ACCOUNT, "Выйти из акк", getResources().getDrawable(R.drawable.menu_exit)); // menu_exit
        ActionItem miExit               = new ActionItem(ID_EXIT, "Выход", getResources().getDrawable(R.drawable.menu_exit)); // menu_exit

        // The menu is built once and cached. Active-order, offer-history, profile and
        // provisional-order items are added only if a user is signed in when it is first built. A
        // later sign-in does not add them until quickAction is reset to null.
        quickAction     = new QuickAction(this, 1);

        // A null AuthInfo means no one is signed in. The signed-out menu keeps only settings,
        // reviews, call centre, share, sign-out and exit.
        AuthInfo autObject = User.get(this);
        if (autObject != null) {
            quickAction.addActionItem(miActiveOrders);
            quickAction.addActionItem(miHistoryOffers);
            quickAction.addActionItem(miProvisionalOrders);
            quickAction.addActionItem(miProfile);
        }
        quickAction.addActionItem(miSettings);
        quickAction.addActionItem(miReviews);
        quickAction.addActionItem(miCall);
        quickAction.addActionItem(miShare);
        quickAction.addActionItem(miExitAccount);
        quickAction.addActionItem(miExit);

        // Прослушиваем
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_EXIT) {
                    exitApplication();
                 } else if (actionId == ID_PROFILE) {
                    showProfile();
                } else if (actionId == ID_ACTIVE_ORDERS) {
                    showActiveOrders();
                } else if (actionId == ID_HISTORY_OFFERS) {
                    showHistoryOffers();
                }  else if (actionId == ID_SETTINGS) {
                    showSettings();
                } else if (actionId == ID_REVIEWS) {
                    // The string passed in is the package id followed by an extra query parameter,
                    // appended after "details?id=" in the store URI.
                    goToMarketActionView(getActivity(), "com.lanleza.taxi&reviewId=0");
                } else if (actionId == ID_CALL) {
                    showListPhoneNumbers();
                } else if (actionId == ID_SHARE) {
                    shareLinkApp();
                } else if (actionId == ID_PROVISIONAL_ORDERS) {
                    showProvisionalOrders();
                } else if (actionId == ID_EXIT_ACCOUNT) {
                    // Sign-out asks for confirmation with a Cancel button. Only on OK does it
                    // clear the saved auth, ask both services to stop, empty four local tables,
                    // reset the push-token "saved on server" flag and return to the entry screen.
                    alert("Внимание! Так как выход из аккаунта подразумевает собой полную очистку Ваших персональных данных в приложении (заказы, данные таксометра, другие), необходимо подтвердить операцию. Продолжить?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Clear Auth
                            User.clearSharedPref(getContext());
                            // Отключение сервисов
                            shutdownAllServices();
                            // Clear Database
                            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                            // Deletes the rows but keeps the tables; the openDatabase call is
                            // matched by the closeDatabase call that follows.
                            db.execSQL("DELETE FROM session");
                            db.execSQL("DELETE FROM order_location");
                            db.execSQL("DELETE FROM orders");
                            db.execSQL("DELETE FROM notification");
                            DatabaseManager.getInstance().closeDatabase();
                            // Clear GCM Token
                            final GCMAvailable gcmAvailable = new GCMAvailable(getContext());
                            gcmAvailable.resetSaveOnServerFlag(getContext());
                            // CLEAR_TOP removes any screens stacked above an existing entry
                            // screen. This activity is finished before the entry screen is
                            // launched.
                            Intent intent = new Intent(getBaseContext(), EnterActivity.class);
                            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            finish();
                            startActivity(intent);
                        }
                    }, true);
                }
            }
        });

        return this.quickAction;
    }

    public static void goToMarketActionView(Activity act, String id_action) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id_action));
            act.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id_action));
            act.startActivity(intent);

        }

    }

    /**
     * Signed-out users can share only the client app's store link. Signed-in users choose in a
     * dialog between a referral link and that same store link.
     */
    private void shareLinkApp() {


        AuthInfo autObject = User.get(getContext());
        if (autObject == null) {
            publish("https://play.google.com/store/apps/details?id=com.alf.clienttaxi");
        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle("IQ Taxi");
            builder.setMessage(Html.fromHtml("Выберите какой ссылкой ссылкой поделиться"));

            builder.setPositiveButton("Реферальной", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    _safe_dismiss(dialog);
                    String urlPattern = "http://taxi-service.example/ref/";

                    // The referral link is the fixed prefix followed by the signed-in user's id,
                    // so a user with id 42 shares the prefix ending in "42".
                    publish(urlPattern + autObject.id);
                }
            });

            builder.setNegativeButton("Google Play Client", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    _safe_dismiss(dialog);
                    String urlPattern = "https://play.google.com/store/apps/details?id=com.alf.clienttaxi";
                    publish(urlPattern);
                }
            });

            // The dialog is shown only while the activity is not finishing, the same guard used by
            // the alert helpers.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Sends the text through the system share chooser, so the user picks the target app each time.
     */
    void publish(String urlPtttern) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, urlPtttern);
        startActivity(Intent.createChooser(i, "Поделиться с друзьями..."));
    }

    /**
     * Protected so that subclasses can reach the phone list from their own controls, not only from
     * the menu.
     */
    protected void showListPhoneNumbers() {
        Intent intent = new Intent(this, PhoneList.class);
        startActivity(intent);

    }

    /**
     * SINGLE_TOP stops a second settings screen being started when one is already on top.
     */
    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens the active-orders screen only for a signed-in user; otherwise it shows the
     * not-signed-in alert.
     */
    private void showActiveOrders() {

        AuthInfo autObject = User.get(this);
        if (autObject != null) {
            Intent intent = new Intent(this, ActiveOrdersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            alert("Вы не авторизованы в системе");
        }

    }

    /**
     * Follows the same sign-in gate as showActiveOrders, for the offer history list.
     */
    private void showHistoryOffers() {

        AuthInfo autObject = User.get(this);
        if (autObject != null) {
            Intent intent = new Intent(this, OfferHistoryListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            alert("Вы не авторизованы в системе");
        }

    }

    /**
     * Provisional orders are the ones stored with status "sleep"; this opens their list for a
     * signed-in user.
     */
    private void showProvisionalOrders() {

        AuthInfo autObject = User.get(this);
        if (autObject != null) {
            Intent intentSleepList = new Intent(this, SleepOrderActivity.class);
            intentSleepList.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentSleepList);
        } else {
            alert("Вы не авторизованы в системе");
        }

    }

    /**
     * Protected so that subclasses can open the profile too; it uses the base context but
     * otherwise matches the other gated screens.
     */
    protected void showProfile() {

        AuthInfo autObject = User.get(this);
        if (autObject != null) {
            Intent intentProfile = new Intent(getBaseContext(), ProfileActivity.class);
            intentProfile.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intentProfile);
        } else {
            alert("Вы не авторизованы в системе");
        }

    }
    //***************** Exit Methods *******************/
    protected void exitApplication() {

        // On the entry, order list or index screens, or when this activity is the root of its
        // task, the screen just finishes. Otherwise it returns to the order list with the withExit
        // extra, and CLEAR_TOP removes the screens in between. Services are asked to stop in every
        // case.
        boolean isIndexOfEnterScene = (this instanceof EnterActivity);
        isIndexOfEnterScene = isIndexOfEnterScene || this instanceof OrderListActivity;
        isIndexOfEnterScene = isIndexOfEnterScene || this instanceof IndexActivity;

        if (isIndexOfEnterScene) {
            finish();
        } else if (isTaskRoot()) {
            finish();
        } else {
            Intent intent = new Intent(getBaseContext(), OrderListActivity.class);
            intent.putExtra("withExit", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }

        shutdownAllServices();
    }

    /**
     * These return this, so code inside anonymous listeners, where this is the listener, can still
     * reach the activity.
     */
    protected Context getContext() {
        return this;
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * Answers the route-display query from the parent class with false for every subclass that
     * does not override it.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    //*************************** Alert Methods ***********************/
    public void toast(CharSequence message) {
        // Long-duration toast; shortToast below is the same with the short duration.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
    public void shortToast(CharSequence message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    //*************************** Alert Methods ***********************/
    public void alert(CharSequence message) {
        // Each shorter overload fills in one default and forwards: no listener, then no Cancel
        // button, then the label "OK".
        alert(message, null);
    }

    public void alert(CharSequence message, final DialogInterface.OnClickListener dialogOnClickListener) {
        alert(message, dialogOnClickListener, false);
    }


    public void alert(CharSequence message, final DialogInterface.OnClickListener dialogOnClickListener, boolean withNegativeBtn) {

        alert(message, "OK", dialogOnClickListener, withNegativeBtn);
    }

    /**
     * The positive button dismisses the dialog first and then calls the caller's listener, if one
     * was given. Cancel only dismisses. Nothing is shown while the activity is finishing, so the
     * listener can never run in that case.
     */
    public void alert(CharSequence message, String labelOkButton, final DialogInterface.OnClickListener dialogOnClickListener, boolean withNegativeBtn) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IQ Taxi");
        builder.setMessage(message);
        builder.setPositiveButton(labelOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                _safe_dismiss(dialog);
                if (dialogOnClickListener != null)
                    dialogOnClickListener.onClick(dialog, id);
            }
        });

        if (withNegativeBtn) {
            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    _safe_dismiss(dialog);
                }
            });
        }
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Both OK and cancelling with back or an outside touch finish the activity, so the user cannot
     * stay on this screen after the message.
     */
    public void alertFinish(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IQ Taxi");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                _safe_dismiss(dialog);
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * OK runs the caller's listener without finishing, while cancelling finishes.
     * showSelectLocalityActivity relies on this, so that dismissing the city prompt leaves the
     * screen.
     */
    public void alertFinishWithCancel(String message, final DialogInterface.OnClickListener dialogOnClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IQ Taxi");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                _safe_dismiss(dialog);
                if (dialogOnClickListener != null)
                    dialogOnClickListener.onClick(dialog, id);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Does nothing while finishing or when given null, and ignores any exception thrown by
     * dismiss.
     */
    protected void _safe_dismiss(DialogInterface dInterface) {
        if (!isFinishing() && dInterface != null) {
            try {
                dInterface.dismiss();
            } catch (Exception e) {}
        }
    }

    /****** Parsing Service ******/
    protected OrderParsingBinder mBinder = null;
    /**
     * Created when the activity is constructed, so it is bound to the thread that builds the
     * activity, normally the main thread.
     */
    final Handler handler = new Handler();

    /**
     * Instance shortcut for a non-passive start using this activity as the context.
     */
    public boolean startParsingOrdersService() {
        return startParsingOrdersService(this);
    }

    public static boolean startParsingOrdersService(Context context) {
        return startParsingOrdersService(context, false);
    }
    public static boolean startParsingOrdersService(Context context, boolean isPassive) {

        // Returns true only when this call actually started the service. If it is already running,
        // no intent is sent, so a new isPassive value does not reach it.
        boolean isNotRunningService = !ServiceTools.isServiceRunning(OrderParsingService.class.getName(), context);
        if (isNotRunningService) {
            Intent startService = new Intent(context, OrderParsingService.class);
            startService.putExtra("isPassive", isPassive);
            context.startService(startService);
        }

        return isNotRunningService;
    }

    /**
     * Asks both the parsing service and the taximeter service to stop; used by exit and sign-out.
     */
    public void shutdownAllServices() {
        stopParsingOrdersService();
        stopTaximeterService();
    }

    /**
     * Static form for callers that have a Context but no activity.
     */
    public static void stopParsingOrdersService(Context context) {
        context.stopService(new Intent(context, OrderParsingService.class));
    }

    public void stopParsingOrdersService() {
        stopService(new Intent(this, OrderParsingService.class));
    }

    public void sendStopParsingProcessBroadcastInOrderParsingService() {
        sendStopParsingProcessBroadcastInOrderParsingService(getContext());
    }

    /**
     * Broadcasts an action string rather than stopping the service, so the parsing service can
     * stop its parsing work while still running.
     */
    public static void sendStopParsingProcessBroadcastInOrderParsingService(Context context) {
        Intent intent = new Intent("com.lanleza.taxi.OrderParsingService.FORCE_STOP_PARSING_ORDERS_ACTION");
        context.sendBroadcast(intent);
    }

    public void stopTaximeterService() {
        stopService(new Intent(this, TaxometerService.class));
    }
    /*****  Utils  ******/

    public boolean isRunningActivity(Class<?> className) {
        // Compares the class name, ignoring case, against the root activity of each running task
        // only, so an activity sitting higher in a task does not count. It logs details of the
        // first match and stops there.
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(Integer.MAX_VALUE);

        boolean isRunningService = false;
        String needClass = className.getName();
        for (ActivityManager.RunningTaskInfo task : tasks)  {
            String currentClass = task.baseActivity.getClassName();
            if (needClass.equalsIgnoreCase(currentClass)) {
                isRunningService = true;
                Log.d(LOG_TAG, "------------------");
                Log.d(LOG_TAG, "Count: " + task.numActivities);
                Log.d(LOG_TAG, "Root: " + task.baseActivity.flattenToShortString());
                Log.d(LOG_TAG, "Top: " + task.topActivity.flattenToShortString());
                break;
            }
        }
        return isRunningService;
    }

    /**
     * Logs every running task whose root component's short name starts with the app's package
     * prefix.
     */
    public static void showInfoTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(Integer.MAX_VALUE);


        for (ActivityManager.RunningTaskInfo task : tasks)  {
            if (task.baseActivity.flattenToShortString().startsWith("com.lanleza.taxi")) {
                Log.d(LOG_TAG, "------------------");
                Log.d(LOG_TAG, "Count: " + task.numActivities);
                Log.d(LOG_TAG, "Root: " + task.baseActivity.flattenToShortString());
                Log.d(LOG_TAG, "Top: " + task.topActivity.flattenToShortString());
            }

        }
    }

    /**
     * True as soon as any running task has a root in the app's package; returns false for an empty
     * task list.
     */
    public static boolean isHasTaskInCurrentAppliction(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(Integer.MAX_VALUE);

        boolean isActionActivity = false;
        for (ActivityManager.RunningTaskInfo task : tasks)  {
            if (task.baseActivity.flattenToShortString().startsWith("com.lanleza.taxi")) {
                isActionActivity = true;
                break;
            }
        }

        return isActionActivity;
    }

    protected boolean isHasInternetAvailable() {
        return isHasInternetAvailable(this);
    }

    public static boolean isHasInternetAvailable(Context context) {
        return true;
    }

    /*================  Go to Select City Activity =====================*/

    protected void showSelectLocalityActivity() {

        // The city picker opens only after OK and reports back through onActivityResult with
        // REQUEST_SELECT_CITY; cancelling the prompt finishes the screen.
        alertFinishWithCancel("Для использования приложения необходимо указать город", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intentCity = new Intent(getContext(), CityAutoCompleteActivity.class);
                startActivityForResult(intentCity, REQUEST_SELECT_CITY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /*================  Common Methods of Auth Service =====================*/
    protected boolean postAuth(AuthInfo autObject) {

        // The credentials are saved before the locality check, so they stay stored even when the
        // method returns false and asks for a city.
        autObject.save(getContext());

        boolean isValidJob = true;

        String userLocality = autObject.locality;
        // A null or empty locality blocks the rest of sign-in and returns false. Only with a
        // locality set is the user id attached to crash reports and push registration started.
        if ( (userLocality == null) || (userLocality.length() == 0) ) {
            isValidJob = false;
            showSelectLocalityActivity();
        } else {

            //Добавление в ACRA User Id
            ACRA.getErrorReporter().putCustomData(AbstractApplication.REPORT_USER_FIELD, String.valueOf(autObject.id));
            GCMAvailable gcmAvailable = new GCMAvailable(getContext());
            // Push registration runs only when Play Services is available, and it happens on a
            // background thread.
            if (gcmAvailable.checkPlayServices()) {
                gcmAvailable.startRegistrationInBackGroundThread(autObject.id);
            }
        }

        return isValidJob;
    }

    /*================ Active Order Methods =====================*/

    protected void checkActiveAndSleepOrders(final Location location, final int serverTime, final List<Intent> notifyIntentList) {

                            /*
                                1. Проверить есть ли активный заказ
                                2. Если его нет, то уходим на OrderListActivity
                                3. Если есть, то на стандартную Activity
                             */
        final Thread threadFindActiveOrder = new Thread(new Runnable() {
            @Override
            public void run() {

                // Database work runs on this worker thread; the open here is matched by the close
                // below, once both the order query and the alarm setup are done.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                List<Order> allActiveOrders = Order.fetchAllActiveOrders(db, getContext());
                boolean hasActiveOrders = !allActiveOrders.isEmpty();
                 if (allActiveOrders.size() > 1) {
                     // Тут нужно предложить отработку
                 }
                // When several orders are active, only the first one in the returned list is
                // opened.
                final Order activeOrder = hasActiveOrders ? allActiveOrders.get(0) : null;

                // Проверка на уснувшие заказы, и одновременная активация будильника!!!
                boolean isStartAlarm = initAlarmsForAllSleepOrders(db, getContext(), serverTime);

                DatabaseManager.getInstance().closeDatabase();

                // Переход к следующей активити выполняется в UI-потоке
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isStartAlarm) {
                            CheckSleepOrdersAlarm.setAlarm(getContext());
                        }

                        // Both branches start the parsing service. With an active order,
                        // goToActiveOrder then broadcasts the stop-parsing action, so parsing
                        // pauses while an order is in progress.
                        if (activeOrder != null) {
                            startParsingOrdersService();
                            goToActiveOrderScene(activeOrder, notifyIntentList);
                        } else {
                            startParsingOrdersService();
                            Intent intent = new Intent(getContext(), OrderListActivity.class);
                            startActivity(intent);
                            finish();

                            // The pending notification intents are broadcast only after the next
                            // screen has been started and this one finished.
                            sendBroadcastNotifyIntentList(notifyIntentList);
                        }

                    }
                });

            }
        });

        threadFindActiveOrder.start();
    }

    /**
     * Opens the order screen, closes this one, then replays the pending notification broadcasts.
     */
    private void goToActiveOrderScene(Order activeOrder, List<Intent> notifyIntentList) {
        goToActiveOrder(activeOrder);
        finish();
        sendBroadcastNotifyIntentList(notifyIntentList);
    }

    /**
     * The list must not be null; an empty list sends nothing.
     */
    private void sendBroadcastNotifyIntentList(List<Intent> notifyIntentList) {
        if (!notifyIntentList.isEmpty()) {
            for (Intent currentIntent : notifyIntentList) {
                sendBroadcast(currentIntent);
            }
        }
    }

    /**
     * Returns true whenever any sleep order exists, even if every one of them is already past, so
     * the caller still schedules the periodic checker. Per-order alarms are set only for start
     * times at or after the current second; with now = 1000 s, an order at 1500 s gets an alarm
     * and one at 900 s does not.
     */
    public static boolean initAlarmsForAllSleepOrders(SQLiteDatabase db, Context context, int server_time) {

        boolean hasSleepOrders = false;

        List<Order> allSleepOrder = Order.fetchAll(Order.class, db, "status = ?", new String[]{"sleep"}, null);
        if (!allSleepOrder.isEmpty()) {

            int currentSeconds = (int) (System.currentTimeMillis() / 1000);

            SleepOrderAlarmReceiver alarmReceiver = new SleepOrderAlarmReceiver();


            Date startDateInstance;
            for (Order orderDAO : allSleepOrder) {
                if (orderDAO.start_date >= currentSeconds) {
                    // start_date is in seconds. Multiplying by the long 1000L avoids int overflow:
                    // a current epoch time of about 1.7e9 s times an int 1000 would exceed the int
                    // range.
                    startDateInstance = new Date(orderDAO.start_date * 1000L);
                    alarmReceiver.setAlarm(context, orderDAO.getId(), startDateInstance, server_time);
                }
            }

            hasSleepOrders = true;
        }

        return hasSleepOrders;
    }

    /**
     * The order and its client travel as intent extras under "orderInfo" and "clientInfo". The
     * stop-parsing broadcast is sent right after the order screen is started.
     */
    void goToActiveOrder(Order activeOrder) {
        Intent intent = new Intent(getContext(), ProfileOrder.class);
        intent.putExtra("orderInfo", activeOrder);
        intent.putExtra("clientInfo", activeOrder.getClient());
        startActivity(intent);
        sendStopParsingProcessBroadcastInOrderParsingService();
    }

    /**
     * Scales by densityDpi / 160, the baseline density, so 10 dp on a 240 dpi screen becomes 15
     * px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    /**
     * Inverse of convertDpToPixel: 15 px on a 240 dpi screen gives 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also writes the title into the header TextView. The view is used without a null check,
        // so this may be called only when the current layout contains headerTV.
        super.setTitle(title);

        TextView heatTextView = (TextView)findViewById(R.id.headerTV);
        heatTextView.setText(title);
    }
}
