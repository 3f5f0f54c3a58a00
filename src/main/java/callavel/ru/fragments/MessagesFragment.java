/*
 * Shows a paged chat with one other user and lets the user send new messages. onCreateView reads
 * the uid from the arguments, requests the first page of ten messages into a new adapter, and
 * wires the list's paging listener to fetch further pages of ten at the running offset. Every page
 * is reversed before the list gets it. A separate user request fills the action bar's name, avatar
 * and online status. The send button posts the input text and, on success, appends a local copy
 * and raises the offset, which the first load, paging and sending all share through fields updated
 * in network callbacks.
 */
package callavel.ru.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.paging.listview.PagingListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.adapters.MessagesAdapter;
import callavel.ru.api.ApiMessage;
import callavel.ru.api.ApiProfile;
import callavel.ru.managers.NetworkManager;
import callavel.ru.views.PagingUpListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Chat screen with one other user, identified by mUid, passed through the constructor and kept in
 * the arguments, so an instance recreated by the system through the empty constructor reads it back.
 */
public class MessagesFragment extends SherlockFragment {

	
	/**
	 * Null until the first page arrives or the first send succeeds; either of those creates it.
	 */
	private MessagesAdapter mAdapter;
	private PagingUpListView mMessagesList;
	/**
	 * Number of messages already loaded or sent; sent as the offset of the next page request.
	 */
	private int offset = 0;
	/**
	 * Turns false once a page comes back empty; the paging listener then answers without making a
	 * request.
	 */
	private boolean mHasMoreMessages = true;
	private String mUid;
	private EditText mMessageInput;
	private Button mSendMessage;
	private ActionBar actionBar;
	/**
	 * Inflated once, in the first onStart, and kept for later starts; the user request writes the
	 * online status into this view.
	 */
	private View mActionBarView;
	
	public MessagesFragment(){}
	
	public MessagesFragment( String uid ){
		mUid = uid;
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this flag onCreateOptionsMenu is not called, and the activity's items would stay
		// on the chat screen.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// On the first start inflates a second copy of the custom bar layout, replacing the one set
		// in onCreateView; the user request later reads name and avatar from the current custom view
		// but the online status from this copy. Later starts set the same, filled copy again.
		if( mActionBarView == null )
			mActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_messages, null);
		// The host activity must be a MainActivity, or this cast throws.
		actionBar = ((MainActivity) 
	    		getActivity()).getSupportActionBar();
		
		actionBar.setCustomView(mActionBarView,
				new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		actionBar.setDisplayShowCustomEnabled(true);
		// Show the back button on ActionBar
		actionBar.setHomeButtonEnabled(true);
		
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Drops every item added so far, so the chat shows an empty menu.
		menu.clear();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the custom bar view while paused; the next onStart shows it again. actionBar is
		// already set by onCreateView or onStart.
		actionBar.setDisplayShowCustomEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must carry arguments. One built with the empty constructor and given none
		// throws here.
		mUid = getArguments().getString("uid");
		actionBar = getSherlockActivity().getSupportActionBar();
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_messages, null);

