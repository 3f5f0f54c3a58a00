/*
 * Shows one user's profile as a header above a paged wall list. It lets the viewer post to that
 * wall, follow or unfollow the user, and rate them. onCreateView wires every view and listener,
 * then loads the profile through a cached request, or starts login when no token and no uid are
 * stored. Pull-to-refresh, the paging listener, posting and the login result all share offset and
 * mHasMoreWallItems, which track how far the wall has been loaded. Titles that arrive while no
 * activity is attached are kept in activityTitle until onStart.
 */
package callavel.ru.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.paging.listview.PagingListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.MainActivity.FragmentBuildingListener;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.adapters.WallAdapter;
import callavel.ru.api.ApiProfile;
import callavel.ru.api.ApiWallItem;
import callavel.ru.managers.NetworkManager;
import callavel.ru.managers.NetworkManager.NetworkResponse;
import callavel.ru.newapi.CallaVelAPICached;
import callavel.ru.views.CountButton;
import callavel.ru.views.ExpandablePanel;
import callavel.ru.views.RecyclingImageView;
import callavel.ru.views.TextViewHeader;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment's views are created in onCreateView, so every setter and getter below needs that
 * method to have run first or it dereferences null fields.
 */
public class ProfileFragment  extends Fragment {

	private RecyclingImageView imAvatar;	
	private ExpandablePanel epPanel;
	private ExpandablePanel epWallSendPanel;
	private TextView tvName;
	private TextViewHeader thStatus;
	private TextViewHeader thInfo;
	private TextViewHeader thCountry;
	private TextViewHeader thCity;	
	private ImageView imIsMasterTerra;
	private ImageView imIsMasterBio;
	private ImageView imIsSeller;	
	private Button mWallSendBtn;
	private EditText mWallMessageText;
	private TextView tvRating;
	private View ratingLayout;
	private ImageView ivBtnWallSendExpander;	
	private CountButton cntbMaterials;
	private CountButton cntbCreatures;
	private CountButton cntbPeople;
	/**
	 * Last known follow state for mUid. The follow button reads it to choose between the add and
	 * remove requests, and it changes only when one of those requests reports success.
	 */
	private boolean isFollowing;
	private ProgressBar pbarWaiter;
	private View profileView;
	private View rootView;
	private WallAdapter mWallAdapter;
	/**
	 * Set to the inflated content each time initRatingDialog runs, and cleared when that dialog is
	 * cancelled.
	 */
	private View ratingDialogView;
	
	private PagingListView mWallListView;
	/**
	 * Holds a title received while getActivity() was null; onStart applies it once the fragment is
	 * attached again.
	 */
	private String activityTitle;
	
	private PullToRefreshLayout mPullToRefreshLayout;
	private ProgressDialog pWaiterDialog;
	
	/**
	 * Becomes false once a wall page comes back empty, which makes the paging listener stop asking
	 * the server. Pause and refresh set it back to true.
	 */
	private boolean mHasMoreWallItems = true;
	/**
	 * Count of wall items already loaded, sent as the offset of the next page. Every wall response
	 * adds its size here, and refresh and a new wall adapter reset it to 0.
	 */
	private int offset = 0;
	
	/**
	 * Request code for every login launch here; onActivityResult does not check it, so any result
	 * reaching this fragment is handled as a login result.
	 */
	public static final int LOGIN_REQUEST = 1;
	
	/**
	 * Uid whose profile is shown. An empty uid also hides the message and follow buttons, because
	 * onCreateView shows them only for a non-empty uid that differs from the stored one.
	 */
	private String mUid = "";		
	/**
	 * Full URL last passed to the image loader by setAvatar(String); stays null until that method
	 * runs.
	 */
	private String avatarUrl;
	/**
	 * Optional callback told the profile name and avatar once they load; every call checks it for
	 * null.
	 */
	private FragmentBuildingListener mFragListener;	
	
	public void setFragmentBuildingListener(FragmentBuildingListener fragListener)
	{
		this.mFragListener = fragListener;
	}
	
	/**
	 * Used when the system recreates the fragment; mUid then comes back from the arguments bundle
	 * in onCreateView.
	 */
	public ProfileFragment()
	{		
	}
	
	public ProfileFragment(FragmentBuildingListener fragListener)
	{
		this.setFragmentBuildingListener(fragListener);
	}
	
	/**
	 * The uid is kept in the arguments too, so a fragment the system recreates through the
	 * no-argument constructor reads it back in onCreateView.
	 */
	public ProfileFragment(String uid) 	
	{
		mUid = uid;
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}
	
