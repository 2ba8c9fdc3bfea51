/*
 * Shows a once-only "rate this app" dialog whose appearance is gated by a persisted call counter
 * and a minimum time since the last prompt, both kept in SharedPreferences. show() updates the
 * counter and timestamp and only displays the dialog when both thresholds are met. A tap on the
 * rating bar picks a star count. High ratings open the store listing, and low ratings switch the
 * same dialog into a feedback prompt that opens an email chooser. A persisted DISABLED flag, set
 * after a low rating or a successful store launch, suppresses all later prompts.
 */
package com.renrimex.customComponents;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.R;

public class RaterDialog extends Dialog implements View.OnClickListener
{
    public static final String LOG_TAG = "RaterDialog";
    /**
     * Preference keys: LAST_PROMPT holds the epoch millis of the last display, ACTIONS holds the
     * running call count, and DISABLED is the permanent opt-out flag.
     */
    private static final String  PREF_NAME    = "APP_RATER_SHARED_PREFS";
    private static final String  LAST_PROMPT  = "APP_RATER_LAST_PROMPT";
    private static final String  ACTIONS      = "APP_RATER_ACTIONS";
    private static final String  DISABLED     = "APP_RATER_DISABLED";
    /**
     * Static, so each constructor call that is not already disabled overwrites the threshold for
     * every instance in the process.
     */
    public static int ACTIONS_TO_PROMPT = 1;
    /**
     * Defaults to 24 hours, and is kept only when the constructor finds the dialog already
     * disabled.
     */
    long MILLISEC_TO_PROMT = 1000 * 60 * 60 * 24;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView txtMessage;
    RatingBar ratingBar;
    LinearLayout llButtons;
    Context context;
    TextView btnYes, btnNo;
    public int MIN_STARS_FOR_RATE = 4;
    String    feedbackMail;

