/*
 * Walks a user through the checks needed before opening the new-post screen, one step per call to
 * attempNewPost. Each call reads attemptState, launches the next screen or profile dialog for the
 * current step, and moves the state forward. Callers set the parent activity with setParams, plus
 * any message or group, and then call attempNewPost again each time a launched activity returns. A
 * single lazily created instance holds this state across those returns, and resetParams clears it
 * for the next attempt.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;

import java.lang.ref.WeakReference;

//handles the adding of new posts with various validation layers
//to make sure the target user is ready to start a post or not
public class AddNewPostManager {

  private static AddNewPostManager instance = null;

  /**
   * These state codes are instance fields, so callers compare getAttemptResult against them
   * through the instance.
   */
  public final int STATE_NONE = 0;
  public final int STATE_GROUP_SELECTION = 1;
  public final int STATE_LOGIN = 2;
  public final int STATE_NAME_AGE = 3;
  public final int STATE_GUIDELINES = 4;
  public final int STATE_DONE = 5;
  /**
   * Only the Cancel buttons of the two profile dialogs set this state.
   */
  public final int STATE_CANCEL = 6;

  private int attemptState;
  /**
   * The activity is held weakly so the shared instance does not keep a finished activity alive;
   * get() can return null once it has been collected.
   */
  private WeakReference<Activity> parentActivityReference;
  private SocialGroup group;
  private String message;
  private boolean isForTTC;

  //shared instance so the attempt state survives across activity results
  public static AddNewPostManager getInstance() {
    if (instance == null) {
      instance = new AddNewPostManager();
    }
    return instance;
  }

  //set all the necessary params
  public void setParams(Activity parent,boolean isTTC) {
    parentActivityReference = new WeakReference<>(parent);
    isForTTC = isTTC;

  }

  //set the incoming params
  public void setMessageParam(String msg) {
    message = msg;
  }
  public void setGroupParam(SocialGroup grp) {
    group = grp;
    Log.d("AddNewPostManager","setGroupParam->"+group);
  }
  /**
   * isForTTC is not cleared here, so it stays as it was until the next setParams call.
   */
  public void resetParams() {
    parentActivityReference = null;
    group = null;
    message = null;
    attemptState = STATE_NONE;
  }


  public int getAttemptResult() {
    return attemptState;
  }

  /**
   * STATE_DONE and STATE_CANCEL fall through every branch and do nothing, so resetParams must be
   * called before a new attempt can start.
   */
  public void attempNewPost() {

    //grab the parent activity
    Activity parent = parentActivityReference.get();
    if (attemptState == STATE_NONE) {
      Log.d("AddNewPostManager", "attempNewPost->STATE_NONE");
      loadGroupSelection(parent);
      attemptState = STATE_GROUP_SELECTION;
    } else if (attemptState == STATE_GROUP_SELECTION) {
      Log.d("AddNewPostManager", "attempNewPost->STATE_GROUP_SELECTION");

      // Any status other than active sends the user to login first, and the profile checks run on
      // the next call from STATE_LOGIN.
      if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
        loadLogin(parent);
        attemptState = STATE_LOGIN;
      }
      else {
        UserProfile user = UserAccountEngine.userInfo;
        //user is logged in however not all of his profile data is filled up
        if (user.getFirstName() == null || user.getFirstName().length()==0) {
          showCompleteProfileAlert();
          attemptState = STATE_NAME_AGE;
        } else {
          //check age
          if (user.getAge() <= 0) {
            showCompleteProfileAgeAlert();
            attemptState = STATE_NAME_AGE;
          } else if ((UserAccountEngine.userInfo.getPostsCount()>=5
              && UserAccountEngine.userInfo.getQualityScore() >= 1.5)) {

            loadAddNewPost(parent);
            attemptState = STATE_DONE;
          } else {
            loadCommGuidelines(parent);
            attemptState = STATE_GUIDELINES;
          }
        }
      }
    } else if (attemptState == STATE_LOGIN) {
      Log.d("AddNewPostManager", "attempNewPost->STATE_LOGIN");
      UserProfile user = UserAccountEngine.userInfo;
      if (user.getFirstName() == null || user.getFirstName().length()==0) {
        showCompleteProfileAlert();
        attemptState = STATE_NAME_AGE;
      } else {
        //check age
        if (user.getAge() <= 0) {
          showCompleteProfileAgeAlert();
          attemptState = STATE_NAME_AGE;
        }
        else if ((UserAccountEngine.userInfo.getPostsCount()>=5
          && UserAccountEngine.userInfo.getQualityScore() >= 1.5)) {

          loadAddNewPost(parent);
          attemptState = STATE_DONE;
        } else {
          loadCommGuidelines(parent);
          attemptState = STATE_GUIDELINES;
        }
      }
    } else if (attemptState == STATE_NAME_AGE) {
      Log.d("AddNewPostManager", "attempNewPost->STATE_NAME_AGE");

        if ((UserAccountEngine.userInfo.getPostsCount()>=5
            && UserAccountEngine.userInfo.getQualityScore() >= 1.5)) {
        loadAddNewPost(parent);
        attemptState = STATE_DONE;
      } else {
        loadCommGuidelines(parent);
        attemptState = STATE_GUIDELINES;
      }
    } else if (attemptState == STATE_GUIDELINES) {
      Log.d("AddNewPostManager", "attempNewPost->STATE_GUIDELINES");

      //user has passed all validations and is ready to add a new post
      loadAddNewPost(parent);
      attemptState = STATE_DONE;
    }
  }
  private void loadGroupSelection(Activity parent) {
    Intent intent = new Intent(parent,ActivityTTCCategory.class);
    intent.putExtra("for_ttc",isForTTC);
    // The request codes 6000, 2000, 4000 and 5000 tell the four launched screens apart when their
    // results come back to the parent.
    parent.startActivityForResult(intent, 6000);
    parent.overridePendingTransition(R.anim.present_in, R.anim.present_out);
  }
  private void loadLogin(Activity parent) {
    Intent intent = new Intent(parent,ActivitySocialLogin.class);
    intent.putExtra("for_ttc",isForTTC);
    parent.startActivityForResult(intent, 2000);
    parent.overridePendingTransition(R.anim.present_in, R.anim.present_out);
  }

  private void loadCommGuidelines(Activity parent) {
    Intent intent = new Intent(parent,ActivityCommunityGuidelines.class);
    intent.putExtra("for_ttc",isForTTC);
    parent.startActivityForResult(intent, 4000);
    parent.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  }
  private void loadAddNewPost(Activity parent) {
    Intent intent = new Intent(parent,ActivityAddNewPost.class);
    Log.d("AddNewPostManager","isForTTC->"+isForTTC);
    intent.putExtra("for_ttc",isForTTC);
    intent.putExtra("back_button_title",parent.getString(R.string.ttc_charts));
    intent.putExtra("post_message",message);
    // putExtra only accepts types such as Parcelable or Serializable, so SocialGroup must be one
    // of them for this to compile.
    intent.putExtra("selected_group",group);

    parent.startActivityForResult(intent, 5000);
    parent.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  }

  //show alerts which signify which profile information still needs to be completed
  private void showCompleteProfileAlert() {
    // The OK button opens the profile screen with plain startActivity, so no result comes back and
    // the state stays STATE_NAME_AGE until the caller calls attempNewPost again.
    final Activity parent = parentActivityReference.get();
    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
    String text = parent.getString(R.string.complete_profile_text);
    builder.setMessage(text);
    builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        Intent intent = new Intent(parent,TurboLinksSocialActivity.class);
        parent.startActivity(intent);

      }
    });
    // AlertDialog.Builder keeps only the last negative button set, so this listener is the one
    // that runs and moves the flow to STATE_CANCEL.
    builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        attemptState = STATE_CANCEL;
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();

  }

  /**
   * Same flow as showCompleteProfileAlert, but for a missing age (zero or below) instead of a
   * missing first name.
   */
  private void showCompleteProfileAgeAlert() {
    final Activity parent = parentActivityReference.get();
    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
    String text = parent.getString(R.string.complete_profile_age_text);
    builder.setMessage(text);
    builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        Intent intent = new Intent(parent,TurboLinksSocialActivity.class);
        parent.startActivity(intent);

      }
    });
    builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        attemptState = STATE_CANCEL;
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();

  }

}
