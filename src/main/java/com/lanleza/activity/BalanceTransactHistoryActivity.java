/*
 * Shows the cash or working balance and a paginated transaction history that loads by
 * pull-to-refresh and by scrolling to the bottom. A refresh requests everything from the start up
 * to the current page in one call, while reaching the end requests one more page of LIMIT_COUNT
 * items at limitOffset. iqTransactionHistory is non-null while a request runs,
 * flagAppendingTransactionHistory tells the shared result handlers which mode to finish, and
 * flagAllDataLoaded stops further page requests. The offset, that flag and the loaded list survive
 * recreation through the saved instance state.
 */
package com.lanleza.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.commands.drivers.IQTransactionHistory;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.TransactionHistory;
import com.cytebex.datalayer.entity.TransactionHistoryResponse;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.google.api.models.Country;
import com.lanleza.adapter.TransactionHistoryAdapter;
import com.lanleza.taxi.R;

import java.util.ArrayList;

/**
 * Баланс транзакции
 */
public class BalanceTransactHistoryActivity extends AbstractActivity implements IQWebServiceProtocol, PullToRefreshBase.OnRefreshListener<ListView> {
   	
   	/**
   	 * Page size for appended loads, and the amount added to limitOffset for each page.
   	 */
   	static final int LIMIT_COUNT = 10;
   	
   	/**
   	 * Set from the "isWorkingBalance" intent extra; selects balance_earned over balance, the card
   	 * over the cash balance in responses, and is passed to the request and to the details screen.
   	 */
   	boolean isWorkingBalance;
   	
	PullToRefreshListView transactionHistoryListView;
	TransactionHistoryAdapter transactionHistoryAdapter;

	private ArrayList<TransactionHistory> transactionHistoryList = new ArrayList<TransactionHistory>();
	/**
	 * Non-null while a history request is in flight; the scroll listener starts no new page while
	 * it is set.
	 */
	private IQTransactionHistory iqTransactionHistory;
	
	/**
	 * True while an appended page is loading with the footer shown; it switches
	 * loadTransactionHistory and the result handlers to page mode.
	 */
	boolean flagAppendingTransactionHistory;
   	
