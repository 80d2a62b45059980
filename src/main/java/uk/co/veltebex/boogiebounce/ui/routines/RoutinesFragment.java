/*
 * Loads the routine catalogue with a POST, groups the entries by category name into carousels, and
 * handles the adapter's play, favourite and download clicks. onCreateView picks the JSON key for
 * each routine's video URL from the connection type and device class. It then builds
 * CarouselsAdapter over cacheMenuRes, which getRoutines fills when the reply arrives. Deleting a
 * copy, finding one missing, finishing a download and toggling a favourite each send the new state
 * to the server through updateUserRoutine. The download-complete receiver is registered only from
 * onResume to onPause, so only broadcasts that arrive while the fragment is resumed reach it.
 */
package uk.co.veltebex.boogiebounce.ui.routines;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookSdk;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.MainActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionUtils;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.NetworkAvailability;
import uk.co.veltebex.boogiebounce.utils.Utils;

/**
 * Lists routine videos as one carousel per category. Handles play, favourite and download clicks
 * for the adapter, and tracks a single pending download through videoToDownload, downloadData and
 * downloadId.
 */
public class RoutinesFragment extends Fragment implements RoutinesAdapter.VideoInterface, RoutinesAdapter.FavouriteInterface, RoutinesAdapter.DownloadInterface {

	/**
	 * Shown when getRoutines starts and hidden on every exit path: parsed list, reply without
	 * routines, parse failure and network error.
	 */
	private ProgressBar progressBar;
	public SharedPreferences loginStatusPrefs;
	/**
	 * Read from prefs in onCreateView, 0 when the key is absent, and sent as user_id with the
	 * routines request.
	 */
	public int loggedInUser;
	
	/**
	 * The same list instance handed to CarouselsAdapter, so getRoutines appends to it and calls
	 * notifyDataSetChanged instead of passing the adapter a new list.
	 */
	private List<CacheMenuRes> cacheMenuRes;
	private CarouselsAdapter carouselsAdapter;
	public int orientation;
	/**
	 * Routine id from the latest download click. The receiver reports this id to the server on
	 * success and then resets it to 0.
	 */
	public int videoToDownload = 0;
	/**
	 * Not a URL but the name of the JSON field to read each routine's video URL from. onCreateView
	 * overwrites it before getRoutines reads it.
	 */
	public String videoTypeToPlay = "url_enc_mobile_3g";
	DownloadManager dManager;
	/**
	 * Holds only the id of the most recent enqueue, so starting a second download replaces the one
	 * the receiver checks.
	 */
	long downloadId;
	/**
	 * Model item from the latest download click. The receiver flips it to offline once the
	 * download succeeds.
	 */
	public RoutinesModel downloadData;
	
	NetworkAvailability networkAvailability;
	/**
	 * Set only when a reply lacks "routines", then used to decide whether to show the no-internet
	 * dialog.
	 */
	Boolean networkIsAvailable;

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Looks up the stored downloadId instead of the id carried in the broadcast intent, so
			// the status read is always that of the last enqueued request.
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = dManager.query(query);

			if(c.moveToFirst())
			{
				int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				// Percentage logged as downloaded*100.0/size; for example 5,000,000 of 20,000,000
				// bytes logs 25.0. The -1 check skips the log when the total is unknown.
				long size = c.getInt(sizeIndex);
				long downloaded = c.getInt(downloadedIndex);

				if (size != -1) {
					Log.i("[Swof]", "Download progress: " + (downloaded*100.0/size));
				}

				 // Only successful and failed statuses set a message. Any other status leaves it
				 // as the empty string, and the toast still shows.
				 int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				 String message="";

				 if(status == DownloadManager.STATUS_SUCCESSFUL)
				 {
					 message = "Download Successful";
					 // Mark the routine as available offline for this user
					 updateUserRoutine("offline", 1, videoToDownload);
					 // Read by updateUserRoutine on the line above before it is cleared.
					 videoToDownload = 0;

					 // Refresh the recycler view
					 downloadData.setOffline(1);
					 carouselsAdapter.notifyDataSetChanged();

				 }
				 else if(status == DownloadManager.STATUS_FAILED)
				 {
					 message = "Download Failed";
				 }

				Log.i("[Swof]", "DLM: " + message);
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
			// Closed whether or not the query returned a row.
			c.close();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// Get the logged in user
		loginStatusPrefs = FacebookSdk.getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
		loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);
		
