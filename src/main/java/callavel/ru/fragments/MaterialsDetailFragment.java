/*
 * Shows one material image that can be zoomed. newInstance stores an image path in the arguments,
 * and onCreateView reads it back, inflates the layout and asks the app-wide image loader to load a
 * fixed host prefix plus that path into the PhotoView. onDestroy cancels any load still pending
 * for that view.
 */
package callavel.ru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import callavel.ru.App;
import callavel.ru.R;

import uk.co.senab.photoview.PhotoView;

public final class MaterialsDetailFragment extends Fragment{

    private PhotoView photoView;
    private String mImageUrl;

    /**
     * The path is stored under "imageUrl", the key onCreateView reads; a null path is allowed.
     */
    public static MaterialsDetailFragment newInstance(String imageUrl) {
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        MaterialsDetailFragment fragment = new MaterialsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment; the arguments carry
     * the state.
     */
    public MaterialsDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        Log.d("DEBUG", "TestFragment onCreateView");
        mImageUrl = getArguments().getString("imageUrl");
        // A null path becomes empty, so the URL is just the prefix rather than ending in "null".
        if (mImageUrl == null)
        	mImageUrl = "";
        View layout = inflater.inflate(R.layout.material_detail_layout, container, false);
        photoView = (PhotoView)layout.findViewById(R.id.materialDetailView);
        // Allows zooming up to ten times the fitted size.
        photoView.setMaxScale(10);
        try {
            if ( photoView != null ) {
            	Log.d("DEBUG", "URL to LOAD IMAGE http://www.photo-archive.example" + mImageUrl);
            	// No separator is inserted, so the path must start with "/": "/a.jpg" is appended
            	// directly after the host.
            	App.getImageLoader().displayImage("http://www.photo-archive.example" + mImageUrl, photoView, App.getDisplayOptions());
            }
        } 
        catch(IllegalStateException e) {
            Toast.makeText(getActivity(),"IllegalStateException catched. Please tell me if it happens", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } 
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        return layout;
    }
    
    @Override  
    public void onDestroy() {
    	super.onDestroy();
        // Stops a pending load from writing into the view of a destroyed fragment.
        if ( photoView != null)
        	App.getImageLoader().cancelDisplayTask(photoView);        
        System.gc();
    }

}