   	@Override
   	public void onCreate(Bundle saveInstance) {
       super.onCreate(saveInstance);
       setContentView(R.layout.balance_transact_history_activity);

       // Runs before onInitListView so the adapter is built on the restored list rather than the
       // empty default.
       onRestoreInstanceStateFromOnCreateCalling(saveInstance);
       setTitle("История транзакций");
   	   isWorkingBalance = getIntent().getBooleanExtra("isWorkingBalance", false);
   	   onInitBalance();
   	   onInitListView();
   	   
   	   // Only a fresh start triggers the initial load; after recreation the restored list is shown
   	   // as it is.
   	   final boolean isFirstOnCreate = saveInstance == null;
   	   if (isFirstOnCreate)
   		   transactionHistoryListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								transactionHistoryListView.setRefreshing();
								// the pull-to-refresh library's setRefreshing() calls no OnRefreshListener
								onRefresh(transactionHistoryListView);
							}
				   		}, 50);
   	}
   	
   	public void onRestoreInstanceStateFromOnCreateCalling(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		limitOffset = savedInstanceState.getInt("limitOffset");
    		flagAllDataLoaded = savedInstanceState.getBoolean("flagAllDataLoaded");
    		transactionHistoryList = savedInstanceState.getParcelableArrayList("transactionHistoryList");
    	}
    }
   	
   	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("limitOffset", limitOffset);
		savedInstanceState.putBoolean("flagAllDataLoaded", flagAllDataLoaded);
		savedInstanceState.putParcelableArrayList("transactionHistoryList", transactionHistoryAdapter.getAll());
	    super.onSaveInstanceState(savedInstanceState);
	}
   	
   	@Override
   	public void onDestroy() {
   		abortTransactionHistoryRequest();
   		super.onDestroy();
   	}

	TextView balanceFractionalBefore;
	TextView balanceFractionalAfter;
	
   	void onInitBalance() {
    	((TextView) findViewById(R.id.balanceLabelTV)).setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
    	balanceFractionalBefore = (TextView) findViewById(R.id.balanceFractionalBefore);
    	balanceFractionalAfter = (TextView) findViewById(R.id.balanceFractionalAfter);
    	balanceFractionalBefore.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);
    	balanceFractionalAfter.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);

        AuthInfo authInfo = User.get(getContext());
        // The starting value comes from the stored user info; successResult later overwrites it
        // with the balance from each response.
        final float balanceValue = isWorkingBalance ? authInfo.balance_earned : authInfo.balance;

        setBalanceValueByFractionalLogic(balanceValue);
    }
   	
   	void setBalanceValueByFractionalLogic(float balanceValue) {
   		// Example: -0.5 gives "-0" here, because the sign comes from the value and not from the
   		// truncated integer part, followed by ".50" and the currency symbol; 12.3 gives "12" and
   		// ".30".
   		balanceFractionalBefore.setText((balanceValue < 0 ? "-" : "") + Math.abs((int) balanceValue));
        balanceFractionalAfter.setText("." + getFractionalAfter(balanceValue) + " " + Country.getCountryBySharedPref(getContext()).currency.symbol);

        // Zero and positive balances are green, negative ones red.
        int color = Color.parseColor(balanceValue >= 0 ? "#" + "078405" : "#" + "af0606");
        balanceFractionalAfter.setTextColor(color);
        balanceFractionalBefore.setTextColor(color);
   	}
   	
   	/**
   	 * Rounds the fractional part to hundredths and pads it to two digits: 3.456 gives 45.6,
   	 * rounded to 46; 0.05 gives 5, formatted as "05"; -1.25 gives "25".
   	 */
   	public  String getFractionalAfter(double totalPrice) {
        // Дробная часть без знака: знак уже выводится в целой части
        String decimal = String.format("%02d", Math.abs(Math.round((totalPrice - (int) totalPrice) * 100)));
        return decimal;
    }

   	//==== PullToRefresh ===============
	void onInitListView() {
    	transactionHistoryListView = (PullToRefreshListView) findViewById(R.id.transactionHistoryListView);
    	transactionHistoryAdapter = new TransactionHistoryAdapter(getContext(), transactionHistoryList);
    	transactionHistoryListView.setAdapter(transactionHistoryAdapter);
    	transactionHistoryListView.setOnRefreshListener(this);
    	transactionHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				final int totalItemCountWithoutHeadersAndFooters = totalItemCount
						- transactionHistoryListView.getRefreshableView().getFooterViewsCount()
						- transactionHistoryListView.getRefreshableView().getHeaderViewsCount();
				// Loading is triggered when the last visible row is the last item and the list
				// holds at least one real row besides header and footer views, so an empty list
				// does not page.
				boolean flagNeedLoading = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCountWithoutHeadersAndFooters > 0;
				
				if (flagNeedLoading) {
					// No page is requested once all data is loaded, while any request runs, or
					// while a page is already appending.
					boolean flagIsNeedLoading = !flagAllDataLoaded && iqTransactionHistory == null;
					
					if (flagIsNeedLoading && !flagAppendingTransactionHistory) {
						flagAppendingTransactionHistory = true;
						// The offset advances before the request, so the first appended page asks
						// with offset 10 and count 10; errorResult steps it back if the page
						// fails.
						limitOffset +=  LIMIT_COUNT;
						showLoadingFooter();
				   		loadTransactionHistory();						
					}
				}
			}
		});
    	
    	transactionHistoryListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicked positions include the header views; subtracting them gives the adapter
				// index, and positions past the adapter's items, such as the loading footer, are
				// ignored.
				position = position - transactionHistoryListView.getRefreshableView().getHeaderViewsCount();
				
				if (position < transactionHistoryAdapter.getCount()) {
					TransactionHistory item = transactionHistoryAdapter.getItem(position);
					startActivity(new Intent(getContext(), DetailsTransactionActivity.class)
					.putExtra("transactionHistory", item)
					.putExtra("isWorkingBalance", isWorkingBalance));
				}
			}
    		
		});
    	
    	LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated once, then added and removed as the loading footer by showLoadingFooter and
    	// hideLoadingFooter.
    	footerView = layoutInflater.inflate(R.layout.base_list_item_loading_footer, null, false);
    	
    	transactionHistoryListView.getRefreshableView().setFooterDividersEnabled(true);
    	transactionHistoryListView.getRefreshableView().setHeaderDividersEnabled(true);
    }

	//========================
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh cancels any running request; if a page was appending, its footer is hidden and
		// the flag cleared so the reload below runs in full mode.
		abortTransactionHistoryRequest();
		if (flagAppendingTransactionHistory) {
			hideLoadingFooter();
			flagAppendingTransactionHistory = false;
		}
   		loadTransactionHistory();
	}
	
	public void loadTransactionHistory() {
		iqTransactionHistory = new IQTransactionHistory(this);

		if (flagAppendingTransactionHistory) {						
			iqTransactionHistory.start(limitOffset, LIMIT_COUNT, isWorkingBalance, this);
		} else {
			// Full mode reloads everything shown so far in one call: with limitOffset 20 it asks
			// from 0 for 30 items, keeping the current page count after a refresh.
			iqTransactionHistory.start(0, limitOffset + LIMIT_COUNT, isWorkingBalance, this);
		}
	}
	
	//========================
	@Override
	public void successResult(IQWebService sender, EntityObject entityObject) {
		// Clearing the request reference lets the scroll listener ask for the next page again.
		iqTransactionHistory = null;

		// The balance labels are refreshed from the response, using the card balance for the
		// working balance and cash otherwise.
		TransactionHistoryResponse transactionHistoryResponse = (TransactionHistoryResponse) entityObject;

        // Заполнения баланса
        setBalanceValueByFractionalLogic(isWorkingBalance ? transactionHistoryResponse.balances.card : transactionHistoryResponse.balances.cash);

		// A short full reload means the end was reached: with limitOffset 20, 25 items is fewer
		// than 30, so paging stops; in append mode, fewer than LIMIT_COUNT new items stops it, and
		// the new items are added to the end.
		if (!flagAppendingTransactionHistory) {
			flagAllDataLoaded = transactionHistoryResponse.history.size() < limitOffset + LIMIT_COUNT;
			transactionHistoryAdapter.setAll(transactionHistoryResponse.history);
		} else {
			// Что бы лишний раз не ходить на сервер
			flagAllDataLoaded = transactionHistoryResponse.history.isEmpty() || transactionHistoryResponse.history.size() < LIMIT_COUNT;
			transactionHistoryAdapter.addAll(transactionHistoryResponse.history);
		}

		onFinishResult();
	}

	@Override
	public void errorResult(IQWebService sender, int errorCode, String message) {
		iqTransactionHistory = null;
		// A failed page undoes the offset advance made by the scroll listener, so the same page is
		// tried again on the next scroll.
		if (flagAppendingTransactionHistory)
			limitOffset -= LIMIT_COUNT;
		onFinishResult();
		alert(message);
	}
	
	/**
	 * Ends whichever loading indicator the current mode uses: the pull-to-refresh spinner for a
	 * full reload, or the footer for an appended page, which also leaves append mode.
	 */
	private void onFinishResult() {
		if (!flagAppendingTransactionHistory) {
			transactionHistoryListView.onRefreshComplete();
		} else {
			hideLoadingFooter();
			flagAppendingTransactionHistory = false;
		}
	}
	
	//==== Pagination ==================
	boolean flagAllDataLoaded = false;
	boolean flagLoadingData = false;
	
	/**
	 * Offset of the last page requested in append mode; 0 until the first page is appended, and
	 * saved with the loaded list.
	 */
	int limitOffset = 0;
	
	private View footerView;
	
	protected void showLoadingFooter() {
		transactionHistoryListView.getRefreshableView().addFooterView(footerView);
	}

	protected void hideLoadingFooter() {
		transactionHistoryListView.getRefreshableView().removeFooterView(footerView);
	}
	
	//==================================
	
	private void abortTransactionHistoryRequest() {
		if (iqTransactionHistory != null) {
			iqTransactionHistory.close();
			iqTransactionHistory = null;
		}
	}

}