		// Use wifi appropriate url links
		ConnectivityManager cm = (ConnectivityManager)FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network counts only when it is connected. The flags are OR-ed across all networks, so
		// one connected Wi-Fi network is enough to set isWifi.
		Network[] networks = cm.getAllNetworks();
		NetworkInfo networkInfo;
		boolean isWifi = false;
		boolean isMobile = false;
		for (Network mNetwork : networks) {
			networkInfo = cm.getNetworkInfo(mNetwork);
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				isWifi |= networkInfo.isConnected();
			}
		
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				isMobile |= networkInfo.isConnected();
			}
		}
		
		if (isWifi) {
			videoTypeToPlay = "url_enc_mobile_wifi";
		} else if (isMobile) {
			videoTypeToPlay = "url_enc_mobile_3g";
		} else {
			videoTypeToPlay = "url_enc_mobile_3g";
		}
		
		// This block decides the final key. Tablets get url_enc_tablet_*, phones get
		// url_enc_mobile_*, with _wifi when isWifi is set and _3g otherwise. For example, a phone
		// with only mobile data or no connection gets url_enc_mobile_3g.
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			Log.i("[Swof]", "Using Tablet");
			if (isWifi) {
				videoTypeToPlay = "url_enc_tablet_wifi";
			} else {
				videoTypeToPlay = "url_enc_tablet_3g";
			}
			
		} else {
			Log.i("[Swof]", "Using Phone");
			if (isWifi) {
				videoTypeToPlay = "url_enc_mobile_wifi";
			} else {
				videoTypeToPlay = "url_enc_mobile_3g";
			}
		}
		
		// Check to see if these subscriptions are still active or have expired
		SubscriptionUtils.checkExpiredSubscriptions("Routines", FacebookSdk.getApplicationContext());
		
		View root = inflater.inflate(R.layout.fragment_routines, container, false);
		// Must be set before any download click or receiver callback, since downloadFile and
		// onReceive both use dManager.
		dManager = (DownloadManager) FacebookSdk.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		RecyclerView carouselsRec = root.findViewById(R.id.carouselsRecVw);
        progressBar = root.findViewById(R.id.routinesProgressBar);
        
        cacheMenuRes = new ArrayList<>();
        // The fragment is passed three times, once each as video, favourite and download listener.
        carouselsAdapter = new CarouselsAdapter(requireActivity().getApplicationContext(), cacheMenuRes, this, this, this);
        
        carouselsRec.setLayoutManager(new LinearLayoutManager(requireActivity().getApplicationContext()));
		carouselsRec.setItemViewCacheSize(20);
        carouselsRec.setAdapter(carouselsAdapter);
        
        // Get the routines
        getRoutines();
		
		return root;
	}
	
	/**
	 * Sends user_id, category 0 and the app version. It fills cacheMenuRes once the reply is
	 * parsed.
	 */
	private void getRoutines() {
		progressBar.setVisibility(View.VISIBLE);
		
		// LinkedHashMap keeps category names in the order they first appear, so the carousels
		// follow the server's order.
		HashMap<String, List<RoutinesModel>> categoriesList = new LinkedHashMap<>();
		
		JSONObject jsonParams = new JSONObject();
  		try {
			jsonParams.put("user_id", loggedInUser);
			jsonParams.put("category", 0);
			jsonParams.put("version", MainActivity.APP_VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// GET ROUTINES REQUEST
		JsonObjectRequest getRoutinesJsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://api.studio-app.example/api/getRoutines", jsonParams, response -> {
			
			 try {
				 if (response.has("routines")) {
		    		JSONArray jsonArray = response.getJSONArray("routines");

		    		// Group the routines by category name
		    		for (int i = 0; i < jsonArray.length(); i++) {
	    				JSONObject obj = jsonArray.getJSONObject(i);

	    				// Appends to the category's existing list or starts a new one. The
	    				// filename is the text after the last "/" of the chosen video URL, so
	    				// "a/b/clip.mp4" gives "clip.mp4".
	    				if (categoriesList.containsKey(obj.getString("name"))) {
	    					List<RoutinesModel> tempList = categoriesList.get(obj.getString("name"));
	    					tempList.add(new RoutinesModel(obj.getString("title"), convertDurationToSeconds(obj.getString("duration")), obj.getString("name"), Uri.parse(obj.getString("thumbnail_url")), Uri.parse(obj.getString(videoTypeToPlay)), obj.getInt("favourite"), obj.getInt("routine_id"), obj.getInt("offline"), obj.getString(videoTypeToPlay).substring(obj.getString(videoTypeToPlay).lastIndexOf("/")+1), obj.getString("description"), obj.getInt("subscribed"), obj.getInt("category_id")));
	    					// This put stores the same list reference again and changes nothing.
	    					categoriesList.put(obj.getString("name"), tempList);
	    				} else {
	    					List<RoutinesModel> tempList = new ArrayList<>();
	    					tempList.add(new RoutinesModel(obj.getString("title"), convertDurationToSeconds(obj.getString("duration")), obj.getString("name"), Uri.parse(obj.getString("thumbnail_url")), Uri.parse(obj.getString(videoTypeToPlay)), obj.getInt("favourite"), obj.getInt("routine_id"), obj.getInt("offline"), obj.getString(videoTypeToPlay).substring(obj.getString(videoTypeToPlay).lastIndexOf("/")+1), obj.getString("description"), obj.getInt("subscribed"), obj.getInt("category_id")));
	    					categoriesList.put(obj.getString("name"), tempList);
	    				}
	    			}

		    		// Runs only after every entry has parsed. A JSONException on any entry skips
		    		// this loop, and no carousel is added.
		    		for (String key : categoriesList.keySet()) {
		    			cacheMenuRes.add(new CacheMenuRes(key, categoriesList.get(key)));
		    		}
		    		
		    		progressBar.setVisibility(View.GONE);
		    		carouselsAdapter.notifyDataSetChanged();
				} else {
					// A reply without "routines" shows the server message. An error dialog also
					// appears when no network is available.
					progressBar.setVisibility(View.GONE);
					// getString throws when "message" is missing, which lands in the catch block
					// below.
					Log.i("[Swof]", "Menu res: " + response.getString("message"));
					Toast.makeText(FacebookSdk.getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

					// Check if network is available
					networkAvailability = new NetworkAvailability(FacebookSdk.getApplicationContext());
					networkIsAvailable = networkAvailability.isNetworkAvailable();

					if (!networkIsAvailable) {
						// As the app is not getting a response from the server, there may be no network, so display an error
						Utils.showErrorDialog(getContext(), "No internet.  Please reconnect to the internet and try again");
					}
				}
			 } catch (JSONException e) {
				e.printStackTrace();
				progressBar.setVisibility(View.GONE);
				Toast.makeText(FacebookSdk.getApplicationContext(), "Routines could not be loaded", Toast.LENGTH_SHORT).show();
			 }
		
		}, error -> {
			error.printStackTrace();
			progressBar.setVisibility(View.GONE);
			Toast.makeText(FacebookSdk.getApplicationContext(), "Routines could not be loaded", Toast.LENGTH_SHORT).show();
		});
		
		MySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(getRoutinesJsObjRequest);
	}	
	
	/**
	 * Posts routine_id plus one field named by updateType. For example, ("favourite", 0, 12) sends
	 * routine_id 12 with favourite 0. The access token from prefs goes in the Authorization
	 * header, and a missing token gives just "Bearer ".
	 */
	private void updateUserRoutine(String updateType, int updateState, int routineID) {
		try {
		URL url =  new URL("https://api.studio-app.example/api/watched");
		Log.i("[Swof]", "User routine update URL: " + url);
		String accessToken = "Bearer " + loginStatusPrefs.getString("loggedInUserAccessToken", "");
		
		JSONObject jsonParams = new JSONObject();
  		try {
			jsonParams.put("Content-Type", "application/json");
			jsonParams.put("routine_id", routineID);
			jsonParams.put(updateType, updateState);
	    } catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest updateJsObjRequest = new JsonObjectRequest(Request.Method.POST, url.toString(), jsonParams, response -> Log.i("[Swof]", "JSON response: " + response.toString()), error -> {

			 Log.i("[Swof]", "JSON Error: " + error.toString());
			 Log.i("[Swof]", "JSON Error: " + error.getMessage());
			 Toast.makeText(FacebookSdk.getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show();
		
		}) {
			 
            // Returns a new map holding only Authorization, so no other header is added here.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

		MySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(updateJsObjRequest);
				
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
		/**
		 * Three colon-separated parts are read as h:m:s and anything else as m:s. For example,
		 * "1:02:03" gives 3723 and "4:30" gives 270. A value with no colon throws
		 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		 */
		public int convertDurationToSeconds(String duration) {
	        int result;
	        int hours = 0, minutes = 0, seconds = 0;
	        
	        final String[] hms_split = duration.split(":");
	        
	        if (hms_split.length == 3) {
	            hours = Integer.parseInt(hms_split[0]);
	            minutes = Integer.parseInt(hms_split[1]);
	            seconds = Integer.parseInt(hms_split[2]);
	        } else {
	            minutes = Integer.parseInt(hms_split[0]);
	            seconds = Integer.parseInt(hms_split[1]);
	        }
	        
	        result = (hours * 3600) + (minutes * 60) + seconds;
	        
	        return result;
	    }

		@Override
	    public void videoClick(Uri videoThumbnail, int routineId, int offlineStatus, String title, String description, String category, String fileName, Uri videoUri, int duration, int subscriptionStatus, int categoryId, RoutinesModel theData) {
			Log.i("[Swof]", "Video clicked: " + routineId);

			// Only a status of 1 plays. Any other value goes to the subscription branch.
			if (subscriptionStatus == 1) {
				// They have an active subscription
				String getStartUrl = videoThumbnail.toString();
				// Same directory that downloadFile writes to, so a downloaded file is found here
				// by its fileName.
				File path = FacebookSdk.getApplicationContext().getExternalFilesDir("/boogie");
				Log.i("[Swof]", "Offline status: " + offlineStatus);
				if (offlineStatus == 1) {
					// File is expected to be local so play that
					File file = new File(path, fileName);
					if (file.exists() && file.isFile()) {
						Log.i("[Swof]", "Video file available locally: " + file);
						videoUri = Uri.parse(String.valueOf(file));
						Log.i("[Swof]","File location: " + videoUri);
					} else {
						// A routine flagged offline whose file is gone is reset to 0 locally and
						// on the server. The remote videoUri is then played instead.
						Log.i("[Swof]", "Video file not available locally");
						theData.setOffline(0);
						carouselsAdapter.notifyDataSetChanged();
						updateUserRoutine("offline", 0, routineId);
					}

				} else {
					// File will be remote so play standard video
					Log.i("[Swof]", "Video file is remote");
				}

				Log.i("[Swof]", "Vid: " + videoUri.toString());
				Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
				intent.putExtra("media", routineId);
				intent.putExtra("video_url", videoUri);
				// Passes the offlineStatus the click arrived with, even when the branch above has
				// just reset the model to 0.
				intent.putExtra("offline_status", offlineStatus);
				intent.putExtra("thumbnail_url", getStartUrl);
				intent.putExtra("videoTitle", title);
				intent.putExtra("videoDescription", description);
				intent.putExtra("videoCategory", category);
				intent.putExtra("shouldStart", false);
				intent.putExtra("duration", duration);
				intent.putExtra("theFile", fileName);
				startActivity(intent);

			} else {
				// Send them to the subscription activity instead
				Log.i("[Swof]", "They don't have a subscription, send them to the buy subscription page instead");
				Log.i("[Swof]", "Unsubscribed category: " + categoryId);

				// Category ids map to purchase screens: 6 or 7 to strength, 9 to bands, 10 to
				// kidz, and 4, 5 or 8 to main. Any other id gets an error dialog naming the
				// category.
				if (categoryId == 6 || categoryId == 7) {
					Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
					intent.putExtra("subType", "strength");
					startActivity(intent);

				} else if (categoryId == 9) {
					Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
					intent.putExtra("subType", "bands");
					startActivity(intent);

				} else if (categoryId == 10) {
					Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
					intent.putExtra("subType", "kidz");
					startActivity(intent);

				} else if ((categoryId == 4) || (categoryId == 5) || (categoryId == 8)) {
					Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
					intent.putExtra("subType", "main");
					startActivity(intent);

				} else {
					Utils.showErrorDialog(getContext(), "You need an additional subscription to access the " + category + " content.");
				}
			}
	    }
		
		@Override
	    public void favouriteClick(int routineId, int favouriteStatus) {
			Log.i("[Swof]", "Favourite button clicked: " + routineId);	
			Log.i("[Swof]", "Favourite status: " + favouriteStatus);
			
			//Switch the favourite status
			int newStatus = 1;
			// Inverts the flag: 1 becomes 0 and any other value becomes 1. The result is sent to
			// the server.
			if (favouriteStatus == 1) {
				newStatus = 0;
				Log.i("[Swof]", "New status (turn off): " + newStatus);
			} else {
				Log.i("[Swof]", "New status (turn on): " + newStatus);
			}
			
			// Refresh the view
			carouselsAdapter.notifyDataSetChanged();
			
			// Update the user routine table
			updateUserRoutine("favourite", newStatus, routineId);
	    }
		
		@Override
	    public void downloadClick(int routineId, int offlineStatus, String fileName, Uri videoFile, RoutinesModel theData) {
			Log.i("[Swof]", "Download button pressed: " + routineId);
			// Stored before branching, so a delete click also replaces the routine id and model
			// the download receiver uses.
			videoToDownload = routineId;
			downloadData = theData;
			// Check to see if they want to download the file or delete the local copy
			if (offlineStatus == 1) {
				Log.i("[Swof]", "File to delete: " + fileName);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
				alertDialogBuilder.setTitle("Delete downloads")
				.setMessage("Are you sure?");
				alertDialogBuilder.setPositiveButton("Ok", (dialog, id) -> {
					
					File path = FacebookSdk.getApplicationContext().getExternalFilesDir("/boogie");
					File file = new File(path, fileName);
					// The model is reset to 0 and the server updated whether or not the file
					// existed or the delete succeeded. The toast appears only on a successful
					// delete.
					if (file.exists() && file.isFile()) {
						Log.i("[Swof]", "File exists: " + file);
						if (file.delete()) {
							Toast.makeText(getContext(), "File deleted.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.i("[Swof]", "File to delete not found: " + file);
					}
					
					// Refresh the recycler view
					theData.setOffline(0);
					carouselsAdapter.notifyDataSetChanged();
					updateUserRoutine("offline", 0, routineId);
				});
				alertDialogBuilder.setNegativeButton("Cancel", (dialog, id) -> {});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// Offline is 0 so download the video

				if (ContextCompat.checkSelfPermission(requireActivity(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
					String[] permissions = {WRITE_EXTERNAL_STORAGE};
					ActivityCompat.requestPermissions(requireActivity(), permissions, MainActivity.STORAGE_PERMISSION_CODE);

				} else {
					// The title is used only in the notification description.
					downloadFile(videoFile.toString(), "/boogie", theData.getTitle());
				}
			}
	    }

		/**
		 * Saves into the app's external files directory under dir. The file name is taken the same
		 * way as the model's filename, so videoClick and the delete dialog can find it. An empty
		 * url enqueues nothing, even though the "Download starting" toast has already shown.
		 */
		public void downloadFile(String url, String dir, String title){
			Log.i("[Swof]", "Attempting to download the file");
			Toast.makeText(getContext(), "Download starting", Toast.LENGTH_SHORT).show();
			File path = FacebookSdk.getApplicationContext().getExternalFilesDir(dir);

			if (!url.equals("")) {

				try {
					String expectedFilename = url.substring(url.lastIndexOf("/")+1);
					Log.i("[Swof]", "Expected filename: " + expectedFilename);

					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDescription("Downloading " + title);
					request.setTitle("Boogie Bounce Home App");

					request.setDestinationUri(Uri.parse("file://" + path + "/" + expectedFilename));

					// enqueue returns the id that the receiver later queries.
					downloadId = dManager.enqueue(request);
					Log.i("[Swof]", "Download ID: " + downloadId);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getContext(), "Download Failed", Toast.LENGTH_SHORT).show();
				}
				
			}
		}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause. Each resume registers once and each pause
		// unregisters once.
		getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(downloadReceiver);
	}

}
