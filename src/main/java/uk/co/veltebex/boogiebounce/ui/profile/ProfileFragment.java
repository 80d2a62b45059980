/*
 * Shows the signed-in user's profile and viewing history. It reads name, picture, subscription end
 * date and stats from the "BoogieBounceHomeApp" shared preferences and fills the views. It then
 * posts the user id with Volley and turns the returned records into HistoryModel rows in
 * historyList, which the adapter displays. historyList is shared by the adapter, the response
 * handler and onVideoClick. onCreateView must build the adapter before calling getUserHistory,
 * because the response handler notifies that adapter. Tapping a row sends that row's routine
 * details to PlayVideoActivity.
 */
package uk.co.veltebex.boogiebounce.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionUtils;
import uk.co.veltebex.boogiebounce.ui.routines.PlayVideoActivity;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.Utils;

/**
 * Implements HistoryListAdapter.OnVideoListener, so the adapter built in onCreateView calls back
 * into onVideoClick with the tapped row's position.
 */
public class ProfileFragment extends Fragment implements HistoryListAdapter.OnVideoListener {

    private ProfileViewModel profileViewModel;

    public Button profileFindAClassButton;

    /**
     * Starts empty, so the history list shows no rows until a response has been parsed into it.
     */
    private List<HistoryModel> historyList = new ArrayList<>();

    private HistoryListAdapter historyListAdapter;

    /**
     * Only ever holds the last row built by the response loop; each row is also added to
     * historyList.
     */
    private HistoryModel history;

    public SharedPreferences loginStatusPrefs;

    /**
     * Falls back to 0 when no id is stored, and that value is what getUserHistory sends as
     * user_id.
     */
    public int loggedInUser;

    public TextView profileUserNameTxtVw, profileViewCountTxtVw, profileWeightLossTxtVw, profileAvgViewTimeTxtVw, subscriptionEndDateTxtVw;

    public ImageView profileUserPicImgVw;

    public TableLayout profileTableTblVw;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Check if subscription has expired
        SubscriptionUtils.checkExpiredSubscriptions("Profile", FacebookSdk.getApplicationContext());

