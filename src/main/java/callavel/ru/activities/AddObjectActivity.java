/*
 * Lets the user create a new object in two stages inside one activity. A list of object types
 * comes first; tapping a row swaps the content view to a form and loads genus suggestions for that
 * type, and picking a genus then loads species suggestions for that type and genus. A picture from
 * the gallery or the camera is decoded into the avatar bitmap. The action bar's done view
 * validates the form, compresses the avatar to JPEG and sends everything with requestObjectAdd,
 * and the outcome goes back to the caller through setResult.
 */
package callavel.ru.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.api.CameraImageProvider;
import callavel.ru.newapi.ApiObject;
import callavel.ru.newapi.ApiObjectGenus;
import callavel.ru.newapi.ApiObjectSpecies;
import callavel.ru.newapi.ApiObjectSpecies.ObjectSpecies;
import callavel.ru.newapi.CallaVelAPICached;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AddObjectActivity extends SherlockActivity {
	
	/**
	 * type is set when a row of the type list is tapped. Genus is set when a suggestion is picked
	 * and again from the field text when done is pressed; species only from the field text.
	 */
	private String genus;
	private String species;
	private String type;
	
	/**
	 * The first screen; it is replaced for good by add_object_layout once a type is tapped.
	 */
	private ListView     mListViewTypes;
	private ActionBar    actionBar;
	
	/**
	 * genusAdapter only ever has items appended, while speciesAdapter is cleared and refilled on
	 * each genus pick.
	 */
	private TypesAdapter 			typesAdapter;
	private ArrayAdapter<String> 	speciesAdapter;
	private ArrayAdapter<String> 	genusAdapter;
	
	/**
	 * These form views are null until a type is tapped, because they exist only in
	 * add_object_layout, which is set at that point.
	 */
	private FormEditText genusAutocomplete;
	private FormEditText speciesAutocomplete;
	private FormEditText edName;
    private EditText edInfo;
    private ImageView objAvatar;
    /**
     * bytesOfAvatar holds the raw file bytes that were read, avatar holds the bitmap decoded from
     * them, and isAvatarSelected tracks whether that bitmap is non-null.
     */
    private byte[] bytesOfAvatar;
    private Bitmap avatar;
    private boolean isAvatarSelected;
    
    /**
     * Shown non-cancelable while the add request runs, and dismissed in both of its callbacks.
     */
    private ProgressDialog waiter;
    
    /**
     * Request code for the gallery chooser, told apart from MainActivity.CAMERA_PIC_REQUEST in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 130;
    private String selectedImagePath;
    private String filemanagerstring;
    
    @Override
    protected void onPause() {
        super.onPause();
    }
	
    /**
     * Reads the image behind a content URI when no file path could be found. The query only checks
     * that the provider has a display-name column; the bytes come from openInputStream. It returns
     * null when there is no cursor, when the column is absent or when reading throws, and it
     * closes any cursor it got on each of these paths.
     */
    private byte[] loadPicasaImageFromGallery(final Uri uri) {
		  String[] projection = { MediaColumns.DATA, MediaColumns.DISPLAY_NAME };
		  Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		  if (cursor != null) { 
		      cursor.moveToFirst();    
		      int columnIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
		      if (columnIndex != -1) {
		            try {
		                    InputStream inStream = getContentResolver().openInputStream(uri);
		                    byte[] bytes = ShareImageActivity.readInputStream(inStream);
		                    cursor.close();
		                    return bytes;
		            } catch (Exception e) {
		                    e.printStackTrace();
		            }
		      }
		  }
		  if (cursor != null) {
		      cursor.close();
		  }
		  return null;
	}
    
    /**
     * Maps a URI to a file path through the MediaStore DATA column. When the resolver returns no
     * cursor, as for the camera's file URI, the URI's own path is used. A null result sends
     * onActivityResult to the content-resolver route.
     */
    public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	    String path;
	    if (cursor != null) {
	        int column_index = cursor
	                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        path = cursor.getString(column_index);
	        cursor.close();
	        return path;
	    
	    } else
	        return uri.getPath();
	}
    
    
    /**
     * Handles the picture chosen from the gallery chooser or taken by the camera, whose photo is
     * the files dir's newImage.jpg. A non-null path is read as a file;
     * otherwise the bytes come through the content resolver. The bitmap is then decoded, bounded
     * by the display size in pixels, and marks the avatar as selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                    if (requestCode == SELECT_PICTURE || requestCode == MainActivity.CAMERA_PIC_REQUEST) {
                            // Only the gallery result carries a URI in data. For the camera the
                            // file in the files dir is read instead, so data is dereferenced only
                            // in the gallery case.
                            Uri selectedImageUri = requestCode == SELECT_PICTURE ? data.getData() : Uri.fromFile(new File(getFilesDir(), "newImage.jpg"));
		                 selectedImagePath = getPath(selectedImageUri);
		                 if (selectedImagePath != null) {
		                	 FileInputStream fis;
							try {
								// A failed open or read is only logged, and bytesOfAvatar keeps
								// whatever value it had before.
								fis = new FileInputStream(selectedImagePath);
								bytesOfAvatar = ShareImageActivity.readInputStream(fis);
							} catch (FileNotFoundException e) {
							    e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
		                	 // Shows the resolved file path to the user.
		                	 Toast.makeText(AddObjectActivity.this, selectedImagePath, Toast.LENGTH_SHORT).show();
		                 }
		                 else{
		                     // A null path means the picture is reachable only through the content
		                     // resolver.
		                     bytesOfAvatar = loadPicasaImageFromGallery(selectedImageUri);
		                 }
                            
                            // Decodes against the screen size so a large photo is not kept at full
                            // resolution in memory. Unread bytes leave the avatar as it was.
                            if (bytesOfAvatar != null) {
                                    Display display = getWindowManager().getDefaultDisplay(); 
                                    Point outPnt = new Point();
                                    display.getSize(outPnt);
                                    // The display size in pixels is passed as the bound, so a
                                    // 1080x1920 screen passes 1080 and 1920.
                                    avatar = ShareImageActivity.decodeBitmapFromByteArray( bytesOfAvatar, outPnt.x, outPnt.y );
                                    objAvatar.setImageBitmap(avatar);
                            }
                            // This flag is what the done button checks; it holds only while a
                            // decoded avatar is there to send.
                            isAvatarSelected = avatar != null ;
                            
                    }
            }
    }
    /**
     * Sets the type list as the first content and prepares a hidden done view in the action bar.
     * All form wiring waits inside the type list's click listener.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAvatarSelected = false;
		
		waiter = new ProgressDialog(this);
		mListViewTypes = new ListView(this);
		
		// Sets a divider height of 5 pixels between the rows of the type list.
		mListViewTypes.setDividerHeight(5);
		
		genusAdapter = new ArrayAdapter<String>(this, R.layout.simple_textview);
		speciesAdapter = new ArrayAdapter<String>(this, R.layout.simple_textview);
		
		// The raw strings of R.array.object_types are what gets stored in type and sent to the
		// server; TypesAdapter only localizes them for display.
		final ArrayList<String> types = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.object_types)));
		typesAdapter = new TypesAdapter(types);
		mListViewTypes.setAdapter(typesAdapter);
        mListViewTypes.setOnItemClickListener(new OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> listview, View view, int pos, long id) {
                // Holds the raw type string that getItem returns, not the localized name shown in
                // the row.
                type = (String) listview.getAdapter().getItem(pos);
                
            	// Replacing the content view discards the list, so a type can be picked only once
            	// per activity instance. Every findViewById below must come after this call,
            	// because those views exist only in this layout.
            	setContentView(R.layout.add_object_layout);
                
            	genusAutocomplete   = (FormEditText) findViewById(R.id.spGenusObj);
            	speciesAutocomplete = (FormEditText) findViewById(R.id.spSpeciesObj);
            	edName = (FormEditText) findViewById(R.id.edNameObj);
            	edInfo = (EditText) findViewById(R.id.edInfo);
            	objAvatar = (ImageView) findViewById(R.id.imAvatarObj);
            	
            	// Reveals the done view now that the fields its click handler reads exist.
            	actionBar.getCustomView().setVisibility(View.VISIBLE);
            	// Only one validator
            	EmptyValidator validator = new EmptyValidator(null);
            	// Genus, species and name must be non-empty before sending. Info has no validator
            	// and may be left empty.
            	genusAutocomplete.addValidator(validator);
            	speciesAutocomplete.addValidator(validator);
            	edName.addValidator(validator);
            	// Shows the type's big icon as a placeholder until a photo has been decoded.
            	objAvatar.setImageResource(SettingsActivity.getTypeIconBigId(type));
            	objAvatar.setOnClickListener(new OnClickListener() {
            		@Override
                    public void onClick(View v) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AddObjectActivity.this);
                            final String [] items = {getString(R.string.object_avatar_choose),
                            						 getString(R.string.object_avatar_take  )};
							dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {
                                    // "choose" (index 0) asks a gallery, "take" (index 1) the camera,
                                    // which writes through CameraImageProvider as for MainActivity.
                                    switch(pos) {
                                    	case 0:
                                    		Intent intent = new Intent();
	                                        intent.setType("image/*");
	                                        intent.setAction(Intent.ACTION_GET_CONTENT);
	                                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                                    	break;
                                    	case 1:
                                    		Intent getPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    		getPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CameraImageProvider.CONTENT_URI);
                                    		startActivityForResult(getPhotoIntent, MainActivity.CAMERA_PIC_REQUEST);
                                    	break;
                                   	}
                                    // Shows the label of the chosen option after the matching
                                    // activity has been started.
                                    Toast.makeText(AddObjectActivity.this, items[pos], Toast.LENGTH_SHORT).show();
                            }
                            });
                            dialogBuilder.setTitle(getString(R.string.object_photo)).create().show();
                    }
					});
            	
            	OnClickListener autocompleteOnClickListener = new OnClickListener() {
            		@Override
                    public void onClick(View v) {
                            AutoCompleteTextView autotext = (AutoCompleteTextView) v;
                            // Opens the suggestion list on a tap, without the user having to type
                            // first.
                            autotext.showDropDown();
                    }};

            	genusAutocomplete.setOnClickListener(autocompleteOnClickListener);
            	speciesAutocomplete.setOnClickListener(autocompleteOnClickListener);
                
            	// The species adapter is attached now and stays empty until a genus is picked. The
            	// genus adapter is attached only once its response arrives.
            	speciesAutocomplete.setAdapter(speciesAdapter);
            	// A picked genus suggestion is stored, and the
            	// species suggestions are then reloaded for that type and genus.
            	genusAutocomplete.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						genus = genusAdapter.getItem(position);
						// ALWAYS_EXPIRED makes the cached request fetch fresh data instead of
						// reusing a stored response.
						CallaVelAPICached.requestObjectSpecies(App.getSpiceManager(),
								type, genus, DurationInMillis.ALWAYS_EXPIRED, 
								new RequestListener<ApiObjectSpecies>() {
                    @Override
                    public void onRequestSuccess(ApiObjectSpecies data) {
                    	ArrayList<String> items = new ArrayList<String>();
                    	for( ObjectSpecies s : data.response )
	                    {
                			items.add(s.name); 
	                    }
                    	Log.d("DEBUG", items.toString());
						// Clearing first drops the species of a previously picked genus before the
						// new ones are added.
						speciesAdapter.clear();
	                    speciesAdapter.addAll(items);
	                    speciesAdapter.notifyDataSetChanged();
                        return;
                    }

                    @Override
                    public void onRequestFailure(SpiceException error) {
                    	 // A failure with a null message shows nothing and leaves the current
                    	 // suggestions in place.
                    	 if( error.getMessage() != null )
                         {
                         	 Toast.makeText(AddObjectActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                         }
                    	return;
                    }
                    });
					}
				});
            	// The genus list is requested as soon as the form is set up, with the type that
            	// was just picked.
            	CallaVelAPICached.requestObjectGenus(App.getSpiceManager(), type, DurationInMillis.ALWAYS_EXPIRED, 
				new RequestListener<ApiObjectGenus>() {
					@Override
                    public void onRequestSuccess(ApiObjectGenus data) {
						Log.d("DEBUG", "requested type " + type);
						Log.d("DEBUG", data.response.toString());
                    	// Appends the response to the adapter; nothing clears the adapter first.
                    	genusAdapter.addAll(data.response);
                    	genusAutocomplete.setAdapter(genusAdapter);
                        return;
                    }

                    @Override
                    public void onRequestFailure(SpiceException error) {
                    	 if( error.getMessage() != null )
                         {
                         	 Toast.makeText(AddObjectActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                         }
                    	return;
                    }
                });
            }
        });

        // The type list is the first screen; the form replaces it later.
        setContentView(mListViewTypes);
		
        actionBar = getSupportActionBar();
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_add_object_done, null, false);
        // The inflated done view is sized to fill the action bar.
        actionBar.setCustomView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The up arrow is handled in onOptionsItemSelected, which cancels.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // INVISIBLE keeps the view's space in the bar but blocks taps until a type is picked.
        actionBar.getCustomView().setVisibility(View.INVISIBLE);
        
        v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
            	// Genus and species are taken from the typed text, picked from the suggestions or not.
            	genus = genusAutocomplete.getText().toString();
            	species = speciesAutocomplete.getText().toString();
            	
        		// All three results are computed up front with no short-circuit, so every field is
        		// tested, not just the first one that fails.
        		boolean isGenusValid   = genusAutocomplete.testValidity();  
        		boolean isSpeciesValid = speciesAutocomplete.testValidity();
        		boolean isNameValid = edName.testValidity();
        		
        		// The avatar check comes first. Without an avatar the fields are still tested, but
        		// nothing is sent.
        		if( !isAvatarSelected )
        		{
        			Toast.makeText(AddObjectActivity.this, "Choose avatar of object please", Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
	        		if ( isGenusValid && isSpeciesValid && isNameValid )
	        		{
	        			waiter.setCancelable(false);
	        			waiter.setMessage("Sending data...");
	        			waiter.show();
	        			
	        			ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
	        			// The decoded bitmap is re-encoded at JPEG quality 100, so the upload has
	        			// the size bounded at decode time rather than the original file bytes.
	        			avatar.compress(CompressFormat.JPEG, 100, byteArrayBitmapStream);
	        			byte[] array = byteArrayBitmapStream.toByteArray();
	        			
		                CallaVelAPICached.requestObjectAdd(App.getSpiceManager(),
		        				type, genus, species, edName.getText().toString(), edInfo.getText().toString(), array, getFilesDir(), DurationInMillis.ALWAYS_EXPIRED, 
		        				new RequestListener<ApiObject>() {
		                    @Override
		                    public void onRequestSuccess(ApiObject data) {
		                        if(data != null)
		                        {
		                        	Toast.makeText(AddObjectActivity.this, "object added!", Toast.LENGTH_SHORT).show();
		                        	// The created object goes into this activity's own intent, which
		                        	// setResult below hands back to the objects screen.
		                        	getIntent().putExtra("newobject", data);
		                        }
		                        // A null response still returns RESULT_OK, only without the
		                        // newobject extra.
		                        setResult(RESULT_OK, getIntent());
		                        waiter.dismiss();
		                        finish();
		                        return;
		                    }

		                    @Override
		                    public void onRequestFailure(SpiceException error) {
		                    	if( error.getMessage() != null )
		                    	{
		                            Toast.makeText(AddObjectActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
		                    	}
		                        // A failure also ends the activity, so the form is not kept for
		                        // another try.
		                        setResult(RESULT_CANCELED);
		                        waiter.dismiss();
		                        finish();
		                        return;
		                    }
		                });
		                // Runs as soon as the request is queued, not when it completes. The avatar
		                // bitmap and isAvatarSelected are left as they are.
		                bytesOfAvatar = null;
	        		}
        		}
        	}
        });
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up item cancels and finishes; every other item goes to the superclass.
		boolean consume = false;
		switch( item.getItemId() )
		{
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			consume = true;
			break;			
		default:
			consume = super.onOptionsItemSelected(item);
			break;
		}
		return consume;
	}
	
    /**
     * Shows each type string with the localized name and the big icon that SettingsActivity gives
     * for it. getItem hands back the raw string, and the list click stores that string.
     */
    private class TypesAdapter extends BaseAdapter {

        private ArrayList<String> types;
        public TypesAdapter(ArrayList<String> types) {
                this.types = types;
        }

        @Override
        public int getCount() {
                // A null list counts as empty.
                return types == null ? 0 : types.size();
        }

        @Override
        public Object getItem(int pos) {
                return types.get(pos);
        }

        @Override
        public long getItemId(int pos) {
                return pos;
        }

        private class ViewHolder {
                ImageView icon;
                TextView type;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A new row is inflated only when there is no recycled view, and its ViewHolder is
                // kept in the tag so later reuse skips findViewById.
                if (convertView == null) {
                        convertView = LayoutInflater.from(AddObjectActivity.this).inflate(R.layout.row_types, null);
                        viewHolder = new ViewHolder();
                        viewHolder.icon   = (ImageView)convertView.findViewById(R.id.row_types_icon);
                        viewHolder.type = (TextView)convertView.findViewById(R.id.row_types_title);
                        convertView.setTag(viewHolder);
                } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                }
                // Guards against filling a row when the list is empty.
                if (getCount() > 0) {
                        String type   = types.get(pos);
                        viewHolder.type.setText(SettingsActivity.getTypeNameLocaled(type));
                        viewHolder.icon.setImageResource(SettingsActivity.getTypeIconBigId(type));
                }
                return convertView;
        }
    }
}
