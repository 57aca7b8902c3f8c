/*
 * Downloads a forecast XML document over HTTP and condenses it into one XmlCommonData object.
 * doInBackground opens a GET connection with its own headers and gzip handling, passes the stream
 * to parseXMLAndStoreIt, then calls setAllYrData on the result and logs the response headers. The
 * parser reads the document once and picks out three kinds of time element: ones whose from and to
 * are equal, a chain of non-overlapping six-hour periods and a chain of non-overlapping three-hour
 * periods. Values in the child elements of the chosen time elements are sent to the matching
 * setters. Network I/O runs on the calling thread, so doInBackground must not be called from the
 * Android main thread.
 */
package dmi.byvejr.vejret.extra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dmi.byvejr.vejret.data.XmlCommonData;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlYrCallTask {
    XmlYrCallListener listener = null;

    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Starts true and is set to false only when parseXMLAndStoreIt reaches the end of the document
     * without an exception; volatile so a thread polling it sees the change.
     */
    public volatile boolean parsingComplete = true;

    private XmlCommonData yrdata = null;
    Context context;

    public XmlYrCallTask(XmlYrCallListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public XmlCommonData doInBackground(String link) {
        HttpURLConnection urlConnection = null;
        try {
            Log.d("dmi","HTTPREQ - XmlYrCallTask"+link);
            // Sets a process-wide system property, so it affects every HttpURLConnection in the
            // app, not only this one.
            System.setProperty("http.keepAlive", "true");

            String thelink = link.replace(";","&"); // turn ';' into '&' in the query
            URL url = new URL(thelink);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Ten-second limits on connecting and on each read; a timeout throws, is caught below,
            // and the method returns whatever yrdata already holds.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.addRequestProperty("Authorization", "Android weatherdev.example " );

            // Fallback used only when the package lookup throws NameNotFoundException.
            String versionName = "4.2.24";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("dmi","version"+versionName);
            urlConnection.addRequestProperty("User-Agent", "Android/" + versionName + " weatherdev.example  info@weatherdev.example");

            // Because this header is set explicitly, the connection does not unzip the body
            // itself; the reader below does that only when Content-Encoding is exactly gzip.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            urlConnection.connect();

            Log.d("dmi","response"+urlConnection.getResponseCode());
            Log.d("dmi","response"+urlConnection.getContentEncoding());

            InputStreamReader isr = "gzip".equals(urlConnection.getContentEncoding())
                    ? new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()))
                    : new InputStreamReader(urlConnection.getInputStream());

            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();
            boolean processNamespaces = false;
            // With namespaces off, getName returns the raw tag names such as time that the parser
            // compares against.
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, processNamespaces);
            myparser.setInput(isr);
            parseXMLAndStoreIt(myparser);
            // Runs only after parsing finishes; if parsing fails and yrdata stays null, this
            // throws and the exception is caught below.
            yrdata.setAllYrData(context);

            Map<String, List<String>> map = urlConnection.getHeaderFields();

            // Logs each header as its values joined with trailing commas, e.g. two values a and b
            // log as a,b,; the status line appears under a null key.
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String value = "";
                for(String str: entry.getValue() ){
                     value = value+str+",";
                }
                Log.d("Response", entry.getKey() + " - " +value);
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects in every case, success or failure, once the connection has been opened.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        // Returns null if no parse ever started on this object, otherwise the object from the
        // latest parse, which may be only partly filled.
        return yrdata;
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {

        // Each call starts a fresh XmlCommonData, so nothing from an earlier parse carries over.
        yrdata = new XmlCommonData(context,"");

        try {
            int event = myParser.getEventType();
            // dateOK is true inside a time element whose from equals its to; sixHourOK and
            // threeHourOK are true inside an accepted window; sixHourNext and threeHourNext hold
            // the end of the last accepted window, with 0 meaning none yet.
            boolean dateOK = false;
            boolean sixHourOK = false;
            boolean sixHourCounted = false;
            boolean threeHourOK = false;
            long sixHourStartTime = 0;
            long sixHourNext = 0;
            // true while the element after a single-hour time element is read
            boolean previousDateOK = false;
            long threeHourNext = 0;


            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and other non-tag events, but it is only used in the
                // START_TAG and END_TAG branches.
                String name = myParser.getName();
                // 21600000 ms is 6 hours.
                long sixHours = 21600000;

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("time")) {


                            String sHour = myParser.getAttributeValue(null, "from");
                            String sHourTo = myParser.getAttributeValue(null, "to");

                            // The Z is matched as a literal, so this first parse uses the device
                            // zone and hour is simply the hour as written, e.g. T06:00:00Z gives 6
                            // in any zone; the second parse with UTC gives the true instant.
                            SimpleDateFormat inputFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                            Date localFrom = inputFormat.parse(sHour);
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(localFrom);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);

                            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date from = inputFormat.parse(sHour);
                            Date to = inputFormat.parse(sHourTo);
                            Calendar calUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            calUTC.setTime(from);

                            int hourutc = calUTC.get(Calendar.HOUR_OF_DAY);

                            // Equal from and to strings mark a single-time element; its timestamp
                            // becomes the hour data time.
                            if (sHour.compareTo(sHourTo) == 0) {
                                dateOK = true;
                                yrdata.setHourdatatime(sHour);
                            }

                            if(sixHourStartTime==0){
                                sixHourStartTime=from.getTime();
                            }
                            boolean sixHourStart;
                            // Six-hour windows may only begin at 00, 06, 12 or 18 as written.
                            // sixHourStartTime remembers the latest such start, or the first
                            // element's start.
                            if (hour==0||hour==6||hour==12||hour==18) {
                                sixHourStartTime=from.getTime();
                                sixHourStart = true;
                            } else {
                                sixHourStart = false;
                            }

                            // The first window needs a written start of 00, 06, 12 or 18; after
                            // that sixHourCounted lets any later 6-hour window through once it
                            // starts at or after the previous end. Example: 06-12 is accepted,
                            // 09-15 is skipped because 09 is before 12, and 12-18 is accepted.
                            if ((sixHourCounted||sixHourStart)&&(from.getTime()+sixHours==to.getTime())&&
                                    ((sixHourNext<=from.getTime()&&sixHourNext!=0)||(sixHourNext==0&&sixHourStartTime==from.getTime()))) {
                                Log.d("dmi", "to:ok " + to.getTime());
                                sixHourNext = to.getTime();
                                yrdata.setSixhourdatatime(sHour);
                                sixHourCounted=true;
                                sixHourOK = true;
                            }

                            // 10800000 ms is 3 hours. The first 3-hour window must start at
                            // sixHourStartTime, and later windows chain the same way as the
                            // six-hour ones.
                            if ((from.getTime()+10800000)==to.getTime()&&
                                    ((threeHourNext<=from.getTime()&&threeHourNext!=0)||(threeHourNext==0&&sixHourStartTime==from.getTime())))  {
                                // Example: with sixHourStartTime at 06:00, 06-09 is accepted,
                                // 07-10 is skipped, and 09-12 is accepted.
                                threeHourNext = to.getTime();
                                yrdata.setThreehourdatatime(sHour);
                                threeHourOK = true;
                            }
                        }

                        if (name.equals("precipitation")) {
                            String value = myParser.getAttributeValue(null, "value");
                            String minValue = myParser.getAttributeValue(null, "minvalue");
                            String maxValue = myParser.getAttributeValue(null, "maxvalue");

                            // Hourly rain and symbol are taken from the time element after the
                            // single-time one, through previousDateOK, while temperature, humidity
                            // and wind below are read inside the single-time element itself.
                            if (previousDateOK) {
                                yrdata.setHourdatarain(value);
                                if (maxValue != null) {
                                    yrdata.setHourdatarainmax(maxValue);
                                }
                                if (minValue != null) {
                                    yrdata.setHourdatarainmin(minValue);
                                }
                            }
                            if (sixHourOK) {
                                 yrdata.setSixHourdatarain(value);
                            }


                        }

                        if (name.equals("symbol")) {
                            String value = myParser.getAttributeValue(null, "number");

                            if (previousDateOK) {
                                yrdata.setHourdatasymbol(value);
                            }

                            if (sixHourOK) {
                                yrdata.setSixHourdatasymbol(value);
                            }

                            if (threeHourOK) {
                                yrdata.setThreeHourdatasymbol(value);
                            }


                        }
                        if (name.equals("temperature")) {
                            String value = myParser.getAttributeValue(null, "value");
                            if (dateOK) {
                                yrdata.setHourdatatemp(value);
                            }
                        }
                        if (name.equals("humidity")) {
                            String value = myParser.getAttributeValue(null, "value");
                            if (dateOK) {
                                yrdata.setHourdataHumidity(value);
                            }
                        }
                        if (name.equals("windDirection")) {
                            String value = myParser.getAttributeValue(null, "deg");
                            if (dateOK) {
                                yrdata.setHourdatawinddir(value);
                            }
                        }
                        if (name.equals("windSpeed")) {
                            String value = myParser.getAttributeValue(null, "mps");
                            if (dateOK) {
                                yrdata.setHourdatawindspeed(value);
                            }
                        }
                        if (name.equals("windGust")) {
                            String value = myParser.getAttributeValue(null, "mps");
                            if (dateOK) {
                                yrdata.setHourdatawindgust(value);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("time")) {
                            // Carries dateOK into the next time element for the rain and symbol
                            // lookup, then clears all three flags so the child elements of the
                            // next time element are routed only by its own checks.
                            previousDateOK = dateOK;
                            if (dateOK) {
                                dateOK = false;
                            }
                            if (sixHourOK) {
                                sixHourOK = false;
                            }
                            if (threeHourOK) {
                                threeHourOK = false;
                            }
                        }
                        break;
                }
                event = myParser.next();
            }

            parsingComplete = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback type for receiving the parsed XmlCommonData; the constructor stores an instance in
     * listener.
     */
    public interface XmlYrCallListener {
        void onRemoteCallComplete(XmlCommonData data);
    }
}