		actionBar.setCustomView(v,
				new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		actionBar.setDisplayShowCustomEnabled(true);
		// Clears any navigation tabs left on the shared action bar by another screen.
		actionBar.removeAllTabs();
	    
		View root = inflater.inflate(R.layout.messages_layout, null);
		mMessagesList = (PagingUpListView) root.findViewById(R.id.messagesList);
		
		mMessageInput = (EditText) root.findViewById(R.id.messagesNewMes);
		mSendMessage = (Button) root.findViewById(R.id.messagesSend);
		
		// On a fresh fragment this is still null, and the first page's reply sets the real
		// adapter. A recreated view gets back the adapter with the messages it already holds.
		mMessagesList.setAdapter(mAdapter);
		mMessagesList.setDividerHeight(0);
		mMessagesList.setHasMoreItems(true);
		
		mMessagesList.setPagingableListener( new PagingListView.Pagingable(){

			@Override
			public void onLoadMoreItems() {
				if( mHasMoreMessages ){
					// Asks for up to ten messages starting at offset. For example, after a first
					// page of 10 and two sends, offset is 12 and the request starts at 12.
					App.getCallaVelAPI().requestGetMessages( mUid, String.valueOf( offset ), "10", new NetworkManager.NetworkResponse(){

						@Override
						public void onResponse(Object result) {
							ArrayList<ApiMessage> message = (ArrayList<ApiMessage>)result;
						
							offset = offset + message.size();
							// Only an empty page stops paging. A page of 3 keeps it open, so one
							// more request returns 0 and then sets the flag to false.
							mHasMoreMessages = ( message.size() > 0 ) ? true : false;
							// Reversed in the same way as the first page before the list appends
							// it.
							Collections.reverse(message);
							mMessagesList.onFinishLoading( mHasMoreMessages, message , true);
							
							Log.d( "DEBUG", "getCount=" + String.valueOf( mAdapter.getCount()));
							Log.d( "DEBUG", "messages count=" + String.valueOf( message.size() ));
							
						}

						@Override
						public void onError(Object err) {
							if( err != null && err instanceof String ){
								Log.d( this.getClass().getName(), (String)err );
							}
						}});
				}
				else{
					// No request is made; the list is told there are no more items and gets no
					// page.
					mMessagesList.onFinishLoading( false, null, true);
				}
				
			}});
		
		
		// Messages are requested only for a non-empty uid; the user request below runs in any
		// case.
		if( mUid != null && !mUid.isEmpty() ){
			App.getCallaVelAPI().requestGetMessages( mUid, "0", "10", new NetworkManager.NetworkResponse(){
	
				@Override
				public void onResponse(Object result) {
					ArrayList<ApiMessage> message = (ArrayList<ApiMessage>)result;
					if( message.size() > 0 ){
						// The interlocutor is taken from element 0 before the order is reversed.
						ApiProfile profile = message.get(0).interlocutor;
						Collections.reverse(message);
						// Each non-empty first-page reply builds a fresh adapter holding only
						// these messages and sets it on the list.
						mAdapter = new MessagesAdapter(getActivity(), message);
						mAdapter.setInterlocutor( profile );
						mMessagesList.setAdapter( mAdapter );
						// The new adapter holds only this first page, so the offset starts over
						// from it.
						offset = message.size();
						mHasMoreMessages = ( message.size() > 0 ) ? true : false;
					}
					else{
						// An empty first page stops paging on the list but leaves mAdapter null
						// and mHasMoreMessages true.
						mMessagesList.setHasMoreItems( false );
					}
				}
	
				@Override
				public void onError(Object err) {
					if( err != null && err instanceof String ){
						Log.d( this.getClass().getName(), (String)err );
					}
					
				}});
		}

		App.getCallaVelAPI().requestUserGet( mUid, true, new NetworkManager.NetworkResponse() {
			
			@Override
			public void onResponse(Object result) {
				ApiProfile user = (ApiProfile)result;
				// Name and avatar come from the current custom view, and the status comes from
				// mActionBarView.
				TextView tvOnline = (TextView) mActionBarView.findViewById(R.id.abOnline );
				TextView tvname = (TextView) actionBar.getCustomView().findViewById(R.id.abName);
				ImageView avatar = (ImageView) actionBar.getCustomView().findViewById(R.id.abAvatar);
				
				// Tapping the avatar opens ProfileFragment for the same uid through
				// MainActivity.switchContent.
				avatar.setOnClickListener( new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Fragment f = new ProfileFragment( mUid );
						((MainActivity)getActivity()).switchContent(f);
					}});

				
				// user.avatar is a path appended to the fixed server address.
				App.getImageLoader().displayImage("http://www.app-backend.example" + user.avatar, 
				avatar, 
				App.getDisplayOptions());
				tvname.setText(user.name);
				
				// online is a string, and only "1" counts as online; null or any other value shows
				// the last-seen time.
				if( user.online != null && user.online.equals("1") )
					tvOnline.setText( getString(R.string.user_online) );
				else{
					Date d = new Date();
					// last_login is in Unix seconds and Date needs milliseconds, so "1400000000"
					// becomes 1400000000000. A null or non-numeric value throws
					// NumberFormatException.
					d.setTime( Long.valueOf(user.last_login) * 1000 );
					// Formats hours:minutes, then day.month.year, in the device's default time
					// zone.
					SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");
					tvOnline.setText( getString(R.string.user_last_seen) + " " + format.format(d));
				}
			}
			
			@Override
			public void onError(Object err) {
				if( err != null && err instanceof String ){
					Log.d( this.getClass().getName(), (String)err );
				}
				
			}});
		
		mSendMessage.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				final String text = mMessageInput.getText().toString();
				// An empty field sends nothing; text made only of spaces is still sent.
				if( !text.isEmpty() ){
					App.getCallaVelAPI().requestSendMessage(mUid,
							text,
							new NetworkManager.NetworkResponse(){
	
						@Override
						public void onResponse(Object result) {
							Boolean success = (Boolean) result;
							// Comparing against Boolean.TRUE treats a null result as a failure
							// rather than throwing.
							if( Boolean.TRUE.equals( success ) ){
								Toast.makeText(getActivity(), "отправилось",
										Toast.LENGTH_SHORT)
										.show();
								ApiMessage addMes = new ApiMessage();
								// The local copy is tagged with the current user's uid from
								// settings.
								addMes.uid = SettingsActivity.getStringValue("uid");
								// The text sent, not what the input field holds when the reply
								// arrives.
								addMes.message = text;
								// The timestamp is in Unix seconds, the same unit used for
								// last_login above.
								addMes.created = String.valueOf(System.currentTimeMillis() / 1000);
								
								// If no first page has arrived yet, an empty adapter is created so
								// the sent message can still be shown.
								if( mAdapter == null ){
									mAdapter = new MessagesAdapter(getActivity());									
									mMessagesList.setAdapter(mAdapter);
								}
								
								mAdapter.addItem( addMes );
								// The sent message counts toward the offset, so the next page
								// skips it. For example, 10 becomes 11 after one send.
								offset++;
								
								// The input is cleared only on success; on failure the text stays
								// for another try.
								mMessageInput.setText( "" );
							}
							else{
								Toast.makeText(getActivity(), getActivity().getString(R.string.messages_fail_send),
										Toast.LENGTH_SHORT)
										.show();
							}
						}
	
						@Override
						public void onError(Object err) {
							if( err != null && err instanceof String ){
								Log.d( this.getClass().getName(), (String)err );
							}
							// The failure toast shows whatever the error value is, including null.
							Toast.makeText(getActivity(), getActivity().getString(R.string.messages_fail_send),
									Toast.LENGTH_SHORT)
									.show();
						}});
				}
			}});
		
		return root;
	}
}
