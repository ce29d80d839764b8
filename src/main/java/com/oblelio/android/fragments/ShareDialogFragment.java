/*
 * Offers a dialog of share targets and sends a caller-supplied subject, body, short message and
 * link to the chosen email, SMS, Google+ or Facebook flow. Callers create it with newInstance,
 * fill its fields through the chained setters and then show it; the fields are read only when a
 * grid cell is tapped. onItemClick starts the matching intent, logs analytics and dismisses the
 * dialog, except for Facebook, where the dialog stays alive until a session is open. That path
 * runs through openFacebookSessionOrDoAction and, when a login is needed, a
 * FacebookStateChangeEvent received while resumed, ending in showFacebookShareDialog.
 */
package com.oblelio.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.PlusShare;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ClipboardHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.FacebookHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomGridView;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class ShareDialogFragment extends BaseFacebookDialogFragment implements AdapterView.OnItemClickListener {
    public static final int REQUEST_CODE_FB_SHARE_DIALOG = 1027;
    private static final String TYPE_RES_ID = "typeResId";
    /**
     * These positions must follow the order of the dialog_share_providers and share_icons arrays,
     * since a tapped cell is matched to a target by its index.
     */
    private static final int EMAIL = 0;
    private static final int TEXT_MESSAGING = 1;
    private static final int GOOGLE_PLUS = 2;
    private static final int FACEBOOK = 3;
    /**
     * Upper length of the text built by getShortMessage for SMS and Google+, the classic
     * single-SMS length.
     */
    private static final int MAX_SHORT_MESSAGE_LENGTH = 160;
    /**
     * Length of the "..." inserted when the short message is cut.
     */
    private static final int ELLIPSE_LENGTH = 3;
    @InjectView(R.id.text_view_share_title)
    CustomTextView title;
    @InjectView(R.id.grid_view_share)
    CustomGridView gridView;
    /**
     * The fields default to empty, so length checks and concatenation work when a setter was never
     * called; linkText alone stays null, which makes getWebLink fall back to the plain link.
     */
    String body = "";
    String subject = "";
    String shortMessage = "";
    String link = "";
    String linkText;

    public static ShareDialogFragment newInstance(int typeResId) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE_RES_ID, typeResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_share, container, false);
        ButterKnife.inject(this, v);

        // dismiss the dialog when the user taps outside of it.
        getDialog().setCanceledOnTouchOutside(true);
        // prefix with the given string res id.
        String type = "";
        int typeResId = getArguments().getInt(ShareDialogFragment.TYPE_RES_ID);
        // A zero id means no type prefix, so the format argument is just a space.
        if (typeResId != 0) {
            type = getString(typeResId);
        }
        // The type name gets a trailing space before it is formatted into the title, which is then
        // upper-cased.
        title.setText(StringHelper.toUpperCaseSafe(getResources().getString(R.string.dialog_share_title, type + " ")));
        // setup adapter
        gridView.setAdapter(new GridAdapter(getActivity()));
        // item click listener
        gridView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String action = null;
        String network = null;
        String socialAction = null;
        switch (position) {
            case EMAIL: {
                action = getString(R.string.event_share_action_email);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                // The body and the web link are joined as HTML and parsed into a Spannable, so
                // EXTRA_TEXT carries styled text rather than markup.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // set body and link
                emailIntent.putExtra(Intent.EXTRA_TEXT, new HtmlSpanner().fromHtml(body + getWebLink()));
                startActivity(Intent.createChooser(emailIntent, "Email Buddy"));
                break;
            }
            case TEXT_MESSAGING: {
                action = getString(R.string.event_share_action_text);
                network = getString(R.string.event_social_sms);
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                smsIntent.putExtra("sms_body", getShortMessage());
                startActivity(Intent.createChooser(smsIntent, "Text Buddy"));
                break;
            }

            case FACEBOOK: {
                action = getString(R.string.event_share_action_facebook);
                socialAction = getString(R.string.event_social_action_share);
                // do facebook share
                onFacebookSelected();
                break;
            }

            case GOOGLE_PLUS: {
                action = getString(R.string.event_share_action_google);
                socialAction = getString(R.string.event_social_action_share);
                boolean installed;
                try {
                    // Looks up the Google+ app package; a NameNotFoundException means it is not
                    // installed.
                    getActivity().getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }
                // With the app, a PlusShare intent carries the short message; without it,
                // sendToWeb copies the link to the clipboard and opens the web site so the user
                // can paste it there.
                if (installed) {
                    //Launch Google+ app
                    Intent plusIntent = new PlusShare.Builder(getActivity())
                            .setText(getShortMessage())
                            .setType("text/plain")
                            .getIntent();
                    startActivity(plusIntent);
                } else {
                    // dont use the app.
                    sendToWeb("https://plus.google.com/"); // open web
                }
                break;
            }
        }
        // log the event
        String destination = AnalyticsHelper.getScreenName(getBaseObleLioActivity()) + '/' + getLink();

        // Email and SMS have no socialAction and email has no network, so trackSocial falls back
        // to the action string for those values.
        AnalyticsHelper.trackEvent(getActivity(), getString(R.string.event_share), action, destination, null);
        AnalyticsHelper.trackSocial(getActivity(), network != null ? network : action, socialAction != null ? socialAction : action,
                destination);
        // dismiss the dialog if we didnt present a facebook dialog
        if (position != FACEBOOK) {
            // Facebook keeps the dialog so it can receive the session callback;
            // showFacebookShareDialog dismisses it later.
            dismiss();
        }
    }

    private void sendToWeb(String url) {
        // The link goes on the clipboard before the browser opens, and a toast tells the user it
        // is there.
        ClipboardHelper.setText(R.string.invite_link_discription, getLink());
        // tells user about the link being in the clip board
        Toast.makeText(getActivity(), R.string.dialog_share_toast, Toast.LENGTH_LONG).show();
        // start web intent
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * appends the link and trims the message if neccessary
     *
     * @return the message with the link appended
     */
    private String getShortMessage() {
        // This local link shadows the field and already includes the two newlines.
        String link = getLink();
        String shorty;
        // trim message or just append it.
        if (shortMessage.length() + link.length() > MAX_SHORT_MESSAGE_LENGTH) {
            // Example: a 150-character message and a 14-character link give a 16-character suffix.
            // 166 exceeds 160, so the message is cut to 160 - 16 - 3 = 141 characters, and "..."
            // plus the suffix make exactly 160. A suffix over 157 characters cuts the message to
            // nothing.
            shorty = shortMessage.substring(0, Math.max(0, MAX_SHORT_MESSAGE_LENGTH - link.length() - ELLIPSE_LENGTH)) + "..." + link;
        } else {
            shorty = shortMessage + getLink();
        }
        return shorty;
    }

    protected String getLink() {
        // Two newlines separate the link from the preceding text in plain-text shares.
        return "\n\n" + link;
    }

    private String getWebLink() {
        // With linkText set, the email gets the text and the link as two HTML paragraphs;
        // otherwise it gets the plain, newline-separated link.
        return (linkText != null) ? ("<p>" + linkText + "</p><p>" + link + "</p>") : getLink();
    }

    public ShareDialogFragment setEmailSubjust(String subject) {
        this.subject = subject;
        return this;
    }

    public ShareDialogFragment setEmailBody(String body) {
        this.body = body;
        return this;
    }

    public ShareDialogFragment setShortMessage(String message) {
        this.shortMessage = message;
        return this;
    }

    public ShareDialogFragment setLink(String link) {
        this.link = link;
        return this;
    }

    public ShareDialogFragment setLinkText(String text) {
        this.linkText = text;
        return this;
    }

    @Override
    public void onResume() {
        // set the width so it doesnt fill the screen.
        getDialog().getWindow().setLayout((int) getResources().getDimension(R.dimen.dialog_share_width),
                WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
        // register for fb callback
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering here matches the register in onResume, so bus events arrive only while the
        // dialog is resumed.
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void onFacebookSelected() {
        // Records the wish to share, so a later session-open event knows to show the share dialog.
        pendingFbAction = PendingFacebookAction.SHARE;
        openFacebookSessionOrDoAction();
    }

    protected void openFacebookSessionOrDoAction() {
        Session session = Session.getActiveSession();
        // Three cases. An open session with read permissions shares now. An open session without
        // them requests the permissions first. No open session starts a read login with the
        // callback. In the last two cases, onFacebookStateChanged shows the share once an opened
        // state arrives.
        if (session != null && session.isOpened()) {
            if (FacebookHelper.hasReadPermissions()) {
                showFacebookShareDialog();
            } else {
                FacebookHelper.requestReadPermissions(this, session);
            }
        } else {
            FacebookHelper.openForRead(getActivity(), this, null, callback);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onFacebookStateChanged(FacebookStateChangeEvent event) {
        // Acts only on a pending share and an opened session, so unrelated state changes are
        // ignored.
        if (pendingFbAction == PendingFacebookAction.SHARE && event.getState().isOpened()) {
            showFacebookShareDialog();
        }
    }


    private void showFacebookShareDialog() {
        // kill dialog, we wont need it any more.
        dismiss();

        Bundle params = new Bundle();
        params.putString("caption", shortMessage);
        params.putString("link", getLink());
        // Uses the native Facebook share dialog when it can be presented; otherwise it uses a web
        // feed dialog built from the params bundle.
        if (FacebookDialog.canPresentShareDialog(JTApp.getInstance(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            // show fb app presentation
            FacebookDialog fbDialog = new FacebookDialog.ShareDialogBuilder(this.getActivity())
                    .setRequestCode(REQUEST_CODE_FB_SHARE_DIALOG)
                    .setLink(getLink())
                    .setCaption(shortMessage)
                    .build();

            // uiHelper tracks the pending call so its result can be matched to
            // REQUEST_CODE_FB_SHARE_DIALOG.
            uiHelper.trackPendingDialogCall(fbDialog.present());
        } else {
            // show browser card.
            WebDialog fbDialog = (new WebDialog.FeedDialogBuilder(this.getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(
                    new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error == null) {
                                // When the story is posted, show a success message.
                                final String postId = values.getString("post_id");
                                // Success is shown only when there is no error and a post_id came
                                // back.
                                if (postId != null) {
                                    ShowCroutonEvent event = new ShowCroutonEvent(R.string.invite_facebook_success, CroutonHelper.STYLE_INFO);
                                    BusProvider.getInstance().post(event);
                                }
                            }
                        }
                    }).build();
            fbDialog.show();
        }

        // Reset so that later session changes do not open a second share dialog.
        pendingFbAction = PendingFacebookAction.NONE;
    }

    private static class GridAdapter extends BaseAdapter {
        String[] titles;
        Drawable[] icons;

        public GridAdapter(Context context) {
            // get the tiles
            titles = context.getResources().getStringArray(R.array.dialog_share_providers);
            // get the icons
            TypedArray typedArray = context.getResources().obtainTypedArray(R.array.share_icons);
            // The drawables are copied out of the TypedArray so it can be recycled right after.
            icons = new Drawable[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                icons[i] = typedArray.getDrawable(i);
            }
            typedArray.recycle();
        }

        @Override
        public int getCount() {
            // The cell count follows titles, and getView reads icons at the same positions, so
            // share_icons needs at least as many entries.
            return titles != null ? titles.length : 0;
        }

        @Override
        public String getItem(int position) {
            return titles.length > position ? titles[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // get view
            if (convertView == null) {
                // Each cell is inflated once and its child views are cached in a ViewHolder tag;
                // recycled views reuse the holder.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set icon
            holder.imageView.setImageDrawable(icons[position]);
            // set text
            holder.textView.setText(titles[position]);
            return convertView;
        }

        private static class ViewHolder {
            ImageView imageView;
            CustomTextView textView;

            public ViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.image_view_share_item);
                textView = (CustomTextView) convertView.findViewById(R.id.text_view_share_item);
            }
        }
    }
}