        profileViewModel =
                new ViewModelProvider(this).get(ProfileViewModel.class);
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        // Get login status
        loginStatusPrefs = FacebookSdk.getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
        loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);

        // Find a class button
        profileFindAClassButton = root.findViewById(R.id.profileFindClassBtn);
        subscriptionEndDateTxtVw = root.findViewById(R.id.profileSubEndTxtVw);

        // Show profile pic & name
        profileUserNameTxtVw = root.findViewById(R.id.profileUserName);
        profileUserPicImgVw = root.findViewById(R.id.profileImageImgVw);
        profileTableTblVw = root.findViewById(R.id.profileSummaryTable);
        profileViewCountTxtVw = root.findViewById(R.id.profileViewCountTxtVw);
        profileWeightLossTxtVw = root.findViewById(R.id.profileWeightLossTxtVw);
        profileAvgViewTimeTxtVw = root.findViewById(R.id.profileAvgViewTimeTxtVw);

        // Set background of table layout
        int transparency = 75; // Specify transparency
        int alphaColor = Utils.getAlphaColour(profileTableTblVw,transparency);
        profileTableTblVw.setBackgroundColor(alphaColor);

        // "placeholder" is the missing-value default. When nothing is stored, Glide is never
        // called and the image view keeps whatever the layout gives it.
        if (!loginStatusPrefs.getString("loggedInUserProfilePic","placeholder").equals("placeholder")) {
            String profilePicUri = loginStatusPrefs.getString("loggedInUserProfilePic", "placeholder");
            Log.i("[Swof]", "Image substring: " + profilePicUri.substring(0, 5));
            // Any value not starting with "https" is treated as a path on the media host and gets
            // the host prefix. For example "pics/a.jpg" becomes host + "pics/a.jpg". An "http:"
            // value is prefixed as well, since its first five characters are "http:".
            if (!profilePicUri.substring(0, 5).equals("https")) {
                profilePicUri = "https://media-assets.example/" + profilePicUri;
                Log.i("[Swof]", "Amended image uri: " + profilePicUri);
            }
            Log.i("[Swof]", "Image uri: " + profilePicUri);
            // Glide shows placeholder_profile while the image loads, then centre-crops the result
            // into the round profile view.
            Glide.with(getActivity())
                    .load(profilePicUri)
                    .placeholder(R.drawable.placeholder_profile)
                    .centerCrop()
                    .into(profileUserPicImgVw);
        }

        // Each half has its own fallback, so with neither name stored the text reads "User Name".
        profileUserNameTxtVw.setText(loginStatusPrefs.getString("loggedInUserFirstName", "User") + " " + loginStatusPrefs.getString("loggedInUserSurname", "Name"));

        subscriptionEndDateTxtVw.setText(loginStatusPrefs.getString("userSubEndDate", ""));
        profileViewCountTxtVw.setText(String.valueOf(loginStatusPrefs.getInt("loggedInUserTotalViews", 0)));
        // The stored whole number gets "lbs" appended with no space, e.g. 4 shows as "4lbs".
        profileWeightLossTxtVw.setText(loginStatusPrefs.getInt("loggedInUserWeightDifference", 0) + "lbs");
        // The stored average is in seconds and formatMillis takes milliseconds, so 90 becomes
        // 90000 before formatting.
        profileAvgViewTimeTxtVw.setText(Utils.formatMillis(loginStatusPrefs.getInt("loggedInUserAvgViewTime", 0) * 1000));

        profileFindAClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAClassButtonPressed();
            }
        });

        // History Recycler View
        RecyclerView recyclerView = root.findViewById(R.id.profileHistoryRecVw);
        // The adapter wraps historyList itself. getUserHistory fills that same list and
        // notifies, so the field must not be reassigned.
        historyListAdapter = new HistoryListAdapter(historyList, requireActivity().getApplicationContext(), this);

        // Tells the RecyclerView that row changes never change its own size, so
        // notifyDataSetChanged does not force a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView.setAdapter(historyListAdapter);

        // Called last, after the adapter is attached, because the response handler notifies
        // historyListAdapter.
        getUserHistory();
        return root;
    }

    /**
     * Hands the find-a-class page to whichever app handles ACTION_VIEW for that web address; the
     * fragment keeps no result.
     */
    public void findAClassButtonPressed() {
        Log.i("[Swof]", "Find a class button pressed");

        String url = "https://www.fitness-app.example/FindAClass/lookForAClass";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Posts the user id and fills historyList with the returned view records. The answer replaces
     * the rows of an earlier call, so a rebuilt view does not show them twice.
     */
    public void getUserHistory() {
        // The address is a constant, so the MalformedURLException branch only prints a trace and
        // sends no request.
        try {
            URL getHistoryUrl = new URL("https://api.fitness-app.example/api/user/getHistory");

            Log.i("[Swof]","Get routines API URL: " + getHistoryUrl);

            // Create POST request
            JSONObject postData = new JSONObject();
            try {
                // If this put fails, the trace is printed and the request still goes out with an
                // empty body.
                postData.put("user_id", loggedInUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Volley delivers both callbacks on the main thread, so they can touch historyList and
            // the adapter directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getHistoryUrl.toString(), postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Get response and store in variables
                            try {
                                Log.i("[Swof]",response.toString());
                                // Expects {"success": {"data": [...]}}. A missing key throws here,
                                // before the clear, so the rows from an earlier call stay on
                                // screen.
                                JSONObject data = response.getJSONObject("success");
                                JSONArray dataArray = data.getJSONArray("data");
                                historyList.clear();

                                for (int i = 0; i < dataArray.length(); i++) {
                                    // Each record must carry id, routine_id, duration and
                                    // created_at; getInt and getString throw JSONException when
                                    // any of them is missing.
                                    JSONObject dataObject = dataArray.getJSONObject(i);

                                    // View fields
                                    int view_id = dataObject.getInt("id");
                                    int routine_id = dataObject.getInt("routine_id");
                                    int duration = dataObject.getInt("duration");
                                    String view_date = dataObject.getString("created_at");

                                    // Get routine fields
                                    String routineTitle = "";
                                    // These defaults stand when the record has no routine: empty
                                    // title, 0 calories and null URIs and filename. onVideoClick
                                    // uses the null video URI to ignore the row.
                                    int routineCalories = 0;
                                    Uri routineVideoUri = null;
                                    Uri routineThumbnailUri = null;
                                    String routineFilename = null;
                                    // Checking both has and isNull skips a key that is absent as
                                    // well as one whose value is JSON null.
                                    if ((dataObject.has("routine")) && !(dataObject.isNull("routine"))) {
                                        JSONObject routine = dataObject.getJSONObject("routine");

                                        routineTitle = routine.getString("title");
                                        routineCalories = routine.getInt("calories");

                                        // Get video fields
                                        if ((routine.has("video")) && !(routine.isNull("video"))) {
                                            JSONObject video = routine.getJSONObject("video");

                                            // The video and thumbnail URIs are set together in
                                            // this block, so a row either has both or neither.
                                            routineVideoUri = Uri.parse(video.getString("url_enc_mobile_3g"));
                                            routineThumbnailUri = Uri.parse(video.getString("thumbnail_url"));
                                            // The filename is the text after the last slash, e.g.
                                            // ".../v/clip.mp4" gives "clip.mp4". With no slash,
                                            // lastIndexOf returns -1 and the whole string is kept.
                                            routineFilename = video.getString("url_enc_mobile_3g").substring(video.getString("url_enc_mobile_3g").lastIndexOf("/") + 1);
                                        }
                                    }

                                    // Get offline status
                                    int offline = 0;
                                    // Missing or null offline values leave the default 0.
                                    if ((dataObject.has("offline")) && !(dataObject.isNull("offline"))) {
                                        offline = dataObject.getInt("offline");
                                    }

                                    Log.i("[Swof]", "History Item: " + routineTitle);

                                    // Add history item to list
                                    history = new HistoryModel(view_id, routine_id, duration, view_date, routineTitle, routineCalories, routineVideoUri, offline, routineFilename, routineThumbnailUri);
                                    historyList.add(history);
                                }

                                // One notify after the loop redraws every row at once rather than
                                // once per added item.
                                historyListAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Display error
                    Log.i("[Swof]","History error: " + error.getMessage());
                    // A toast is shown only when Volley supplies a message and the user is still on
                    // this screen.
                    if (error.getMessage() != null && isAdded()) {
                        Toast.makeText(requireActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // requireActivity throws if the fragment is detached. The only caller is onCreateView,
            // where the fragment is attached.
            MySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * position indexes historyList. A row whose routine or video is gone has nothing to play.
     */
    @Override
    public void onVideoClick(int position) {
        Log.i("[Swof]", "Video clicked: " + position);

        Uri vidUri;
        final String imgUri;

        vidUri = historyList.get(position).getVideoUri();
        if (vidUri == null) {
            return;
        }
        // Safe to dereference once the video URI is non-null, because the parser sets both URIs in
        // the same block.
        imgUri = historyList.get(position).getThumbnailUri().toString();

        final int routine_id = historyList.get(position).getRoutine_id();

        // Get directory for saving boogie bounce videos
        String boogieBounceDir = Environment.getExternalStorageDirectory() + "/" + "boogie";

        final File boogieBounceDirFile = new File(boogieBounceDir);

        final int offlineStatus = historyList.get(position).getOffline();

        final String pName = historyList.get(position).getTitle();

        Log.i("[Swof]", "Vid: " + vidUri.toString());

        // Proceed to video play page
        final Intent videoIntent = new Intent(getActivity(), PlayVideoActivity.class);
        videoIntent.putExtra("media", routine_id);
        // video_url travels as a Uri while thumbnail_url travels as a String, so the receiving
        // activity must read each extra with the matching getter.
        videoIntent.putExtra("video_url", vidUri);
        videoIntent.putExtra("offline_status", offlineStatus);
        videoIntent.putExtra("thumbnail_url", imgUri);
        videoIntent.putExtra("videoTitle", pName);
        videoIntent.putExtra("shouldStart", false);
        videoIntent.putExtra("duration", historyList.get(position).getDuration());
        startActivity(videoIntent);
    }
}
