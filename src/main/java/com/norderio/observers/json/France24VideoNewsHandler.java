/*
 * Reads the video list for the device language from a JSON response. Each row becomes one
 * VideoNewsItem, stored in the NewsManager videos collection under its id.
 */
package com.norderio.observers.json;

import com.android.toolbox.Log;
import com.norderio.observers.France24;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.VideoNewsItem;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class France24VideoNewsHandler implements DefaultJSONHandler {

	private static final String TAG = France24VideoNewsHandler.class.getSimpleName();


	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		
		// The device language picks the LANG constant, and the object key is built as f24 followed
		// by that constant's value.
		France24.LANG lang = France24.LANG.get(Locale.getDefault().getLanguage());
		
		JSONArray json_videos = jsonObject.getJSONObject("result")
								.getJSONObject("f24"+lang.getValue())
								.getJSONArray("list");

		for (int i=0; i<json_videos.length(); ++i) {
			JSONObject row = json_videos.getJSONObject(i);
			Log.i(TAG, "row("+i+") : " + row);

			VideoNewsItem v = new VideoNewsItem();
			{
				// nid, title and created are optional, but the video and image arrays are
				// required. A missing array throws JSONException and stops the loop, so rows
				// already stored stay stored.
				if (row.has("nid"))
					v.setId(row.getString("nid"));
				if (row.has("title"))
					v.setTitle(row.getString("title"));
				if (row.has("created")) {
					Calendar cal = Calendar.getInstance();
					// created is read as epoch milliseconds.
					cal.setTimeInMillis(row.getLong("created"));				
					v.setPublishDate(cal);
				}
				
				JSONArray videos = row.getJSONArray("video");
				// Only the first entry with an mp4 key is used, and likewise the first image with
				// original; with none, that URL stays unset.
				for (int j=0; j<videos.length(); ++j) {
					JSONObject videoRow =  videos.getJSONObject(j);
					if (videoRow.has("mp4")) {
						v.setStreamUrl(videoRow.getString("mp4"));
						break;
					}
				}

				JSONArray images = row.getJSONArray("image");
				for (int k=0; k<images.length(); ++k) {
					JSONObject imageRow =  images.getJSONObject(k);
					if (imageRow.has("original")) {
						v.setImageUrl(imageRow.getString("original"));
						break;
					}
				}
				
				NewsManager.getInstance().getVideos().put(v.getId(), v);
			}
		}
	}

}
