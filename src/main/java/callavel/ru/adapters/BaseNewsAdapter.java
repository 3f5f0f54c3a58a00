/*
 * Base list adapter that keeps one ApiNewsArray of parallel lists (news, infos, comments, objects,
 * operations, overviews, users) and lets subclasses grow or empty it. Every change calls
 * notifyDataSetChanged so the bound list redraws. Subclasses supply the BaseAdapter counting and
 * view methods.
 */
package callavel.ru.adapters;

import android.widget.BaseAdapter;

import callavel.ru.api.ApiNewsArray;

public abstract class BaseNewsAdapter extends BaseAdapter {
	
	protected ApiNewsArray mNewsList;

	/**
	 * Leaves mNewsList null, so a subclass using this constructor must assign it before calling
	 * any add or remove method.
	 */
	public BaseNewsAdapter() {
		
	}
    /**
     * Builds a new holder whose fields point to the same lists as news, so appends and clears made
     * here also show in the caller's object.
     */
    public BaseNewsAdapter(ApiNewsArray news) {
        mNewsList = new ApiNewsArray(null, null, null, null, null, null, null);
        mNewsList.info_comments = news.info_comments;
        mNewsList.infos = news.infos;
        mNewsList.news = news.news;
        mNewsList.objects = news.objects;
        mNewsList.operations = news.operations;
        mNewsList.overviews = news.overviews;
        mNewsList.users = news.users;
    }
	public void addMoreItems(ApiNewsArray newItems){
		mNewsList.news.addAll(newItems.news);
		mNewsList.info_comments.addAll(newItems.info_comments);
		mNewsList.infos.addAll(newItems.infos);
		mNewsList.objects.addAll(newItems.objects);
		mNewsList.operations.addAll(newItems.operations);
		mNewsList.overviews.addAll(newItems.overviews);
		mNewsList.users.addAll(newItems.users);
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Inserts the new news entries at index but appends the infos at the end; the other lists are
	 * left as they are.
	 */
	public void addMoreItems(int index, ApiNewsArray newItems){
		mNewsList.news.addAll(index, newItems.news);
        mNewsList.infos.addAll(newItems.infos);
		this.notifyDataSetChanged();
	}

    public void removeAllItems(){
        mNewsList.news.clear();
        mNewsList.info_comments.clear();
        mNewsList.infos.clear();

        mNewsList.news.clear();
        mNewsList.objects.clear();
        mNewsList.operations.clear();
        mNewsList.overviews.clear();
        mNewsList.users.clear();

        this.notifyDataSetChanged();
    }
	
}
