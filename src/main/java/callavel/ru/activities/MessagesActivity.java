/*
 * Chat screen with the user whose id arrives in the uid extra. It loads the latest 10 messages,
 * builds the adapter from them and fills the custom action bar with the other user's avatar and
 * name, while a separate request sets the online or last-seen line. Scrolling up loads older pages
 * of 10. Sending posts the text and, on success, appends it to the list. offset counts messages
 * loaded plus sent and is the server offset for the next older page, and mHasMoreMessages stops
 * paging after an empty page.
 */
package callavel.ru.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.paging.listview.PagingListView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.adapters.MessagesAdapter;
import callavel.ru.api.ApiMessage;
import callavel.ru.api.ApiProfile;
import callavel.ru.managers.NetworkManager;
import callavel.ru.views.PagingUpListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MessagesActivity extends SherlockActivity
{
    private String mUid;
    private PagingUpListView mMessagesList;
    private MessagesAdapter mAdapter;
    private EditText mMessageInput;
    private Button mSendMessage;
    /**
     * Number of messages already on screen, from both loaded pages and sent messages.
     */
    private int offset = 0;
    private boolean mHasMoreMessages = true;
    private TextView tvOnline;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_layout);

        mUid = getIntent().getStringExtra("uid");

        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_messages, null);
        actionBar = getSupportActionBar();
        // Custom header filled in later by the first page response and by the user request.
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mMessagesList = (PagingUpListView) findViewById(R.id.messagesList);
        mMessageInput = (EditText) findViewById(R.id.messagesNewMes);
        mSendMessage = (Button) findViewById(R.id.messagesSend);
        // mAdapter is still null here; the first page response (or the first sent message, if
        // sooner) creates it and sets it on the list.
        mMessagesList.setAdapter(mAdapter);
        mMessagesList.setDividerHeight(0);
        mMessagesList.setHasMoreItems(true);
        mMessagesList.setPagingableListener(new PagingListView.Pagingable()
        {
            @Override
            public void onLoadMoreItems()
            {
                // Paging goes back into older messages 10 at a time, using offset as the number
                // already loaded or sent.
                if (mHasMoreMessages)
                {
                    App.getCallaVelAPI().requestGetMessages(mUid, String.valueOf(offset), "10", new NetworkManager.NetworkResponse()
                    {

                        @Override
                        public void onResponse(Object result)
                        {
                            ArrayList<ApiMessage> message = (ArrayList<ApiMessage>) result;
                            // offset grows by the count actually returned; an empty page sets
                            // mHasMoreMessages to false and stops paging.
                            offset += message.size();
                            mHasMoreMessages = message.size() > 0;
                            // The page is reversed from server order before it reaches the list,
                            // the same as for the first page.
                            Collections.reverse(message);
                            mMessagesList.onFinishLoading(mHasMoreMessages, message, true);
                            Log.d("DEBUG", "getCount=" + String.valueOf(mAdapter.getCount()));
                            Log.d("DEBUG", "messages count=" + String.valueOf(message.size()));

                        }

                        @Override
                        public void onError(Object err)
                        {
                            if (err != null && err instanceof String)
                            {
                                Log.d(getClass().getName(), (String) err);
                            }
                        }
                    });

                }
                else
                {
                    // With no more messages, loading is finished with no items and no more pages
                    // are reported.
                    mMessagesList.onFinishLoading(false, null, true);
                }
            }
        });


        // Both requests run only with a non-empty uid; otherwise the header and list stay empty.
        if (mUid != null && !mUid.isEmpty())
        {
            App.getCallaVelAPI().requestGetMessages(mUid, "0", "10", new NetworkManager.NetworkResponse()
            {

                @Override
                public void onResponse(Object result)
                {
                    ArrayList<ApiMessage> message = (ArrayList<ApiMessage>) result;
                    // An empty first page turns off upward paging; the list stays empty until a
                    // message is sent.
                    if (message.isEmpty())
                    {
                        mMessagesList.setHasMoreItems(false);
                        return;
                    }
                    // Read before the reverse, so this is the first message the server returned.
                    ApiProfile profile = message.get(0).interlocutor;
                    Collections.reverse(message);
                    mAdapter = new MessagesAdapter(MessagesActivity.this, message);
                    mAdapter.setInterlocutor(profile);
                    mMessagesList.setAdapter(mAdapter);
                    offset += message.size();
                    // The page is non-empty at this point, so this always sets true.
                    mHasMoreMessages = message.size() > 0;

                    ImageView avatar = (ImageView) actionBar.getCustomView().findViewById(R.id.abAvatar);
                    TextView tvname = (TextView) actionBar.getCustomView().findViewById(R.id.abName);


                    //TODO: make base url static
                    App.getImageLoader().displayImage("http://www.notes-service.example" + profile.avatar, avatar, App.getDisplayOptions());
                    tvname.setText(profile.name);
                }

                @Override
                public void onError(Object err)
                {
                    if (err != null && err instanceof String)
                    {
                        Log.d(getClass().getName(), (String) err);
                    }
                }
            });

            App.getCallaVelAPI().requestUserGet(mUid, true, new NetworkManager.NetworkResponse()
            {

                @Override
                public void onResponse(Object result)
                {
                    // An online value of 1 shows the online text; any other value shows the last
                    // login time.
                    ApiProfile user = (ApiProfile) result;
                    tvOnline = (TextView) findViewById(R.id.abOnline);
                    if (user.online != null && user.online.equals("1"))
                    {
                        tvOnline.setText(getString(R.string.user_online));
                    }
                    else
                    {
                        Date d = new Date();
                        // last_login is in seconds and Date wants milliseconds: for example, 1000
                        // becomes 1000000 ms, which is formatted in local time as HH:mm
                        // dd.MM.yyyy.
                        d.setTime(Long.valueOf(user.last_login) * 1000);
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");
                        tvOnline.setText(getString(R.string.user_last_seen) + " " + format.format(d));
                    }
                }

                @Override
                public void onError(Object err)
                {
                    if (err != null && err instanceof String)
                    {
                        Log.d(getClass().getName(), (String) err);
                    }
                }
            });
        }


        mSendMessage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Captured as final so the callback appends exactly the text that was sent.
                final String text = mMessageInput.getText().toString();
                App.getCallaVelAPI().requestSendMessage(mUid, text, new NetworkManager.NetworkResponse()
                {

                    @Override
                    public void onResponse(Object result)
                    {
                        Boolean success = (Boolean) result;
                        // Only a true result adds the message; a false one leaves the list and
                        // input unchanged.
                        if (success)
                        {
                            ApiMessage addMes = new ApiMessage();
                            addMes.uid = SettingsActivity.getStringValue("uid");
                            // The text as sent, whatever was typed into the field since.
                            addMes.message = text;
                            // Created time in Unix seconds, taken from the local clock.
                            addMes.created = String.valueOf(System.currentTimeMillis() / 1000L);
                            // First message before or without a first page: no adapter exists until now.
                            if (mAdapter == null)
                            {
                                mAdapter = new MessagesAdapter(MessagesActivity.this);
                                mMessagesList.setAdapter(mAdapter);
                            }
                            mAdapter.addItem(addMes);
                            // The sent message also counts toward offset, so the next older page
                            // request starts one position further.
                            offset++;
                            mMessageInput.setText("");
                        }
                    }

                    @Override
                    public void onError(Object err)
                    {
                        if (err != null && err instanceof String)
                        {
                            Log.d(getClass().getName(), (String) err);
                        }
                        // Every error shows the failure toast; the input keeps its text.
                        Toast.makeText(MessagesActivity.this, getString(R.string.messages_fail_send), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Home finishes the screen, and the method still returns super's result.
            MessagesActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
