/*
 * Shows a list of FAQ questions fetched from a web service in the device's current language,
 * opening the matching answer screen when a row is tapped. The "from_support" extra picks the
 * layout and adds a footer link that stays hidden until data arrives and then opens an email
 * chooser. Pending requests are kept in a map keyed by request type: onStop cancels them,
 * onRestart requests the FAQ again if any remain, and the success and failure callbacks remove
 * them. On success the returned list of maps is split into parallel question and answer lists,
 * which the adapter reads through a weak reference. FAQHandler offers a message-driven route to
 * the same refresh or an error dialog.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.social.activity.PerformNetworkRequest;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityFAQ extends SuperActivity implements SocialWebServiceManagerCallback {
    /**
     * The questions
     */
    private ArrayList<String> questions;
    /**
     * The answers
     */
    private ArrayList<String> answers;
    /**
     * The list that will contain the questions
     */
    private ListView listView;
    /**
     * The adapter that will populate the list
     */
    private faqAdapter adapter;
    /**
     * A map containing all network requests keyed by a unique request type value
     */
    private Map<String,PerformNetworkRequest> requestsPerformed;

    /**
     * TextView that will indicate we are doing something in the background
     */
    private TextView loadingTextView;
    /**
     * The contents of the FAQ
     */
    private ArrayList<Map<String,String>> faqInfo;
    /**
     * The view containing the support link
     */
    private View footerView;

    /**
     * Created with the activity; it holds the activity only weakly.
     */
    private final FAQHandler faqHandler = new FAQHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        questions = new ArrayList<String>();
        answers = new ArrayList<String>();
        // Without extras, or with the flag false, the plain FAQ layout is used and no footer is
        // added.
        boolean fromSupport = false;

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            fromSupport = extras.getBoolean("from_support");
            if (fromSupport)
                setContentView(R.layout.activity_email_support);
            else
                setContentView(R.layout.activity_faq);
        } else {
            setContentView(R.layout.activity_faq);
        }
        this.adapter = new faqAdapter(this);
        listView = ((ListView) this.findViewById(R.id.listview_faq_list));
        if(fromSupport)
        {
            Log.d("ActivityFAQ","fromSupport");
            //inflate the footer that has the contact us
            LayoutInflater inflater = getLayoutInflater();
            // The footer is added before setAdapter, which older ListView versions require for
            // header and footer views.
            footerView = inflater.inflate(R.layout.layout_footer, null, true);
            footerView.setVisibility(View.GONE);
            listView.addFooterView(footerView);
            listView.setFooterDividersEnabled(false);
            TextView contactTextView =(TextView)footerView.findViewById(R.id.textview_footer);
            contactTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickEmailSupport();
                }
            });
        }
        listView.setAdapter(this.adapter);
        loadingTextView = (TextView)findViewById(R.id.textview_loading);
        loadingTextView.setVisibility(View.VISIBLE);
        // The loading text stays visible until requestComplete or requestFailed hides it.
        getFAQ();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Requests cancelled on stop are made again.
        if (requestsPerformed.size()>0)
            getFAQ();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The requests are copied into a list for cancellation but left in the map, so onRestart
        // can tell that a request never reported back.
        if (requestsPerformed.size()>0){
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }
    }


    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_faq_titlebar);
        setBackgroundById(R.id.button_faq_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void requestComplete(Object obj, String requestType) {
        // Removing the entry stops onRestart from requesting again. The cast assumes the result is
        // a list of maps with "question" and "answer" keys.
        requestsPerformed.remove(requestType);
        loadingTextView.setVisibility(View.INVISIBLE);
        faqInfo = (ArrayList<Map<String,String>>)obj;
        refreshDisplayWithData();
    }

    @Override
    public void requestFailed(Object obj, String requestType) {
        Log.d("ActivityEditor","requestFailed");
        // Show alert indicating the operation has failed.
        requestsPerformed.remove(requestType);
        loadingTextView.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.dialog_delete_OK, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void backClick(View v) {
        this.onBackPressed();
    }
    /**
     * Opens a window to see the answer to the selected question
     *
     * @param pos, the position of the question and answer in their respective ArrayList<>
     */
    private void clickAnswer(int pos){
        // pos indexes both parallel lists, so they must be the same length; refreshDisplayWithData
        // keeps them so.
        Intent intent = new Intent(this,ActivityFAQAnswer.class);
        intent.putExtra("answer",answers.get(pos));
        intent.putExtra("question",questions.get(pos));
        startActivity(intent);
    }

    private void getFAQ(){
        // The map key for this request; the callbacks remove the entry by the type they are given.
        String requestType = "editConversationForPostWithID";
        String lang = Locale.getDefault().getLanguage();
        PerformNetworkRequest request = SocialWebServiceManager.getFAQInformation(lang, this);
        requestsPerformed.put(requestType, request);
    }
    private void refreshDisplayWithData(){

        // A null result leaves the lists and the display unchanged. An entry missing a key adds
        // null to that list, keeping the two lists aligned.
        if (faqInfo != null ){
            questions.clear();
            answers.clear();
            for(Map<String,String>contents: faqInfo){
                questions.add(contents.get("question"));
                answers.add(contents.get("answer"));
            }
            if(footerView != null){
                footerView.setVisibility(View.VISIBLE);
            }
            // The adapter reads the activity's lists directly, so this only tells the list view to
            // query them again.
            adapter.notifyDataSetChanged();

        }
    }


    /**
     * Holds the activity weakly so queued messages do not keep it alive. A message whose obj text
     * contains "process_faq" refreshes the list; any other shows an info dialog, and any exception
     * while showing it is ignored.
     */
    public static class FAQHandler extends Handler {

        private final WeakReference<ActivityFAQ> parentWeakReference;

        public FAQHandler(ActivityFAQ parent) {
            parentWeakReference = new WeakReference<ActivityFAQ>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityFAQ parentActivity = parentWeakReference.get();
            parentActivity.loadingTextView.setVisibility(View.INVISIBLE);
            if (null != msg &&
                    msg.obj.toString().contains("process_faq")) {
                parentActivity.refreshDisplayWithData();
            } else {
                try {
                    AlertDialog alertDialogInfo = parentActivity.getDialogNeutral(
                            parentActivity.getString(R.string.info),
                            parentActivity.getString(R.string.activity_backup_custom_dialog_there_was),
                            parentActivity.getString(R.string.button_ok), null);
                    alertDialogInfo.show();
                } catch(Exception exp) {
                    // Failures to show the dialog are ignored.
                }
            }
        }
    }

    /**
     * Serves rows from the activity's question list through a weak reference; every row reports
     * item id 0.
     */
    public static class faqAdapter extends BaseAdapter {

        private final WeakReference<ActivityFAQ> parentWeakReference;

        public faqAdapter(ActivityFAQ parent) {
            parentWeakReference = new WeakReference<ActivityFAQ>(parent);
        }

        @Override
        public int getCount() {
            ActivityFAQ parentActivity = parentWeakReference.get();
            return parentActivity.questions.size();
        }

        @Override
        public Object getItem(int position) {
            ActivityFAQ parentActivity = parentWeakReference.get();
            return parentActivity.questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActivityFAQ parentActivity = parentWeakReference.get();
            Log.d("getView", "position->" + position);
            // Recycled rows keep the padding set when they were first inflated, so only new rows
            // need it.
            if (convertView == null) {
                // Inflate the row layout
                LayoutInflater inflater = LayoutInflater.from(parentActivity);
                convertView = inflater.inflate(R.layout.list_item_date, null);
                RelativeLayout root = ((RelativeLayout) convertView.findViewById(R.id.root));
                root.setPadding(20, 0, 0, 0);
            }
            convertView.setBackgroundColor(Color.WHITE);
            // The row's position is stored in its tag, and the listener is replaced on every bind,
            // so a recycled row opens the answer for its current position.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.valueOf(v.getTag().toString());
                    Log.d("getView", "position->" + pos);
                    parentActivity.clickAnswer(pos);
                }
            });
            String question = getItem(position).toString();
            if (question != null) {
                TextView genericTextView = ((TextView) convertView.findViewById(R.id.textview_date));
                genericTextView.setText(question);
                genericTextView.setTextSize(16);
                genericTextView.setTypeface(Typeface.DEFAULT);
                ((TextView) convertView.findViewById(R.id.textview_cycle)).setText("");
            }

            View separator = convertView.findViewById(R.id.line_separator);
            // The separator is hidden only on the last row: with 5 questions, positions 0 to 3
            // show it and position 4 hides it.
            if (position < (parentActivity.questions.size() - 1)) {
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    /**
     * Builds a message/rfc822 send intent. The subject depends on whether the app is the deluxe
     * build, and the body ends with device maker and model, OS release and app version name.
     */
    private void  onClickEmailSupport(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        if (ApplicationPeriodTrackerLite.isDeluxe())
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject));
        else
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject_lite));
        // Stays empty if the package lookup fails, so the body still formats with a blank version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String bodyFmt = "Feedback here:\n\n\nDevice: %s\nOS: %s\nPtracker: %s";
        String body = String.format(bodyFmt, Build.MANUFACTURER + " " + Build.MODEL,
                Build.VERSION.RELEASE, versionName);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // An empty chooser title is passed, so the system picks the dialog's title.
        startActivity(Intent.createChooser(intent, ""));
    }



}
