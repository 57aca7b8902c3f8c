/*
 * Builds the list of messages for the message center and opens it. On resume, a background thread
 * runs the sea-level check and, when warnings are enabled, reads the notices, filling four
 * parallel lists. The UI thread then dismisses the wait dialog, calls ShowMessages and launches
 * the intent it returns. ShowMessages gathers the stored warnings, groups the saved alerts by text
 * and validity, and adds the daily forecast, a notice entry and a welcome entry. It packs titles,
 * texts, dates and links into four string arrays. When the message center returns, the main
 * activity is brought back and this one finishes.
 */
package dmi.byvejr.vejret.extra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.NoticeData;
import dmi.byvejr.vejret.data.SeaLevel;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.data.XmlDataOverview;
import dmi.byvejr.vejret.mobileservices.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends BaseActivity {
	/**
	 * Collects the messages for one launch; onCreate empties it and ShowMessages fills it.
	 */
	WeatherData weatherData2 = new WeatherData();
	Dialog progressDialog = null;
	/**
	 * These four are parallel lists, where index i in each describes one notice; SeaLevel and
	 * NoticeData fill them on the worker thread after onResume empties them.
	 */
	List<String> texts = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();
	List<Integer> ids = new ArrayList<Integer>();
	List<Integer> icons = new ArrayList<Integer>();
	/**
	 * Registered in onCreate, since a launcher must be registered before the activity is started;
	 * onResume uses it.
	 */
	ActivityResultLauncher<Intent> resultLauncher;

	/**
	 * Static, so it builds the intent from any context. It changes the given WeatherData and
	 * blanks the stored warning texts and titles, so a second call finds those warnings gone.
	 */
	@SuppressWarnings({"deprecation", "unchecked"})
	public static Intent ShowMessages(WeatherData weatherData2, Context context) {
		// A missing welcome text or a message center id of 0 is replaced by defaults;
		// showSaveNotifications in the job service sets the id back to 0 when it posts notices.
		if (weatherData2.getMessageWelcome(context) == null) {
			weatherData2.setMessageWelcome(
					context.getString(R.string.messages_welcome), context);
		}
		if (weatherData2.getMessageCenterId() == 0) {
			weatherData2.setMessageCenterId(1, context);
		}

		Intent i = new Intent(context, MessageCenter.class);
		// Each stored warning kind is moved into the message lists once: its text and title are
		// appended, then blanked in storage so the next call skips it. Empty date and link entries
		// keep the four lists the same length, as they are read by index.
		if (WeatherData.getSeaLevelAboveWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getSeaLevelAboveWarningText(context));
			WeatherData.setSeaLevelAboveWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getSeaLevelAboveWarningTitle(context));
			WeatherData.setSeaLevelAboveWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");

		}

		if (WeatherData.getSeaLevelWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getSeaLevelWarningText(context));
			WeatherData.setSeaLevelWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getSeaLevelWarningTitle(context));
			WeatherData.setSeaLevelWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");
		}

		if (WeatherData.getTemperatureWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getTemperatureWarningText(context));
			WeatherData.setTemperatureWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getTemperatureWarningTitle(context));
			WeatherData.setTemperatureWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");

		}

		if (WeatherData.getWindWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getWindWarningText(context));
			WeatherData.setWindWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getWindWarningTitle(context));
			WeatherData.setWindWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");
		}

		if (WeatherData.getPrecipWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getPrecipWarningText(context));
			WeatherData.setPrecipWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getPrecipWarningTitle(context));
			WeatherData.setPrecipWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");
		}


		if (WeatherData.getWindAvgWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getWindAvgWarningText(context));
			WeatherData.setWindAvgWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getWindAvgWarningTitle(context));
			WeatherData.setWindAvgWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");
		}

		if (WeatherData.getUVWarningText(context).length() > 0) {
			weatherData2.setMessages(WeatherData
					.getUVWarningText(context));
			WeatherData.setUVWarningText(context, "");
			weatherData2.setMessageTitles(WeatherData
					.getUvWarningTitle(context));
			WeatherData.setUvWarningTitle(context, "");
			weatherData2.setMessageDates("");
			weatherData2.setMessageLink("");
		}


		// The saved alerts are JSON strings; each one adds area, text, title, validity and issue
		// fields to data, whose lists are later read back by the same index. A JSON error is
		// printed and the loop goes on.
		ArrayList<String> alertMessages = new ArrayList<>();
		alertMessages = WeatherData.loadArray(context);
		XmlDataOverview data = new XmlDataOverview();

		if (alertMessages.size() > 0) {

			for (int i2 = 0; i2 < alertMessages.size(); i2++) {
				try {
					JSONObject jo = new JSONObject(alertMessages.get(i2));
					data.setArea(jo.getString("area"));
					data.setWarningText(jo.getString("warningText"));
					// A title that is the literal text "null" is replaced by the warning text, so
					// the entry still has a heading.
					if (jo.getString("warningTitle") != null && !jo.getString("warningTitle").contentEquals("null")) {
						data.setWarningTitle(jo.getString("warningTitle"));
					}
					else {
						data.setWarningTitle(jo.getString("warningText"));
					}
					data.setValidFrom(jo.getString("validFromText"));
					data.setValidTo(jo.getString("validToText"));
					data.setDateId(jo.getString("issuedAt"));
					data.setDateText(jo.getString("issuedAtText"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		List<String> alertTexts = new ArrayList<>();
		List<String> validFroms = new ArrayList<>();
		List<String> validTos = new ArrayList<>();

		// Builds one message per distinct text, from and to group, listing the areas it covers.
		// Example: entries (A, Storm, f, t), (B, Rain, f, t) and (C, Storm, f, t) give "Storm"
		// with "A, C" at n=0 and "Rain" with "B" at n=1; n=2 is skipped as already grouped.
		for (int n = 0; n < data.getWarningText().size(); n++) {
			boolean start = false;
			String textTmp = "";
			String fromTmp = "";
			String toTmp = "";
			StringBuilder areaText = new StringBuilder();
			List<String> areas = new ArrayList<>();

			textTmp = data.getWarningText().get(n);
			fromTmp = data.getValidFrom().get(n);
			toTmp = data.getValidTo().get(n);

			// An entry is skipped when an earlier group has the same text, from and to.
			boolean grouped = false;
			for (int k = 0; k < alertTexts.size(); k++)
				grouped |= alertTexts.get(k).equals(textTmp) && validFroms.get(k).equals(fromTmp) && validTos.get(k).equals(toTmp);
			if (grouped) {
				continue;
			} else {
				alertTexts.add(textTmp);
				validTos.add(toTmp);
				validFroms.add(fromTmp);
			}


			List<String> mainStrings = new ArrayList<String>();

			int i2 = n;
			// Scans from n to the end. The first pass always matches, so entry n's own area is
			// always included.
			do {
				String text, from, to;
				text = data.getWarningText().get(i2);
				from = data.getValidFrom().get(i2);
				to = data.getValidTo().get(i2);

				// Later entries join only if their text equals the group's text, since mainStrings
				// holds nothing else, and their from and to match those of entry n.
				if (!start || (mainStrings.contains(text)
						&& fromTmp.equals(from)
						&& toTmp.equals(to))) {
					// process all entries that are equal to the first
					start = true;

					mainStrings.add(text);

					areas.add(data.getArea().get(i2));

				}


				i2++;
			} while (i2 < data.getWarningText().size());

			textTmp += "\n";

			// Areas are sorted, joined with ", " and put on the line below the text, so [C, A]
			// becomes "Storm\nA, C".
			Collections.sort(areas);
			int i3 = 0;
			for (String area : areas) {
				if (i3 != 0) {
					areaText.append(", ");
				}

				areaText.append(area);
				i3++;
			}

			textTmp += areaText;

			weatherData2.setMessages(textTmp);
			weatherData2.setMessageTitles(data.getWarningTitle().get(n));
			weatherData2.setMessageLink("https://dmi.dk/varsler/");
			// The date entry holds three lines: valid from, valid to and the issue text, all taken
			// from the group's first entry n.
			String tmp = data.getValidFrom().get(n)+"\n";
			tmp += data.getValidTo().get(n);
			tmp += "\n";
			tmp += data.getDateText().get(n);
			weatherData2.setMessageDates(tmp);

		} //for
		// outer for end


		List<String> messages = weatherData2.getMessages();
		List<String> messagestitles = weatherData2.getMessageTitles();
		List<String> dates = weatherData2.getMessageDates();
		List<String> link = weatherData2.getMessageLink();

		// The daily forecast is added only when it is present and not already a message. It falls
		// back to the generic forecast title, gets an empty link and is dated with the current
		// time.
		String dailyForecast = weatherData2.getDailyForecast();
		if (dailyForecast != null && dailyForecast.length() > 0) {
			if (!messages.contains(dailyForecast)) {
				messages.add(dailyForecast);
				String tmp = weatherData2.getDailyForecastTitle();
				if (tmp != null && tmp.length() > 0) {
					messagestitles.add(tmp);
				}
				else {
					messagestitles.add(context.getString(R.string.forecast));
				}

				link.add("");

				SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy HH:mm");
				dates.add(df.format(new Date()));
			}
		}

		Log.d("dmi", "daily" + dailyForecast);
		// The notice and welcome entries are always set last and marked by the link values
		// "notice" and "wateractive". They are dated from the stored notice and install times, in
		// milliseconds.
		weatherData2.setMessages(context.getString(R.string.message_setnotice));
		weatherData2.setMessageTitles(context.getString(R.string.message_setnotice_title));
		weatherData2.setMessageLink("notice");
		SimpleDateFormat noticeDateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
		String noticeDateText = noticeDateFormat.format(new Date(weatherData2.getNoticeDate()));
		weatherData2.setMessageDates(noticeDateText);

		weatherData2.setMessages(context.getString(R.string.messages_welcome));
		weatherData2.setMessageTitles(context.getString(R.string.messages_welcome_title));
		weatherData2.setMessageLink("wateractive");
		SimpleDateFormat installDateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
		String installDateText = installDateFormat.format(new Date(weatherData2.getInstallDate()));
		weatherData2.setMessageDates(installDateText);

		// The receiver reads the four arrays by a shared index, so each step above adds to all
		// four lists together.
		i.putExtra("messages_array", messages.toArray(new String[messages.size()]));
		i.putExtra("title_array", messagestitles.toArray(new String[messagestitles.size()]));
		i.putExtra("date_array", dates.toArray(new String[dates.size()]));
		i.putExtra("link_array", link.toArray(new String[link.size()]));
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts from an empty message list, so messages from an earlier run don't carry over.
		weatherData2.clearMessages();

		final ResultActivity activity = this;
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// When the message center closes, whatever its result, the main activity
						// is reopened on top of a cleared stack and this activity finishes.
						Intent i = new Intent(activity, DMIbyvejrActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back can cancel the dialog but an outside tap can't; otherwise it stays until the worker
		// thread's UI step dismisses it.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		// Emptied before the worker thread refills them, so each resume starts with no notices.
		titles.clear();
		texts.clear();
		ids.clear();
		icons.clear();

		weatherData2.setBaseActivity(this);

		// The stored temperature warning is blanked before the checks run, so a warning left from
		// an earlier pass isn't shown.
		WeatherData.setTemperatureWarningText(getApplicationContext(), "");
		WeatherData.setTemperatureWarningTitle(getApplicationContext(), "");

		final ResultActivity context = ResultActivity.this;
		// SeaLevel and NoticeData run off the UI thread and write into the shared lists; the
		// launch is then posted back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				SeaLevel seaLevel = new SeaLevel(context, titles, texts, ids, icons);
				seaLevel.checkSeaLevel();

				if (WeatherData.isWarningEnabled(context)) {
					NoticeData noticeData = new NoticeData(context, titles, texts, ids, icons);
					noticeData.readAllNotifications();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The dismiss is guarded and its errors are only printed, so a dialog
							// that is already gone does not stop the launch that follows.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
						try {

							// Any failure while building or launching the intent is only printed.
							Intent i = ShowMessages(weatherData2, context);
							resultLauncher.launch(i);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});


			}
		}).start();
	}

}