    String RATER_RATE_POPUP_MSG = "How much do you like this app?"        ;
    String RATER_FEEDBACK_POPUP_MSG = "Tell us what you don't like and we will fix it!"        ;
    String RATER_FEEDBACK_YES =   "Send feedback"    ;
    String RATER_FEEDBACK_NO =    "Cancel"    ;
    /**
     * Runs after super(context) and before the constructor body, so getContext() is usable.
     * Resolves the "app_name" string resource by name and falls back to the package name when the
     * identifier is 0, e.g. an app_name of "Notes" gives "Notes feedback".
     */
    String RATER_FEEDBACK_SUBJECT = (getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()) == 0? getContext().getPackageName() :getContext().getResources().getString(getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName())))  + " " + "feedback";
    String RATER_FEEDBACK_DIALOG_SUBJECT = "Send feedback Via:"      ;
    String RATER_ERROR_MSG = "Error while rating this app, please try again later!"        ;
    String RATER_FEEDBACK_ERROR = "There are no email clients installed."      ;
    String RATER_WRITE_FEEDBACK = "erase this colored text and write your feedback";

    String ratePopupMessage;
    String feedbackPopupMessage;
    String feedbackPopupYesButton;
    String feedbackPopupNoButton;
    String feedbackDialogSubject;
    String writeFeedbackText;
    String feedbackSubject;
    String ratingError;
    String feedBackError;

    /**
     * True once a low rating was given or the store was opened, so callers can skip building or
     * showing the dialog.
     */
    public boolean isAlreadyShown(){
        return sharedPreferences.getBoolean(DISABLED, false);
    }

    /**
     * A null preferences argument falls back to a private file named after the package plus
     * PREF_NAME. When DISABLED is already set, the thresholds and all text fields stay at their
     * defaults or null, which is harmless because show() then does nothing.
     */
    public RaterDialog(Context context, SharedPreferences sharedPreferences, float hoursToPrompt, int actionCounterToPrompt, int minStarsForRateOnGP, String feedbackMail)
    {
        super(context);
        this.context   = context;
        if(sharedPreferences != null){
            this.sharedPreferences = sharedPreferences;
        }
        else{
            this.sharedPreferences = getContext().getSharedPreferences(context.getPackageName() + PREF_NAME, Context.MODE_PRIVATE);
        }
        editor = this.sharedPreferences.edit();
        if(!this.sharedPreferences.getBoolean(DISABLED, false))
        {
            // Fractional hours are allowed, e.g. 0.5 gives (long)(0.5 * 3600000) = 1800000 ms.
            MILLISEC_TO_PROMT = (long) (hoursToPrompt * 60 * 60 * 1000);
            ACTIONS_TO_PROMPT = actionCounterToPrompt;
            MIN_STARS_FOR_RATE = minStarsForRateOnGP;
            this.feedbackMail = feedbackMail;
            setCanceledOnTouchOutside(false);
            this.feedbackPopupMessage = RATER_FEEDBACK_POPUP_MSG;
            this.feedbackPopupNoButton = RATER_FEEDBACK_NO;
            this.feedbackPopupYesButton = RATER_FEEDBACK_YES;
            this.writeFeedbackText = RATER_WRITE_FEEDBACK;
            this.feedbackSubject = RATER_FEEDBACK_SUBJECT;
            this.ratePopupMessage = RATER_RATE_POPUP_MSG;
            this.feedbackDialogSubject = RATER_FEEDBACK_DIALOG_SUBJECT;
            this.feedBackError = RATER_FEEDBACK_ERROR;
            this.ratingError = RATER_ERROR_MSG;
        }
    }

    public RaterDialog(Context context, SharedPreferences sharedPreferences,
                       float hoursToPrompt, int actionCounterToPrompt,
                       int minStarsForRateOnGP, String ratePopupMessage,
                       String ratingError, String feedbackSubject,
                       String feedbackMail, String feedbackPopupMessage,
                       String feedbackDialogSubject, String feedbackPopupYesButton,
                       String feedbackPopupNoButton, String writeFeedbackText,
                       String feedBackError)
    {
        // Chains to the basic constructor first so every text field gets its default. Each
        // non-null, non-zero-length argument below then replaces the matching default.
        this(context, sharedPreferences, hoursToPrompt, actionCounterToPrompt, minStarsForRateOnGP, feedbackMail);
        if(feedbackPopupMessage != null && !feedbackPopupMessage.equalsIgnoreCase(""))
        this.feedbackPopupMessage = feedbackPopupMessage;

        if(feedbackPopupNoButton != null && !feedbackPopupNoButton.equalsIgnoreCase(""))
            this.feedbackPopupNoButton = feedbackPopupNoButton;

        if(feedbackPopupYesButton != null && !feedbackPopupYesButton.equalsIgnoreCase(""))
            this.feedbackPopupYesButton = feedbackPopupYesButton;

        if(writeFeedbackText != null && !writeFeedbackText.equalsIgnoreCase(""))
            this.writeFeedbackText = writeFeedbackText;

        if(feedbackSubject != null && !feedbackSubject.equalsIgnoreCase(""))
            this.feedbackSubject = feedbackSubject;

        if(ratePopupMessage != null && !ratePopupMessage.equalsIgnoreCase(""))
            this.ratePopupMessage = ratePopupMessage;

        if(feedbackDialogSubject != null && !feedbackDialogSubject.equalsIgnoreCase(""))
            this.feedbackDialogSubject = feedbackDialogSubject;

        if(feedBackError != null && !feedBackError.equalsIgnoreCase(""))
            this.feedBackError = feedBackError;

        if(ratingError != null && !ratingError.equalsIgnoreCase(""))
            this.ratingError = ratingError;

    }

    /**
     * Called with the star count chosen on the rating bar. With MIN_STARS_FOR_RATE 4, a rating of
     * 4 or 5 opens the store and a rating of 3 takes the feedback branch.
     */
    void ratingChanged(int rating){
        if(rating >= MIN_STARS_FOR_RATE){
            if(handleRating(getContext()) > 0){
                // DISABLED is written only if a store activity actually started, so a failed
                // launch leaves the prompt active for a later show().
                editor.putBoolean(DISABLED, true).apply();
            }
            dismiss();
        }
        else{
            // A low rating disables the prompt at once, before any feedback is sent, so the dialog
            // never returns even if the user cancels.
            editor.putBoolean(DISABLED, true).apply();
            if(feedbackMail != null && ! feedbackMail.equalsIgnoreCase("")){
                // The dialog is reused rather than replaced: the message is swapped, the rating
                // bar is hidden, and the two buttons are revealed and routed to onClick.
                txtMessage.setText(feedbackPopupMessage);
                ratingBar.setVisibility(View.GONE);
                llButtons.setVisibility(View.VISIBLE);
                btnYes.setText(feedbackPopupYesButton);
                btnNo.setText(feedbackPopupNoButton);
                btnNo.setOnClickListener(this);
                btnYes.setOnClickListener(this);
            }
            else{
                dismiss();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, because a window feature cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.rater_dialog_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        llButtons = (LinearLayout)findViewById(R.id.llButtons);
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        txtMessage = (TextView)findViewById(R.id.txtMessage);
        btnYes = (TextView) findViewById(R.id.btnYes);
        btnNo = (TextView) findViewById(R.id.btnNo);
        txtMessage.setText(ratePopupMessage);
        int BUTTONS_TEXT_SIZE;//in sp
        int TITLE_TEXT_SIZE;//in sp

        // Text sizes are chosen by diagonal inches. For example, 5.5 gives 20sp buttons and a 25sp
        // title, 7 gives 30 and 35, and 10 or more gives 40 and 45.
        double size = getScreenSizeInInches(getContext());
        if (size >= 10){
            BUTTONS_TEXT_SIZE = 40;
        }
        else if (size >= 6 && size < 10){
            BUTTONS_TEXT_SIZE = 30;
        }
        else
        {
            BUTTONS_TEXT_SIZE = 20;
        }

        if (size >= 10){
            TITLE_TEXT_SIZE = 45;
        }
        else if (size >= 6 && size < 10){
            TITLE_TEXT_SIZE = 35;
        }
        else
        {
            TITLE_TEXT_SIZE = 25;
        }
        btnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTONS_TEXT_SIZE);
        btnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTONS_TEXT_SIZE);
        txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE);
        // The listener replaces the RatingBar's own touch handling because it always returns true,
        // consuming every event.
        ratingBar.setOnTouchListener(new View.OnTouchListener()
        {
            // Keeps the value chosen on the last ACTION_DOWN. A release with no preceding down
            // submits 5.
            int stars = 5;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The rating is submitted on release using the value fixed at press time.
                    // ACTION_MOVE is ignored, so dragging does not change the result.
                    ratingChanged(stars);
                    v.setPressed(false);
                }
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Maps the touch x to a 1-based star. For example, a touch at half the width
                    // gives 2.5, which becomes 3 stars.
                    final float starsf = ((event.getX() / ratingBar.getWidth()) * 5 );
                    stars =  (int) starsf + 1;
                    ratingBar.setStepSize(1);
                    ratingBar.setRating(stars);
                    ratingBar.setProgress(stars);
                }
                if(event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    v.setPressed(false);
                }
                return true;
            }
        });
        int bgdColor;
        // Each color is looked up by resource name in the host package. An identifier of 0 means
        // no such resource, and a hard-coded fallback is used instead.
        if(getContext().getResources().getIdentifier("raterBgdColor", "color", getContext().getPackageName()) != 0){
            bgdColor = getContext().getResources().getColor(getContext().getResources().getIdentifier("raterBgdColor", "color", getContext().getPackageName()));
        }
        else{
            bgdColor = Color.parseColor("#ff9F5412");
        }

        ((TextView)findViewById(R.id.txtMessage)).setTextColor(getContext().getResources().getIdentifier("raterMessageTextColor", "color", getContext().getPackageName()) != 0? getContext().getResources().getColor(getContext().getResources().getIdentifier("raterMessageTextColor", "color", getContext().getPackageName())) : Color.parseColor("#ffffffff"));

        int buttonsTextColor;
        if(getContext().getResources().getIdentifier("raterButtonsTextColor", "color", getContext().getPackageName()) != 0){
            buttonsTextColor = getContext().getResources().getColor(getContext().getResources().getIdentifier("raterButtonsTextColor", "color", getContext().getPackageName()));
        }
        else{
            buttonsTextColor = Color.parseColor("#ffffffff");
        }

        int buttonsBgdColor;
        if(getContext().getResources().getIdentifier("raterButtonsBgdColor", "color", getContext().getPackageName()) != 0){
            buttonsBgdColor = getContext().getResources().getColor(getContext().getResources().getIdentifier("raterButtonsBgdColor", "color", getContext().getPackageName()));
        }
        else{
            buttonsBgdColor = Color.parseColor("#ffF3BD49");
        }

        TextView btnYes = (TextView)findViewById(R.id.btnYes);
        TextView btnNo = (TextView)findViewById(R.id.btnNo);
        btnYes.setTextColor(buttonsTextColor);
        btnNo.setTextColor(buttonsTextColor);
        btnYes.setBackgroundColor(buttonsBgdColor);
        btnNo.setBackgroundColor(buttonsBgdColor);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColor(bgdColor);
        gradient.setCornerRadius(10);
        // Corner radius 10 is in raw pixels, while the 3dp stroke and the 15dp padding below are
        // converted using the display density.
        gradient.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics()), getContext().getResources().getIdentifier("raterBgdStrokeColor", "color", getContext().getPackageName()) != 0? getContext().getResources().getColor(getContext().getResources().getIdentifier("raterBgdStrokeColor", "color", getContext().getPackageName())) : Color.parseColor("#ff462604"));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
        findViewById(R.id.raterRoot).setPadding(padding, padding, padding, padding);
        findViewById(R.id.raterRoot).setBackgroundDrawable(gradient);
    }

    @Override
    public void show()
    {
        // Once disabled, calls neither count nor display.
        if(!sharedPreferences.getBoolean(DISABLED, false))
        {
            // Each call counts as one action. commit() writes synchronously so the count persists
            // even if no later write happens.
            int actionCounter = sharedPreferences.getInt(ACTIONS, 0) + 1;
            editor.putInt(ACTIONS, actionCounter).commit();
            long currentTime = System.currentTimeMillis();
            long lastPromptTime = sharedPreferences.getLong(LAST_PROMPT, 0);
            // For example, with ACTIONS_TO_PROMPT 3 the first two calls only count and the third
            // can display. If the interval has not yet passed, the count stays at or above the
            // threshold, so the first call after the interval displays.
            if(actionCounter >= ACTIONS_TO_PROMPT)
            {
                // LAST_PROMPT defaults to 0, so the first eligible call displays unless the
                // interval is longer than the time since the epoch.
                if (currentTime > (lastPromptTime + MILLISEC_TO_PROMT))
                {
                    // Resets the count and stamps the time before showing, so the next prompt
                    // needs a fresh run of actions and a full interval.
                    editor.putInt(ACTIONS, 0)
                            .putLong(LAST_PROMPT, System.currentTimeMillis())
                            .apply();
                    super.show();
                }
            }
            else
            {
                editor.putInt(ACTIONS, actionCounter).apply();
            }
        }
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * Tries the market: URI first and falls back to the web store URL when no app handles it.
     * Returns 1 if either activity started, or -1 after showing ratingError in a toast.
     */
    private int handleRating(Context context)
    {
        int ratingResult;
        try     {
            Intent intenttorate = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intenttorate);
            ratingResult = 1;
        }
        catch(ActivityNotFoundException e)      {
            try     {
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                context.startActivity(browse);
                ratingResult = 1;
            }
            catch(Exception e2)     {
                ratingResult = -1;
                Toast.makeText(context, ratingError, Toast.LENGTH_SHORT).show();
            }
        }
        return ratingResult;
    }

    /**
     * Returns 1 if the chooser started, or -1 after showing feedBackError in a toast.
     * ratingChanged only wires the buttons to reach this when feedbackMail is non-empty.
     */
    private int handleFeedback(){
        int sendFeedbackResult = -1;
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, feedbackSubject);
        // The body is a Spanned holding the editable placeholder in red, a separator line, and the
        // device name and API level, so reports carry device details.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<font color='red'>" + writeFeedbackText + "</font><br>_______________________________________________________________<br><br>Device:<br>" + getDeviceName() + "<br>Android API:<br>" +  getAndroidVersion()));
            try{
                getContext().startActivity(Intent.createChooser(emailIntent, feedbackDialogSubject));
                sendFeedbackResult = 1;
            }
            catch(Exception e){
                Toast.makeText(context, feedBackError, Toast.LENGTH_SHORT).show();
            }
        return  sendFeedbackResult;
    }

    /**
     * Formats as "<SDK_INT> (<RELEASE>)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release +")";
    }

    /**
     * Avoids repeating the maker when the model string already begins with it. For example, a
     * manufacturer of "acme" and a model of "X1" give "Acme X1", while a model of "acme X1" alone
     * gives "Acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input, and otherwise upper-cases only the first character and
     * leaves the rest unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // DISABLED is already set by ratingChanged before these buttons are wired, so writing
            // it again on success does not change the stored state. The dialog closes whether or
            // not the chooser started.
            case R.id.btnYes:
                if(handleFeedback() > 0)
                    editor.putBoolean(DISABLED, true).apply();
                dismiss();
                break;
            case R.id.btnNo:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Approximates the physical diagonal from pixels and densityDpi. For example, 1080x1920 at 480
     * dpi gives 2.25 by 4 inches and a diagonal of sqrt(5.0625 + 16) ≈ 4.59, which falls in the
     * smallest text bucket.
     */
    public static double getScreenSizeInInches(Context context){
        double wi=0, hi=0;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;

        wi = (double)width / dens;
        hi = (double)height / dens;

        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);

        double screenInches = Math.sqrt(x+y);
        return screenInches;
    }
}
