/*
 * Draws PNG charts for image requests. For ImageServlet, image finds the station and date and
 * draws the sea-level chart. For other paths it draws a forecast of temperature and precipitation
 * for a place found by location id or postal code; the period comes from the mode, tabel or path,
 * and the chart is counted from local midnight today. forecast and seaLevel fill arrays with Model
 * values and pass them to Chart, which paints the title bar, grid, bars, an optional band and a
 * line on one BufferedImage. band and line share the same min and max scale, so the band has to be
 * drawn before the line. An unknown station, place or period gives not found.
 */
package stubs.server;

import stubs.server.Places.Place;
import stubs.server.Places.Station;
import stubs.server.WeatherServers.Answer;
import stubs.server.WeatherServers.Request;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in for DMI's image servlets on servlet.dmi.dk: the city forecast charts
 * (byvejr_dag1?by=<postal code>&mode=long, byvejr?by=<postal code>&tabel=dag3_9 or dag10_15, by_gl=
 * for Greenland, &eps=true adds the uncertainty band), the world city charts
 * (world_image?city=<location id>&mode=dag1_2 or dag3_9) and the sea-level chart
 * (ImageServlet?type=Vandstand&stat=<station>&date=<yyyyMMdd>&pres=Graf). Each is drawn from the
 * same numbers the JSON services give: temperature as a red line, precipitation as blue bars.
 */
final class ImageService {

    static Answer image(Request r) {
        String path = r.path();
        if (path.endsWith("/ImageServlet")) {
            Station s = Places.station(r.get("stat"));
            if (s == null || !s.hasSeaLevel() || !"Vandstand".equals(r.get("type")))
                return Answer.notFound();
            LocalDate date = LocalDate.parse(r.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
            return Answer.png(seaLevel(s, date));
        }
        double lat, lon;
        String title;
        String period;
        if (path.endsWith("/world_image")) {
            double[] pos = Places.position(r.get("city"));
            if (pos == null)
                return Answer.notFound();
            lat = pos[0];
            lon = pos[1];
            Place near = Places.near(lat, lon);
            title = near == null ? r.get("city") : near.name();
            period = "dag3_9".equals(r.get("mode")) ? "dag3_9" : "dag1_2";
        } else {
            String code = r.get("by") != null ? r.get("by") : r.get("by_gl");
            Place p = code == null ? null : Places.byPostalCode(code);
            if (p == null)
                return Answer.notFound();
            lat = p.lat();
            lon = p.lon();
            title = code + " " + p.name();
            period = path.endsWith("/byvejr_dag1") ? "dag1_2" : r.get("tabel");
        }
        ZoneId zone = ZoneId.of(Places.zone(lat, lon));
        long today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond() / 3600;
        return switch (period == null ? "" : period) {
            case "dag1_2" -> Answer.png(forecast(title + ", 2 døgn", lat, lon, today, 48, 1, 360, "true".equals(r.get("eps"))));
            case "dag3_9" -> Answer.png(forecast(title + ", dag 3-9", lat, lon, today + 48, 7 * 24, 6, 300, "true".equals(r.get("eps"))));
            case "dag10_15" -> Answer.png(forecast(title + ", dag 10-15", lat, lon, today + 9 * 24, 6 * 24, 6, 240, "true".equals(r.get("eps"))));
            default -> Answer.notFound();
        };
    }

    /** A chart of `hours` hours from epoch hour `first`, one point per `step` hours. */
    static BufferedImage forecast(String title, double lat, double lon, long first, int hours, int step, int height, boolean eps) {
        int n = hours / step;
        double[] temp = new double[n], rain = new double[n];
        for (int i = 0; i < n; i++) {
            temp[i] = Model.temp(lat, lon, first + (long) i * step);
            rain[i] = Model.precip(lat, lon, first + (long) i * step, step);
        }
        Chart chart = new Chart(720, height, title);
        chart.grid(n, 24 / step);
        chart.bars(rain, 10.0 * step);
        if (eps) {
            double[] low = new double[n], high = new double[n];
            for (int i = 0; i < n; i++) {
                double spread = 1 + 0.02 * (first - System.currentTimeMillis() / 3600_000L + i * step);
                low[i] = temp[i] - Math.max(1, spread);
                high[i] = temp[i] + Math.max(1, spread);
            }
            chart.band(low, high, temp);
        }
        chart.line(temp, new Color(200, 30, 30));
        return chart.image;
    }

    static BufferedImage seaLevel(Station s, LocalDate date) {
        long first = date.atStartOfDay(ZoneId.of(Places.DK)).toEpochSecond() / 3600;
        double[] level = new double[96];
        for (int i = 0; i < level.length; i++)
            level[i] = Model.seaLevel(s, first * 3600_000L + i * 900_000L);
        Chart chart = new Chart(720, 300, s.name() + " " + DateTimeFormatter.ofPattern("d. MMMM yyyy", new Locale("da")).format(date));
        chart.grid(24, 3);
        chart.line(level, new Color(20, 60, 200));
        return chart.image;
    }

    /** A plain chart: title bar on top, plot area below; values are scaled to fit. */
    static final class Chart {
        final BufferedImage image;
        final Graphics2D g;
        final int top = 30, width, height;
        double min, max;

        Chart(int width, int height, String title) {
            this.width = width;
            this.height = height;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0, 70, 130));
            g.fillRect(0, 0, width, top);
            label(title, 8, 20, Color.WHITE);
        }

        /** Vertical lines, a darker one every `major` points. */
        void grid(int n, int major) {
            for (int i = 0; i <= n; i++) {
                g.setColor(i % major == 0 ? Color.GRAY : new Color(230, 230, 230));
                g.drawLine(x(i, n), top, x(i, n), height);
            }
        }

        void bars(double[] values, double full) {
            g.setColor(new Color(60, 120, 220));
            for (int i = 0; i < values.length; i++) {
                int h = (int) Math.min(height - top, values[i] / full * (height - top));
                g.fillRect(x(i, values.length) + 1, height - h, Math.max(1, x(i + 1, values.length) - x(i, values.length) - 2), h);
            }
        }

        void band(double[] low, double[] high, double[] line) {
            scale(low, high);
            g.setColor(new Color(250, 200, 200));
            for (int i = 0; i < low.length; i++)
                g.fillRect(x(i, low.length), y(high[i]), Math.max(1, x(i + 1, low.length) - x(i, low.length)), y(low[i]) - y(high[i]));
        }

        void line(double[] values, Color color) {
            if (max == min)
                scale(values, values);
            g.setColor(color);
            g.setStroke(new BasicStroke(2));
            for (int i = 1; i < values.length; i++)
                g.drawLine(mid(i - 1, values.length), y(values[i - 1]), mid(i, values.length), y(values[i]));
            label(String.format(Locale.ROOT, "%.0f", values[0]), 4, y(values[0]) - 4, color);
        }

        private void scale(double[] low, double[] high) {
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (double v : low) min = Math.min(min, v);
            for (double v : high) max = Math.max(max, v);
            min -= 2;
            max += 2;
        }

        private int x(int i, int n) {
            return i * width / n;
        }

        private int mid(int i, int n) {
            return (x(i, n) + x(i + 1, n)) / 2;
        }

        private int y(double v) {
            return top + 10 + (int) ((max - v) / (max - min) * (height - top - 20));
        }

        /** Text needs fonts; a headless JDK without any draws the chart without its labels. */
        private void label(String text, int x, int y, Color color) {
            try {
                g.setColor(color);
                g.drawString(text, x, y);
            } catch (Error | RuntimeException e) {
                // no fonts
            }
        }
    }

    private ImageService() {
    }
}
