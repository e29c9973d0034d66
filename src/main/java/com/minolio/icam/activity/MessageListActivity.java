/*
 * Shows one device's stored messages merged with its recorded video files, newest first, and lets
 * the user select and delete entries. onCreate reads the "did" extra, registers as the
 * DeviceManager's message listener and runs LoadTask, which loads the messages in the background,
 * shows them, then asks the device for record files between beginCalendar and endCalendar. Each
 * file arrives through recordFileList, which counts arrivals and, once the count reaches the
 * reported total, rebuilds listData and posts to freshHandler to redraw. Pull-to-refresh moves
 * beginCalendar back a day and repeats the file query, and onDestroy clears the listener.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.adapter.MessageAdapter;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.component.PullToRefreshListView;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.MessageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MessageListActivity extends BaseActivity implements MessageListener, View.OnClickListener, PullToRefreshListView.OnRefreshListener{

	private LinearLayout loadingView;
	private PullToRefreshListView msgView;
	private MessageAdapter messageAdapter;
	/**
	 * Backs the adapter. It is rebuilt from msgListData plus recordListData once every record file
	 * of a query has arrived.
	 */
	private List<MessageModel> listData = new ArrayList<MessageModel>();
	/**
	 * Record-file entries of the query in progress; emptied after each merge into listData.
	 */
	private List<MessageModel> recordListData = new ArrayList<MessageModel>();
	/**
	 * Messages read by LoadTask, kept apart from record entries so each merge starts from them and
	 * deletions can be removed from them.
	 */
	private List<MessageModel> msgListData = new ArrayList<MessageModel>();
	private FrameLayout deleteView ;
	private TextView selectAllItem;
	private TextView deletedItem;
	/**
	 * Start of the record-file query window. Both calendars start at the moment onCreate runs, and
	 * each pull-to-refresh moves only this one back one day, so after two refreshes the window
	 * starts two days before the screen opened.
	 */
	private Calendar beginCalendar;
	private Calendar endCalendar;
	/**
	 * Parses each record file's strDate; a string in another pattern throws ParseException and
	 * leaves that entry's time unset.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Record files received so far in the current query; compared with filecount and reset to 0
	 * when they match.
	 */
	private int count = 0;
	private Device device;
	private DeviceManager deviceManager;
	/**
	 * Whether the list is in selection mode; toggled by function().
	 */
	private boolean isEdit = false;
	private boolean isSearchToday = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_screen);

		initView();
		
		beginCalendar = Calendar.getInstance();
		beginCalendar.setTime(new Date(System.currentTimeMillis()));
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(new Date(System.currentTimeMillis()));
		
		String did = getIntent().getStringExtra("did");

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before any query is sent, so the recordFileList callbacks that LoadTask's
		// query triggers reach this activity.
		deviceManager.setMessageListener(this);
		device = deviceManager.getDevice(did);
		new LoadTask().execute();
		
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setMessageListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.main_pic));
		setfunctionText(getResources().getString(R.string.model_manager_str));
		setBackText(getResources().getString(R.string.back));
		loadingView = (LinearLayout)findViewById(R.id.loading_view);
		msgView = (PullToRefreshListView)findViewById(R.id.message_view);
		messageAdapter = new MessageAdapter(this,listData);
		msgView.setAdapter(messageAdapter);
		msgView.setonRefreshListener(this);
		deleteView = (FrameLayout)findViewById(R.id.delete_view);
		selectAllItem = (TextView)findViewById(R.id.selected_all_item);
		deletedItem = (TextView)findViewById(R.id.deleted_item);
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.selected_all_item:
			// Selects every entry in listData, record entries as well as messages.
			for(MessageModel model : listData){
				model.setSelected(true);
			}
			messageAdapter.notifyDataSetChanged();
			break;
		case R.id.deleted_item:
			// With an empty list no confirmation dialog is shown.
			if(listData.size() > 0){
				showDeleteDialog();
			}
			break;
		}
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(getResources().getString(R.string.pict_del_show));
				// Snapshot of listData taken before the task starts; afterwards it holds only the
				// deleted entries that onPostExecute removes.
				final List<MessageModel> selected = new ArrayList<MessageModel>(listData);
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						// Walks a copy taken on the UI thread and keeps in it only the selected
						// entries, each after deleteMessage returns for it. listData, which backs the
						// adapter, is not touched on this thread.
						Iterator<MessageModel> iterator = selected.iterator();
						while(iterator.hasNext()){
							MessageModel model = iterator.next();
							if(model.isSelected()){
								device.deleteMessage(MessageListActivity.this, model);
							}else{
								iterator.remove();
							}
							
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						hideProgressDialog();
						// Runs on the UI thread, so the lists shrink and the adapter is told together.
						listData.removeAll(selected);
						// Removing them from msgListData too keeps the next merge in
						// recordFileList from bringing deleted messages back.
						msgListData.removeAll(selected);
						messageAdapter.notifyDataSetChanged();
					}
				}.execute();
			}
		});
		// A null listener makes Cancel just close the dialog.
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();		
	}

	@Override
	protected void function() {
		// Leaving edit mode clears every selection, so entries do not come back already selected
		// the next time.
		if(!isEdit){
			isEdit = true;
			messageAdapter.setEdit(true);
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.VISIBLE);
			setfunctionText(getResources().getString(R.string.str_cancel));
		}else{
			isEdit = false;
			messageAdapter.setEdit(false);
			for(MessageModel model : listData){
				model.setSelected(false);
			}
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.GONE);
			setfunctionText(getResources().getString(R.string.model_manager_str));
		}
	
	}

	// Newest first
	private void sort(){
		Collections.sort(listData, new Comparator<MessageModel>() {

			@Override
			public int compare(MessageModel lhs, MessageModel rhs) {
				Date date1 = new Date(lhs.getTime());
				Date date2 = new Date(rhs.getTime());
				// Arguments are reversed for descending order: times 100 and 200 compare as 200
				// before 100.
				return date2.compareTo(date1);
			}
		});
	}
	@Override
	public void recordFileList(long UserID, int filecount, String fname,
			String strDate, int size) {
		// Callbacks carrying another device's user id are ignored and do not advance count.
		if(UserID == device.getUserid()){
			count ++;
			MessageModel model = new MessageModel();
			model.setDeviceName(device.getDeviceModel().getDevName());
			model.setMessage(device.getDeviceModel().getDevName());
			model.setMsgType(2);
			model.setVideoType(1);
			model.setVideoSize(size);
			model.setDid(device.getDeviceModel().getDevID());
			Date time;
			try {
				time = format.parse(strDate);
				model.setTime(time.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			model.setPath(fname);
			recordListData.add(model);	
			// All record files of this query received: merge with messages and refresh
			if(filecount == count){
				// Rebuilding from msgListData plus this query's records, rather than appending,
				// means a widened refresh that re-reports earlier files replaces them instead of
				// duplicating them.
				listData.clear();
				count = 0;
				listData.addAll(msgListData);
				listData.addAll(recordListData);
				recordListData.clear();
				sort();
				// The adapter is refreshed through freshHandler, which was created on the main
				// thread and handles its messages there.
				freshHandler.sendEmptyMessage(0);
			}
		}
		
	}

	private class LoadTask extends AsyncTask<Void, Void, List<MessageModel>>{

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			// An unknown "did" yields an empty list; onPostExecute then finishes the activity.
			if(device == null){
				return new ArrayList<MessageModel>();
			}
			return device.queryMessageList(getApplicationContext());
		}

		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			msgListData.clear();
			msgListData.addAll(result);
			// listData is empty here, since LoadTask is started once, from onCreate.
			listData.addAll(msgListData);
			loadingView.setVisibility(View.GONE);
			sort();
			messageAdapter.notifyDataSetChanged();
			if(device == null){
				finish();
			}else{
				// Starts the record-file query whose results arrive one by one at recordFileList.
				device.getRecordFile(beginCalendar, endCalendar);
			}
		}
	}

	@Override
	public void onListViewTouch() {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onRefresh() {
		
		beginCalendar.add(Calendar.DATE, -1);
		device.getRecordFile(beginCalendar, endCalendar);
		// Closes the pull-to-refresh spinner after three seconds even if no file has arrived;
		// recordFileList sends its own redraw when the files come.
		freshHandler.sendEmptyMessageDelayed(0, 3000);

	}

	/**
	 * Code 0 is the only message handled: it ends the refresh animation and redraws the list.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				msgView.onRefreshComplete();
				msgView.requestLayout();
				messageAdapter.notifyDataSetChanged();
			}
		};
	};

}