	public ProfileFragment(String uid, FragmentBuildingListener fragListener) 	
	{
		// Delegates to the uid constructor so the arguments bundle is written before the listener
		// is stored.
		this(uid);
		this.setFragmentBuildingListener(fragListener);
	}	
	
	@Override
    public void onPause()
    {
    	super.onPause();
    	// Reset so that paging asks the server again after the fragment resumes, even if the last
    	// page was empty.
    	mHasMoreWallItems = true;
    	hideKeyboard(mWallMessageText);	
    }
	
	@Override	    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data); 
    	Log.d("DEBUG", "onActivityResult ProfileFragment");
    	// RESULT_OK is treated as a finished login whose intent carries the profile as string
    	// extras under the same keys the old API profile uses; any other result finishes the host
    	// activity.
    	if (resultCode==Activity.RESULT_OK)
    	{   
    		// The "other" extra becomes the screen title, or is kept in activityTitle for onStart
    		// when no activity is attached.
    		if (getActivity()!=null) getActivity().setTitle(data.getStringExtra("other"));
    		else activityTitle = data.getStringExtra("other");
    		setName(data.getStringExtra("name"));
			setStatus(data.getStringExtra("status_text"));
			setInfo(data.getStringExtra("info"));
			setCountry(data.getStringExtra("country"));
			setCity(data.getStringExtra("town"));
			setAvatar(data.getStringExtra("avatar"));
			setSeller(data.getStringExtra("is_seller"));
			setConsultantTerra(data.getStringExtra("is_master_terra"));
			setConsultantBio(data.getStringExtra("is_master_bio"));
			setRating(data.getStringExtra("rating"));
			hideRatingIfNeed(data.getStringExtra("is_master_terra"), data.getStringExtra("is_master_bio"), data.getStringExtra("is_seller"));
			// Counters arrive as strings and are summed in pairs, for example following "3" plus
			// followers "4" shows 7; a missing or non-numeric extra throws, which skips the
			// remaining counter and shows a toast instead.
			try
			{
				cntbPeople.setCount(Integer.valueOf(data.getStringExtra("following")) + Integer.valueOf(data.getStringExtra("followers")));
				cntbCreatures.setCount(Integer.valueOf(data.getStringExtra("creatures")) + Integer.valueOf(data.getStringExtra("equipments")));
			}
			catch (Exception e)
			{
				Toast.makeText(getActivity(), "Нужно поправить счётчики в user.login в апи, не приходят количество followers, followings и т д", Toast.LENGTH_SHORT).show();
			}
			if (mFragListener != null)
			{
				mFragListener.onFragmentReady(data.getStringExtra("name"), data.getStringExtra("avatar"));
			}
			// This wall request passes no uid, page size or offset, unlike the other wall loads.
			// Its page size is added to offset, so paging continues after these items.
			App.getCallaVelAPI().requestUserWall(new NetworkResponse(){
				@SuppressWarnings("unchecked")
				@Override
				public void onResponse(Object response) {
					ArrayList<ApiWallItem> wall = (ArrayList<ApiWallItem>)response;				
					mWallListView.setVisibility(View.VISIBLE);
					offset+=wall.size();			
					mHasMoreWallItems = (wall.size() > 0);							
					mWallListView.onFinishLoading(mHasMoreWallItems, wall, false);		
					mWallListView.setVisibility(View.VISIBLE);  			
			  		pbarWaiter.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onError(Object errInfo) {
					if (errInfo!=null && errInfo instanceof String)
					{
						Log.d(getClass().getName(), (String)errInfo);
					}					
				}
			});
    	}
    	else
    	{
    		// A cancelled or failed login closes the whole activity rather than leaving an empty
    		// profile on screen.
    		getActivity().finish();
    	}
    }
	
	@Override
    public void onStart()
    {		
		super.onStart();						
		// Applies a title stored while detached; a title set directly on the activity is not kept
		// here.
		if (activityTitle != null) getActivity().setTitle(activityTitle);		
		
	}
	
	/**
	 * Builds and shows a new rating dialog on each call, with a star bar and a comment field. OK
	 * sends the stars as a string and the comment for mUid, with an empty second argument, through
	 * the same toggle request used to check for an existing rating.
	 */
	private void initRatingDialog(Context context)
	{		
		ratingDialogView = LayoutInflater.from(context).inflate(callavel.ru.R.layout.rating_dialog_layout, null);					
		final RatingBar ratingUser = (RatingBar) ratingDialogView.findViewById(callavel.ru.R.id.ratingUser);
		final EditText ratingComment = (EditText) ratingDialogView.findViewById(callavel.ru.R.id.ratingComment);
		DialogInterface.OnClickListener negativeListener =  new Dialog.OnClickListener(){
    				@Override
    				public void onClick(final DialogInterface dialog, final int which) {
    					dialog.dismiss();
    					// Cleared on cancel; after OK the field keeps pointing at the old content
    					// until the next call replaces it.
    					ratingDialogView = null;
    				}
    			};
    	DialogInterface.OnClickListener positiveListener = new Dialog.OnClickListener(){
    				 @Override                                                                                     
   					 public void onClick(final DialogInterface dialog, final int which) {
    					float userRate = ratingUser.getRating();
    					String userComment = ratingComment.getText().toString();
    					// The answer is read as a Pair whose second value is the user's new
    					// rating. A wall post announcing the rating follows, so the dialog's
    					// outcome also shows up in the wall.
    					App.getCallaVelAPI().requestUserToogleRate(mUid,
    															  "",
    															  String.valueOf(userRate),
    															  userComment, 
    															  new NetworkManager.NetworkResponse(){
																@Override
																public void onResponse(Object response) {
																	@SuppressWarnings("unchecked")
																	Pair<String, Float> pair = (Pair<String, Float>) response;
																	tvRating.setText(String.valueOf(pair.second));
																	addWallMessage(getActivity().getString(R.string.added_rating));																	
																}

																@Override
																public void onError(Object errInfo) 
																{
																	
																	if (errInfo!=null && errInfo instanceof String)
																	{
																		Log.d(getClass().getName(), (String)errInfo);
																	}																	
																	
																}    											
    															  
    															  });
    				 }
    			};  
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    			Dialog dialog = dialogBuilder.setView(ratingDialogView)
    			                                  .setCancelable(true)
    											  .setNegativeButton(android.R.string.cancel, negativeListener)
    			  								  .setPositiveButton(android.R.string.ok, positiveListener)
    			  								  .create();
    			dialog.show();
				
	}
	
	private void addWallMessage(String message)
	{
		// Every outcome below must dismiss this dialog, since it cannot be cancelled.
		pWaiterDialog.show();
		// A true answer means the post was stored. The next request fetches one item ("1") with an
		// empty offset, and passes true to onFinishLoading, unlike the page loads, which pass
		// false.
		App.getCallaVelAPI().requestAddWallMessage(message, mUid, new NetworkResponse(){
			@Override
			public void onResponse(Object response) {
				if (response != null)
				{
					Boolean ok = (Boolean) response;
					if (ok)
					{
						App.getCallaVelAPI().requestUserWall(mUid,"1","",new NetworkResponse(){
							@SuppressWarnings("unchecked")
							@Override
							public void onResponse(Object response) {
								pWaiterDialog.dismiss();
								ArrayList<ApiWallItem> wall = (ArrayList<ApiWallItem>)response;
								Log.d("DEBUG", "count of received elements: " + String.valueOf(wall.size()) + " " + wall.get(0).message);								
								// The new post counts toward offset so the next page does not
								// repeat an item. For example, 50 loaded plus one post gives 51,
								// and the next request starts after all 51 items now in the list.
								offset+=wall.size();														
								mHasMoreWallItems = (wall.size() > 0);							
								mWallListView.onFinishLoading(mHasMoreWallItems, wall, true);	
							}

							@Override
							public void onError(Object errInfo) 
							{
								pWaiterDialog.dismiss();
								if (errInfo!=null && errInfo instanceof String)
								{
									Log.d(getClass().getName(), (String)errInfo);
								}								
							}
							
						});
					}
					else
					{
						pWaiterDialog.dismiss();
					}
				}
				else
				{
					pWaiterDialog.dismiss();
				}
			}

			@Override
			public void onError(Object errInfo) {
				pWaiterDialog.dismiss();	
				if (errInfo!=null && errInfo instanceof String)
				{
					Log.d(getClass().getName(), (String)errInfo);
				}	
			}
			
		});
	}	
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Arguments win over the constructor field, so a recreated fragment gets its uid back
    	// here.
    	if (getArguments() != null) mUid = getArguments().getString("uid");
    	
    	// One waiting dialog is shared by wall posting and the rating check; it cannot be
    	// cancelled, so each of their callbacks dismisses it.
    	pWaiterDialog = new ProgressDialog(getActivity());
    	pWaiterDialog.setIndeterminate(true);
    	pWaiterDialog.setCancelable(false);
    	pWaiterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	pWaiterDialog.setIndeterminate(true);
    	   	 
    	// rootView holds the pull-to-refresh layout, spinner and wall list, while profileView,
    	// inflated below, becomes the list's header.
    	rootView = inflater.inflate(callavel.ru.R.layout.profile_wall_layout, null);
		
		mPullToRefreshLayout =  (PullToRefreshLayout) rootView.findViewById(callavel.ru.R.id.profile_layout_main);
		// A refresh hides the list, empties the adapter and restarts paging from offset 0. It then
		// reloads the profile through the old API and, only if that answer is non-null, loads the
		// first wall page of 50 from the reset offset.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(new OnRefreshListener() {
					
					@Override
					public void onRefreshStarted(View view) {
						    pbarWaiter.setVisibility(View.VISIBLE);						
					  		mWallListView.setVisibility(View.INVISIBLE);
					  		mWallAdapter.removeAllItems();					  		 
					  		offset = 0;
					 	    mHasMoreWallItems = true;	
					 	    
					 	   App.getCallaVelAPI().requestUserGet(mUid, new NetworkManager.NetworkResponse() {
								@Override
								public void onResponse(Object response) {		
									if (response  != null)
									{
										ApiProfile p = (ApiProfile) response;
										if (getActivity() != null) getActivity().setTitle(p.other);
						        		else activityTitle = p.other;
										setName(p.name);
										setStatus(p.status_text);
										setInfo(p.info);
										setCountry(p.country);
										setCity(p.town);
										setAvatar(p.avatar);
										setSeller(p.is_seller);
										setConsultantTerra(p.is_master_terra);
										setConsultantBio(p.is_master_bio);
										setRating(p.rating);
										hideRatingIfNeed(p.is_master_terra, p.is_master_bio, p.is_seller);
										// The old API gives counts as strings, so they are parsed
										// and summed, for example creatures "2" plus equipments
										// "5" shows 7 on the creatures button.
										cntbPeople.setCount(Integer.valueOf(p.following) + Integer.valueOf(p.followers));
						        		cntbCreatures.setCount(Integer.valueOf(p.creatures) + Integer.valueOf(p.equipments));
						        		
						        		App.getCallaVelAPI().requestUserWall(mUid, "50", String.valueOf(offset), new NetworkResponse() 
						        		{											
											@SuppressWarnings("unchecked")
											@Override
											public void onResponse(Object response) 
											{
												ArrayList<ApiWallItem> wall = (ArrayList<ApiWallItem>)response;											
												offset+=wall.size();
												mHasMoreWallItems = (wall.size() > 0);							
												mWallListView.onFinishLoading(mHasMoreWallItems, wall, false);				
												endRefresh();
											}											

											@Override
											public void onError(Object errInfo) 
											{
												if (errInfo!=null && errInfo instanceof String)
												{
													Log.d(getClass().getName(), (String)errInfo);
												}		
												// Both wall outcomes, and a failed or empty profile
												// answer, show the list again and end the refresh.
												endRefresh();
											}
										});
									}
									else
									{
										endRefresh();
									}
								}

								@Override
								public void onError(Object errInfo) {
									if (errInfo!=null && errInfo instanceof String)
									{
										Log.d(getClass().getName(), (String)errInfo);
									}	
									// The refresh ends before any login screen opens, so the pull
									// indicator never stays spinning behind it.
									endRefresh();
									
									if (errInfo!=null && errInfo instanceof Integer)
					    			{
										Integer errCode = (Integer) errInfo;
										// Integer error codes 10 to 13 open the login screen, and
										// 11 also shows a login error toast; code 12, for example,
										// opens login with no toast.
										if (errCode >= 10 && errCode <= 13)
										{										
											startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);
										}
										if (errCode == 11)
										{
											Toast.makeText(getActivity(), getString(R.string.error_login_string), Toast.LENGTH_LONG).show();
										}
					    			}
									
								}
					 	   });
					 			
					}
				}).setup(mPullToRefreshLayout);
    	    	       	
    	pbarWaiter = (ProgressBar) rootView.findViewById(callavel.ru.R.id.pbarProfile);
    	mWallListView =  (PagingListView) rootView.findViewById(R.id.profileWallList);    	
    	profileView = inflater.inflate(callavel.ru.R.layout.profile_layout, null);		
		// The message and follow row appears only when viewing someone else, meaning a non-empty
		// uid that differs from the uid stored in settings.
		if (!mUid.isEmpty() && !mUid.equals(SettingsActivity.getStringValue("uid")))
		{
			View layout = profileView.findViewById(callavel.ru.R.id.profileBtnLayout);
			layout.setVisibility(View.VISIBLE);
			View sendMsgBtn = layout.findViewById(callavel.ru.R.id.btnMessage);
			final Button followBtn = (Button)layout.findViewById(callavel.ru.R.id.btnFollow);		
			sendMsgBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Fragment f = new MessagesFragment(mUid);
					((MainActivity)getActivity()).switchContent(f);					
				}
			});
			// The follow button gets its style and click handler only after this request answers,
			// so until then a tap on it does nothing. A failed request leaves it without a
			// handler.
			App.getCallaVelAPI().requestIsFollowing(mUid, new NetworkManager.NetworkResponse() {
				@Override
				public void onResponse(Object response) {
					isFollowing = (Boolean)response;
					if (isFollowing) 
					{
						followBtn.setBackgroundResource(R.drawable.border_color_brand_green);
						followBtn.setText(callavel.ru.R.string.user_following);
					}
					else
					{
						followBtn.setBackgroundResource(R.color.brand_color_green);
						followBtn.setText(callavel.ru.R.string.user_follow);
						followBtn.setTextColor(getActivity().getResources().getColor(android.R.color.white));
					}
					followBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// The click reads isFollowing at tap time, so after a successful
							// toggle the next tap sends the opposite request.
							if (isFollowing)
							{								
								App.getCallaVelAPI().requestRemoveFollowing(mUid, new NetworkManager.NetworkResponse() 
								{
									@Override
									public void onResponse(Object response) {
										boolean isSuccess = (Boolean) response;
										if (isSuccess)
										{
											Toast.makeText(getActivity(), getString(callavel.ru.R.string.user_action_unfollow), Toast.LENGTH_SHORT).show();
											isFollowing = false;
											followBtn.setBackgroundResource(R.color.brand_color_green);
											followBtn.setText(callavel.ru.R.string.user_follow);
											followBtn.setTextColor(getActivity().getResources().getColor(android.R.color.white));
										}
										else
										{
											Toast.makeText(getActivity(), getString(callavel.ru.R.string.user_action_unfollow_fail), Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onError(Object errInfo) {
										if (errInfo!=null && errInfo instanceof String)
										{
											Log.d(getClass().getName(), (String)errInfo);
										}
									}									
								});
							}
							else
							{
								App.getCallaVelAPI().requestAddFollowing(mUid, new NetworkManager.NetworkResponse() {
									@Override
									public void onResponse(Object response) {
										boolean isSuccess = (Boolean) response;
										if (isSuccess)
										{
											Toast.makeText(getActivity(), getString(callavel.ru.R.string.user_action_follow), Toast.LENGTH_SHORT).show();
											isFollowing = true;
											followBtn.setBackgroundResource(R.drawable.border_color_brand_green);
											followBtn.setText(callavel.ru.R.string.user_following);
											followBtn.setTextColor(getActivity().getResources().getColor(R.color.brand_color_green));
										}
										else
										{
											Toast.makeText(getActivity(), getString(callavel.ru.R.string.user_action_follow_fail), Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onError(Object errInfo) {
										if (errInfo!=null && errInfo instanceof String)
										{
											Log.d(getClass().getName(), (String)errInfo);
										}
									}									
								});
							}
						}
					});
					
				}

				@Override
				public void onError(Object errInfo) {
					if (errInfo!=null && errInfo instanceof String)
					{
						Log.d(getClass().getName(), (String)errInfo);
					}					
				}
				
			});			
		} 	  	
		
		// All of these views live in the header view, not in rootView, so they must be found
		// through profileView.
		tvName = (TextView) profileView.findViewById(callavel.ru.R.id.tvName);
		imAvatar = (RecyclingImageView) profileView.findViewById(callavel.ru.R.id.profile_photo);
		thStatus  = (TextViewHeader) profileView.findViewById(callavel.ru.R.id.thStatus);
		thInfo  = (TextViewHeader) profileView.findViewById(callavel.ru.R.id.thInfo);
		thCity = (TextViewHeader) profileView.findViewById(callavel.ru.R.id.thCity);
		thCountry = (TextViewHeader) profileView.findViewById(callavel.ru.R.id.thCountry);
    	thStatus.setHeader(getResources().getString(callavel.ru.R.string.th_status));
    	thInfo.setHeader(getResources().getString(callavel.ru.R.string.th_info));    	
    	thCountry.setHeader(getResources().getString(callavel.ru.R.string.th_country));
    	thCity.setHeader(getResources().getString(callavel.ru.R.string.th_city));
		imIsMasterTerra = (ImageView) profileView.findViewById(callavel.ru.R.id.ivMasterTerra);
		imIsMasterBio = (ImageView) profileView.findViewById(callavel.ru.R.id.ivMasterBio);
		imIsSeller = (ImageView) profileView.findViewById(callavel.ru.R.id.ivSeller);	
		epPanel = (ExpandablePanel) profileView.findViewById(callavel.ru.R.id.expandProfile);
		epWallSendPanel = (ExpandablePanel) profileView.findViewById(callavel.ru.R.id.expandWallSend);
		mWallSendBtn =  (Button) profileView.findViewById(callavel.ru.R.id.profileCommentSendBtn);
		mWallMessageText = (EditText) profileView.findViewById(callavel.ru.R.id.profileEditComment);
		tvRating = (TextView) profileView.findViewById(callavel.ru.R.id.profileRatingText);
		ratingLayout =  profileView.findViewById(callavel.ru.R.id.profileRatingLayout);
		ivBtnWallSendExpander = (ImageView) profileView.findViewById(callavel.ru.R.id.btnWallSend);
		cntbMaterials = (CountButton) profileView.findViewById(callavel.ru.R.id.btnMaterials);
		cntbCreatures = (CountButton)profileView.findViewById(callavel.ru.R.id.btnCreatures);
		cntbPeople = (CountButton) profileView.findViewById(callavel.ru.R.id.btnPeople);
		
		imAvatar.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) 
    		{    			
    		}
    	});		
		
		epPanel.invalidate();		
		// Marks the list as pageable from the start, so the first scroll to the end requests the
		// first page.
		mWallListView.setHasMoreItems(true);		
		mWallListView.setPagingableListener(new PagingListView.Pagingable(){
			@Override
			public void onLoadMoreItems() 
			{	
				// Pages are 50 items requested from the current offset, so after two full pages
				// offset is 100 and the third request starts there. An empty page sets
				// mHasMoreWallItems to false and stops further requests.
				if (mHasMoreWallItems)
				{					
					App.getCallaVelAPI().requestUserWall(mUid, "50", String.valueOf(offset), new NetworkResponse() {
						@SuppressWarnings("unchecked")
						@Override
						public void onResponse(Object response) {
							ArrayList<ApiWallItem> wall = (ArrayList<ApiWallItem>)response;											
							offset+=wall.size();
							mHasMoreWallItems = (wall.size() > 0);							
							mWallListView.onFinishLoading(mHasMoreWallItems, wall, false);							
						}

						@Override
						public void onError(Object errInfo) {
							if (errInfo!=null && errInfo instanceof String)
							{
								Log.d(getClass().getName(), (String)errInfo);
							}							
							// Ends the load, so a later scroll asks for this page again.
							mWallListView.onFinishLoading(true, null, false);
						}						
					});					
				}
				else
				{
					// Tells the list there is nothing more, so it stops showing its loading
					// footer.
					mWallListView.onFinishLoading(false,  null, false);
				}
			}			
		});
		
		// The header is added before setAdapter; on older Android versions a ListView rejects
		// addHeaderView once an adapter is set.
		mWallListView.addHeaderView(profileView);
		// A new adapter starts empty, so offset goes back to 0 to match it.
		mWallAdapter = new WallAdapter(getActivity(), mUid);
		offset = 0;
		mWallListView.setAdapter(mWallAdapter);
		
		// Sending reads the text before clearing it, hides the keyboard, posts the message, then
		// simulates a tap on the panel's expander handle.
		mWallSendBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String mes = mWallMessageText.getText().toString();
				mWallMessageText.getText().clear();
				hideKeyboard(mWallSendBtn);
				addWallMessage(mes);
				ivBtnWallSendExpander.callOnClick();
				
			}
		});
		
		// Expanding the send panel asks for the soft keyboard on the message field, and collapsing
		// it clears any unsent text and hides the keyboard.
		epWallSendPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
			
			@Override
			public void onExpand(View handle, View content) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mWallMessageText, 0);				
			}
			
			@Override
			public void onCollapse(View handle, View content) {
				mWallMessageText.getText().clear();
				hideKeyboard(handle);				
				
			}
		});
		
		// Each counter button opens a list for the same uid through MainActivity, which
		// getActivity() must be, and sets a matching title after the switch.
		cntbCreatures.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Fragment f = new ObjectsTabsFragment(mUid);
				((MainActivity)getActivity()).switchContent(f);
				getActivity().setTitle(callavel.ru.R.string.my_zoo);
			}
		});
		
		cntbMaterials.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Fragment f = new MaterialsFragment(mUid);
				((MainActivity)getActivity()).switchContent(f);			
				getActivity().setTitle(callavel.ru.R.string.materials);
			}
		});
		
		cntbPeople.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Fragment f = new PeopleTabsFragment(mUid);
				((MainActivity)getActivity()).switchContent(f);
				getActivity().setTitle(callavel.ru.R.string.people);
			}
		});
		
		// Tapping the rating first sends a toggle request with "1","1" and an empty comment, whose
		// answer is read as a Boolean. True sends a second toggle and shows the rating from the
		// returned Pair; false opens the rating dialog.
		ratingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pWaiterDialog.show();
				App.getCallaVelAPI().requestUserToogleRate(mUid, "1", "1", "", new NetworkResponse() {
					@Override
					public void onResponse(Object response) {
						pWaiterDialog.dismiss();
						boolean isChecked =  ((Boolean) response).booleanValue();
						if (isChecked)
						{
							App.getCallaVelAPI().requestUserToogleRate(mUid, "", String.valueOf(1), "", new NetworkManager.NetworkResponse() {										
										@Override
										public void onResponse(Object response) {
											@SuppressWarnings("unchecked")
											Pair<String, Float> pair = (Pair<String, Float>) response;
											tvRating.setText(String.valueOf(pair.second));
											Toast.makeText(getActivity(), getActivity().getString(R.string.rating_unchecked), Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(Object errInfo) 
										{											
											if (errInfo!=null && errInfo instanceof String)
											{
												Log.d(getClass().getName(), (String)errInfo);
											}																	
											
										}    											
			    															  
			    					});
						}
						else
						{
							initRatingDialog(getActivity());
						}	
					}

					@Override
					public void onError(Object errInfo) {
						pWaiterDialog.dismiss();	
						if (errInfo!=null && errInfo instanceof String)
						{
							Log.d(getClass().getName(), (String)errInfo);
						}	
					}
					
				});
			}
		});	
		
		
		// Fills the materials counter from a separate request whose answer is read as an Integer.
		App.getCallaVelAPI().requestMaterials(mUid, "1", new NetworkResponse() {
			@Override
			public void onResponse(Object response) {
				cntbMaterials.setCount((Integer) response);				
			}

			@Override
			public void onError(Object errInfo) {
				if (errInfo!=null && errInfo instanceof String)
				{
					Log.d(getClass().getName(), (String)errInfo);
				}	
				
			}			
		});
		
		mWallListView.setVisibility(View.INVISIBLE); 		
  		pbarWaiter.setVisibility(View.VISIBLE); 	  		
  		// With no token and no stored uid, login runs first; its result arrives in
  		// onActivityResult, which fills the header instead of the cached request below.
  		if (SettingsActivity.getStringValue("app_token").isEmpty() && SettingsActivity.getStringValue("uid").isEmpty())
  		{
  			startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);
  		}  		
  		else
  		{		   			   			
			// ALWAYS_EXPIRED makes another user's profile come from the network each time.
			long cachePolicy;

			// the own profile may come from a day-old cache
			if (mUid.equals(SettingsActivity.getStringValue("uid")))
				cachePolicy = DurationInMillis.ONE_DAY;
			else 
				cachePolicy = DurationInMillis.ALWAYS_EXPIRED;					
			// The newer API returns integer counters, so they are summed directly. Success hides
			// the spinner, shows the list and notifies the listener. A failure with a message
			// shows it and opens login, while a failure without one leaves the spinner showing.
			CallaVelAPICached.requestUserGet(App.getSpiceManager(), mUid, true, cachePolicy, new RequestListener<callavel.ru.newapi.ApiProfile>() {
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					if (spiceException.getMessage() != null)
					{
						Log.d(getClass().getName(), spiceException.getMessage());
						Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_SHORT).show();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);						
					}			
				}
				@Override
				public void onRequestSuccess(callavel.ru.newapi.ApiProfile profile) {
					callavel.ru.newapi.ApiProfile.ProfileResponce response = profile.response;
					Log.d("DEBUG", response.toString());
					setName(response.name);
		       		setStatus(response.status_text);
		       		setInfo(response.info);
		       		setCountry(response.country);
		       		setCity(response.town);
		       		setAvatar(response.avatar);		       		
		       		setSeller(response.is_seller);
		       		setConsultantTerra(response.is_master_terra);
		       		setConsultantBio(response.is_master_bio); 
		       		setRating(response.rating);
		       		hideRatingIfNeed(response.is_master_terra, response.is_master_bio, response.is_seller);
		       		cntbPeople.setCount(response.following + response.followers);
		       		cntbCreatures.setCount(response.creatures + response.equipments);
				
			  		pbarWaiter.setVisibility(View.INVISIBLE); 	  		
			  		mWallListView.setVisibility(View.VISIBLE); 
			  		if (mFragListener != null)
					{
						mFragListener.onFragmentReady(response.name, response.avatar);
					}
			        
				}				
			});			
  		} 		  
		return rootView;
    }
    
    /**
     * The fromView argument is ignored: the keyboard is always hidden through the message field's
     * window token, and the method returns whether it was hidden.
     */
    private boolean hideKeyboard(View fromView) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        						 Context.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(mWallMessageText.getWindowToken(), 0);
    }	
    
    /**
     * A null or empty rating hides the whole rating row. Nothing here makes it visible again, so a
     * later non-empty rating only changes the hidden text.
     */
    public void setRating(String val)
    {
    	if (val!=null && !val.isEmpty())
    	{
    		tvRating.setText(val);
    	}
    	else
    	{
    		ratingLayout.setVisibility(View.GONE);
    		ratingLayout.setVisibility(View.GONE);
    	}    	
    }
    
    /**
     * Ends a pull-to-refresh: the spinner goes and the wall shows again.
     */
    private void endRefresh()
    {
        // Shared end of every refresh path, whether the profile or wall request succeeded or
        // failed.
        pbarWaiter.setVisibility(View.INVISIBLE);
        mWallListView.setVisibility(View.VISIBLE);
        mPullToRefreshLayout.setRefreshComplete();
    }

    /**
     * Hides the rating row only when all three flags are null; values such as "0" leave it
     * visible.
     */
    private void hideRatingIfNeed(String is_master_terra, String is_master_bio, String is_seller)
    {
    	if ((is_master_terra == null) && (is_master_bio == null) && (is_seller == null))
    	{
    		ratingLayout.setVisibility(View.GONE);
    		ratingLayout.setVisibility(View.GONE);
    	}
    }

	/**
	 * Only "1" sets the badge image. Any other value leaves whatever image the view already had,
	 * so these setters never clear a badge.
	 */
	public void setConsultantTerra(String val)
    {
    	if (val !=null && val.equals("1")) imIsMasterTerra.setImageResource(R.drawable.consultant_terra);     		
    }
	
	public void setConsultantBio(String val)
    {
    	if (val !=null && val.equals("1")) imIsMasterBio.setImageResource(R.drawable.consultant_bio); 
    }
	
	public void setSeller(String val)
    {
    	if (val !=null && val.equals("1")) imIsSeller.setImageResource(R.drawable.seller); 
    }
	
	/**
	 * Getters read back what the views currently show, not a separate copy of the profile.
	 */
	public String getName()
    {
    	return tvName.getText().toString();
    }
	
	public String getStatus()
    {
    	return thStatus.getText();
    }
	
	public String getInfo()
    {
    	return thInfo.getText();
    }
	
	public String getCountry()
    {
    	return thCountry.getText();
    }
	
	public String getCity()
    {
    	return thCity.getText();
    }	
	
	public String getAvatarUrl()
	{
		return (avatarUrl);
	}
	
	public void setName(String name)
    {   	
    	tvName.setText(name);
    }
	
	public void setStatus(String status)
    {
    	thStatus.setText(status);
    }
	
	public void setInfo(String info)
    {
    	thInfo.setText(info);
    }
	
	public void setCountry(String country)
    {   
    	thCountry.setText(country);
    }
	
	public void setCity(String city)
    {    		
    	thCity.setText(city);
    }	
	
	/**
	 * Unlike the String overload, this does not update avatarUrl, so getAvatarUrl may then
	 * describe an older image.
	 */
	public void setAvatar(Bitmap avatar)
    {
    	imAvatar.setImageBitmap(avatar);
    }
	
	/**
	 * The server sends a relative path, which is prefixed with the fixed host both for display and
	 * for the stored avatarUrl.
	 */
	public void setAvatar(String avatarUrl)
    {
    	App.getImageLoader().displayImage("http://www.profile-host.example" + avatarUrl, imAvatar);    	
    	this.avatarUrl = "http://www.profile-host.example" + avatarUrl;    	
    }
}
