/*
 * Builds an html summary from an xml resource of releases and shows it in a scrolling AlertDialog
 * with close, mail and store buttons. show calls getHtml once for each showing, so setXmlFile and
 * setOnDismissListener only affect dialogs shown after they are called. getHtml walks the resource
 * with a pull parser, turning each release element into a bold heading line and each change
 * element into a bullet; Html.fromHtml then turns that html into the styled text of a TextView.
 */
package com.velnotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shows the releases of a change-log xml resource in a dialog. The default file is
 * R.xml.changelog, the whole history, which opens with a welcome; setXmlFile picks another one.
 * The file holds &lt;changelog&gt; with &lt;release version="..." date="..."&gt; elements, each
 * holding &lt;change&gt; texts, newest release first.
 */
public class ChangeLogDialog {
    private final Activity activity;
    /**
     * Only this default resource gets the welcome and history headings in getHtml; any other id
     * gives the releases alone.
     */
    private int xmlFile = R.xml.changelog;
    private DialogInterface.OnDismissListener onDismissListener = null;

    public ChangeLogDialog(Activity activity) {
        this.activity = activity;
    }

    public void setXmlFile(int xmlFile) {
        this.xmlFile = xmlFile;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Builds the html of every release in the file. A file that cannot be read gives what was read
     * before the error.
     */
    private String getHtml() {
        StringBuilder html = new StringBuilder();
        if (xmlFile == R.xml.changelog) {
            // Resource strings and file texts are html-encoded, so a "<" or "&" in them shows
            // literally instead of becoming markup for Html.fromHtml.
            html.append("<h3>").append(TextUtils.htmlEncode(activity.getString(R.string.velkommen))).append("</h3>");
            html.append("<h4>").append(TextUtils.htmlEncode(activity.getString(R.string.versions_historie))).append("</h4>");
        }
        XmlResourceParser parser = null;
        try {
            parser = activity.getResources().getXml(xmlFile);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Elements are matched by name at any depth; the changelog root and any unknown
                // tag produce no output.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("release")) {
                    String version = parser.getAttributeValue(null, "version");
                    String date = parser.getAttributeValue(null, "date");
                    // The heading is the app's label string, then the version if present, e.g.
                    // version "2.1" gives the label followed by " 2.1" in bold; a date, when
                    // present, follows in parentheses outside the bold.
                    html.append("<p><b>").append(TextUtils.htmlEncode(activity.getString(R.string.dmi_byvejr)));
                    if (version != null)
                        html.append(" ").append(TextUtils.htmlEncode(version));
                    html.append("</b>");
                    if (date != null)
                        html.append(" (").append(TextUtils.htmlEncode(date)).append(")");
                    html.append("</p>");
                } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("change")) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the next() below moves past the change element; a change that holds child
                    // elements makes nextText throw, which ends the loop.
                    html.append("&#8226; ").append(TextUtils.htmlEncode(parser.nextText().trim())).append("<br>");
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.d("dmi", "changelog " + e);
        } finally {
            // The parser is closed on every path, errors included.
            if (parser != null)
                parser.close();
        }
        return html.toString();
    }

    /**
     * Shows the dialog. "Send forslag" opens a mail, "Giv positiv feedback" the app's store page.
     */
    public void show() {
        // A finishing activity has no usable window for a new dialog, so the dialog is not shown
        // then.
        if (activity == null || activity.isFinishing())
            return;
        TextView textView = new TextView(activity);
        // Converts 16 dp to pixels, rounded to the nearest pixel: at density 1.5 this is 24 + 0.5,
        // giving 24; at 1.33 it is 21.28 + 0.5, giving 21.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density + 0.5f);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(Html.fromHtml(getHtml(), Html.FROM_HTML_MODE_LEGACY));
        // The ScrollView lets a long history scroll inside the dialog.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_changelog)
                .setView(scrollView)
                .setPositiveButton(R.string.changelog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.send_forslag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a mail draft through a mailto uri with the app's label as its
                        // subject; the chooser lets the user pick the mail app.
                        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@developer.example", null));
                        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.dmi_byvejr));
                        startActivity(Intent.createChooser(email, activity.getString(R.string.send_email)));
                    }
                })
                .setNegativeButton(R.string.giv_positiv_feedback, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme uri opens the app's page in a store app when one is
                        // installed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dmi.byvejr.vejret")));
                    }
                })
                .create();
        // The listener is applied only when one was set before this call.
        if (onDismissListener != null)
            dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * With no mail or store app, startActivity throws ActivityNotFoundException; catching it here
     * means the button click only logs the error instead of crashing.
     */
    private void startActivity(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
